/*
 * Hosts the touch screens: four fragments in a ViewPager2 with matching tabs, inside a navigation
 * drawer. The nested TouchPagerAdapter builds or reuses the four page fragments and keeps weak
 * references to the fragment manager and pager. onDestroy uses those references to remove the
 * pages and then drops them. Other methods send touch requests to MiBandIntentService, reapply
 * touch settings when the premium state changes, and hint when few touch patterns are enabled. The
 * help menu item picks a text matching the bonded device's capabilities.
 */
package hu.selronia.mibandage.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.lang.ref.WeakReference;

import unnamed.BandConnection;
import unnamed.DeviceModel;
import unnamed.InfoDialogFragment;
import unnamed.LayoutUtils;
import unnamed.MainActivity2;
import unnamed.MiBandPreferences;
import unnamed.MiBandSessionState;
import unnamed.PageChangeAdapter;
import unnamed.TouchActionFragment;
import unnamed.TouchControlFragment;
import unnamed.TouchSettingFragment;
import unnamed.TouchTabConfigurator;
import unnamed.TouchTestingFragment;

/**
 * Touch settings activity.
 */
public final class TouchActivity extends MainActivity2 {
  public static final int initialPage = 0;

  /** The viewpager instance. */
  public ViewPager2 pager;
  /** The tablayout instance. */
  public TabLayout tabLayout;
  /** The pager adapter. */
  public TouchPagerAdapter pagerAdapter;

  /**
   * Determines whether the number of enabled touch patterns is below the limit.
   *
   * @param devicePreferences settings for the current device
   * @param preferences preferences for the current device
   * @param exceptCall whether a single enabled pattern still counts as below the limit
   * @return {@code true} if the count is below the limit, {@code false} if not
   */
  public static boolean isBelowLimit(MiBandPreferences devicePreferences,
      SharedPreferences preferences, boolean exceptCall) {
    DeviceModel device = MiBandSessionState.getBondedDevice(preferences);
    // With exceptCall one enabled pattern is allowed, otherwise none: a count of 1 returns true
    // with exceptCall and false without it.
    if (exceptCall) {
      return BandConnection.countEnabledTouchPatterns(devicePreferences) <= 1;
    } else {
      return BandConnection.countEnabledTouchPatterns(devicePreferences) < 1;
    }
  }

  @Override
  public void onPremiumStateChanged(boolean save) {
    super.onPremiumStateChanged(save);

    // Settings are reapplied only when updates are not suppressed, the activity is not destroyed
    // and settings are loaded.
    if (!MainActivity2.suppressSettingsUpdate && !this.isDestroyed() && MiBandageApp.getSettings() != null) {
      TouchActionFragment.applySettings(MiBandageApp.getSettings(),
          prefs);
    }
  }

  @Override
  public void refreshContent() {
    super.refreshContent();

    if (!this.isDestroyed() && prefs != null && MiBandageApp.getSettings() != null
        && !this.isDestroyed() && !this.isFinishing()) {
      DeviceModel first = MiBandSessionState.getBondedDevice(prefs);
      // The hint is shown while at most two touch patterns are enabled.
      if (BandConnection.countEnabledTouchPatterns(MiBandageApp.getSettings()) <= 2) {
        Snackbar.make(this.findViewById(R.id.main_content),
            R.string.info_selected_touch, Snackbar.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Send a request to {@link MiBandIntentService} to disable touch recognition.
   */
  public void disableRecognition() {
    Intent serviceIntent = new Intent(this, MiBandIntentService.class);
    // The two service requests differ only in their action string.
    serviceIntent.setAction("hu.selronia.mibandage.action.DISABLE_RECOGNITION");
    MiBandIntentService.startServiceOrForeground(this, serviceIntent, false);
  }

  /**
   * Send a request to {@link MiBandIntentService} to enable touch mode.
   */
  public void enableTouch() {
    Intent serviceIntent = new Intent(this, MiBandIntentService.class);
    serviceIntent.setAction("hu.selronia.mibandage.action.TOUCH_ON");
    MiBandIntentService.startServiceOrForeground(this, serviceIntent, false);
  }

  @Override
  public void onBackPressed() {
    final DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.main_drawer);
    // Back first closes an open drawer and leaves the screen only when the drawer is already
    // closed.
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_touch);

    // set toolbar
    this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
    ActionBar actionBar = this.getSupportActionBar();
    actionBar.setTitle(this.getTitle());
    actionBar.setSubtitle(R.string.desc_touch_actions);

    this.pager = (ViewPager2) this.findViewById(R.id.content_container);

    // Create an adapter that knows which fragment should be shown on each page
    this.pagerAdapter =
        new TouchPagerAdapter(this, this.getSupportFragmentManager(), this.pager);
    this.pager.setAdapter(this.pagerAdapter);
    this.pager.setPageTransformer(new PageChangeAdapter());
    // A limit of 4 exceeds the three neighbours any of the four pages can have, so all pages stay
    // created once built.
    this.pager.setOffscreenPageLimit(4);

    this.tabLayout = (TabLayout) this.findViewById(R.id.tabs);

    // The mediator links the tabs to the pager pages, with TouchTabConfigurator supplying each
    // tab's setup.
    new TabLayoutMediator(this.tabLayout,
        this.pager, TouchTabConfigurator.INSTANCE).attach();

    // The pager starts hidden; nothing in this method makes it visible again.
    this.pager.setVisibility(View.INVISIBLE);
    this.setupNavigationDrawer();
  }

  /** {@inheritDoc} */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Base class menu items are added first, then this screen's items.
    this.getMenuInflater().inflate(R.menu.activity_touch_menu, menu);

    return true;
  }

  @Override
  public void onDestroy() {
    TouchPagerAdapter adapter = this.pagerAdapter;
    if (null != adapter) {
      // Page removal and reference clearing need both weak references still live; otherwise only
      // the adapter field is cleared.
      if (null != adapter.fragmentManagerRef && null != adapter.fragmentManagerRef.get()
          && null != adapter.pagerRef && null != adapter.pagerRef.get()) {
        FragmentManager localFragmentManager = adapter.fragmentManagerRef.get();
        ViewPager2 localPager = adapter.pagerRef.get();

        // Removal happens only while the manager is alive and has not saved its state, the window
        // in which fragment transactions may be committed.
        if (!localFragmentManager.isDestroyed() && !localFragmentManager.isStateSaved()) {
          // The tags "f0" to "f3" are those FragmentStateAdapter gives pages 0 to 3 under default
          // item ids.
          Fragment fragmentToDestroy = localFragmentManager.findFragmentByTag("f0");
          if (null != fragmentToDestroy) {
            LayoutUtils.removeFragment(localFragmentManager, fragmentToDestroy);
          }
          fragmentToDestroy = localFragmentManager.findFragmentByTag("f1");
          if (null != fragmentToDestroy) {
            LayoutUtils.removeFragment(localFragmentManager, fragmentToDestroy);
          }
          fragmentToDestroy = localFragmentManager.findFragmentByTag("f2");
          if (null != fragmentToDestroy) {
            LayoutUtils.removeFragment(localFragmentManager, fragmentToDestroy);
          }
          fragmentToDestroy = localFragmentManager.findFragmentByTag("f3");
          if (null != fragmentToDestroy) {
            LayoutUtils.removeFragment(localFragmentManager, fragmentToDestroy);
          }
        }
        // Clearing the references lets the manager and pager be collected with the activity.
        adapter.fragmentManagerRef.clear();
        adapter.fragmentManagerRef = null;

        adapter.pagerRef.clear();
        adapter.pagerRef = null;

        adapter.secondTabFragment = null;
        adapter.thirdTabFragment = null;
        adapter.fourthTabFragment = null;
      }
      this.pagerAdapter = null;
    }

    this.pager = null;
    // Drops the tab listeners the mediator attached before the layout reference is released.
    this.tabLayout.clearOnTabSelectedListeners();
    this.tabLayout = null;

    super.onDestroy();
  }

  /** {@inheritDoc} */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    int run = item.getItemId();
    DeviceModel first;
    if (run == R.id.action_show_help) {
      first = MiBandSessionState.getBondedDevice(prefs);
      // A device with touch but no icon text gets the gestures help, any device with icon text
      // gets the actions help, and the rest get the slim settings help.
      if (first.isSupportTouch() && !first.isSupportIconText()) {
        InfoDialogFragment.newInstance(R.string.info_touch_gestures)
            .show(this.getSupportFragmentManager(),
                InfoDialogFragment.class.getSimpleName());
      } else if (first.isSupportIconText()) {
        InfoDialogFragment.newInstance(R.string.info_touch_actions)
            .show(this.getSupportFragmentManager(),
                InfoDialogFragment.class.getSimpleName());
      } else {
        InfoDialogFragment.newInstance(R.string.info_touch_settings_slim)
            .show(this.getSupportFragmentManager(),
                InfoDialogFragment.class.getSimpleName());
      }
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // highlight the current screen in the navigation drawer
    NavigationView navigationView =
        (NavigationView) this.findViewById(R.id.nav_view);
    // Marks this screen in the drawer each time the activity returns to the foreground.
    navigationView.setCheckedItem(R.id.nav_touch);
  }

  @Override
  public boolean isStartScreen() {
    // This screen counts as a start screen, needs a band connection and does not need premium.
    return true;
  }

  @Override
  public boolean isBandConnectionRequired() {
    return true;
  }

  @Override
  public boolean requiresPremium() {
    return false;
  }

  /**
   * Pager adapter class.
   */
  public static class TouchPagerAdapter extends FragmentStateAdapter {
    /**
     * Weak, so the adapter does not keep the manager or pager alive; onDestroy uses them to find
     * the pages.
     */
    public WeakReference<FragmentManager> fragmentManagerRef;
    public WeakReference<ViewPager2> pagerRef;
    public TouchControlFragment firstTabFragment;
    public TouchActionFragment secondTabFragment;
    public TouchTestingFragment thirdTabFragment;
    public TouchSettingFragment fourthTabFragment;

    /**
     * Constructor taking {@link androidx.fragment.app.FragmentManager} to initialize the adapter.
     *
     * @param fragmentManager fragment manager to look up already existing fragments
     */
    public TouchPagerAdapter(FragmentActivity fa, FragmentManager fragmentManager,
        ViewPager2 pager) {
      super(fa);
      this.fragmentManagerRef = new WeakReference<FragmentManager>(fragmentManager);
      this.pagerRef = new WeakReference<ViewPager2>(pager);

      // reuse fragments already known to the fragment manager, otherwise create new instances
      this.firstTabFragment =
          (TouchControlFragment) fragmentManager.findFragmentByTag("f0");
      // A fragment restored under its tag keeps its state, and a new one is made only when the tag
      // is absent, so the adapter never holds two instances for one page.
      if (null == this.firstTabFragment) {
        this.firstTabFragment =
            new TouchControlFragment();
      }

      this.secondTabFragment = (TouchActionFragment) fragmentManager.findFragmentByTag("f1");
      if (null == this.secondTabFragment) {
        this.secondTabFragment = new TouchActionFragment();
      }

      this.thirdTabFragment = (TouchTestingFragment) fragmentManager.findFragmentByTag("f2");
      if (null == this.thirdTabFragment) {
        this.thirdTabFragment = new TouchTestingFragment();
      }

      this.fourthTabFragment = (TouchSettingFragment) fragmentManager.findFragmentByTag("f3");
      if (null == this.fourthTabFragment) {
        this.fourthTabFragment = new TouchSettingFragment();
      }
    }

    @Override
    public int getItemCount() {
      // Fixed page count; it matches the cases in createFragment and the tags f0 to f3 used in
      // onDestroy.
      return 4;
    }

    @Override
    public Fragment createFragment(int position) {
      // Returns the instance prepared in the constructor instead of building one, so each page
      // keeps the same fragment object; positions outside 0 to 3 give null but are not requested
      // with a count of 4.
      switch (position) {
        case 0:
          return this.firstTabFragment;
        case 1:
          return this.secondTabFragment;
        case 2:
          return this.thirdTabFragment;
        case 3:
          return this.fourthTabFragment;
      }

      return null;
    }
  }
}
