/*
 * Shows the theme settings screen: a navigation-drawer activity whose ViewPager2 holds three
 * tabbed pages served by a FragmentStateAdapter. onCreate builds the pager and adapter, links the
 * tabs through TabLayoutMediator and can open the third page from an intent extra. The adapter
 * creates its three fragments once, reusing any the fragment manager already holds, and hands back
 * the same instances for every position. onDestroy drops the adapter, pager and tab references,
 * and a premium-state callback may remove a stored logo preference.
 */
package hu.selronia.mibandage.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.lang.ref.WeakReference;
import java.util.Objects;

import hu.selronia.mibandage.R;
import unnamed.MainActivity2;
import unnamed.NotificationColorFragment;
import unnamed.PageChangeAdapter;
import unnamed.TabStrategies;
import unnamed.ThemeSettingsFragment;
import unnamed.ThemeWidgetFragment;

/**
 * Activity for theme settings.
 */
public final class ThemeActivity extends MainActivity2 {
    public static final int DEFAULT_PAGE = 0;
    /**
     * Set in onCreate and cleared in onDestroy, so these fields are null outside that span.
     */
    public ThemeFragmentAdapter pagerAdapter;
    public TabLayout tabLayout;
    public ViewPager2 viewPager;

    /**
     * While the activity is alive, a false logo-visibility preference is removed unless
     * premium is set, so later reads fall back to the default true. commit() writes
     * synchronously.
     */
    @Override
    public void onPremiumStateChanged(boolean status) {
        super.onPremiumStateChanged(status);
        SharedPreferences prefs = this.prefs;
        // The preference is touched only while the activity is not destroyed or finishing and has
        // a preferences object.
        if (!this.isDestroyed() && !this.isFinishing() && prefs != null) {
            boolean logoVisible = prefs.getBoolean("pref_theme_widget_logo_visibility", true);
            if (!premium && !logoVisible) {
                prefs.edit().remove("pref_theme_widget_logo_visibility").commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open start drawer first; only a second press reaches the default back
        // handling.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_main);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getTitle());
        getSupportActionBar().setSubtitle(2131820754);
        this.viewPager = findViewById(R.id.view_pager_theme_main);
        // The fragment manager is passed so the adapter can find fragments restored after
        // recreation instead of making duplicates.
        this.pagerAdapter = new ThemeFragmentAdapter(this, getSupportFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setPageTransformer(new PageChangeAdapter());
        // A limit of three covers all three pages, so none are detached while the user swipes
        // between tabs.
        this.viewPager.setOffscreenPageLimit(3);
        this.tabLayout = findViewById(R.id.tab_layout_main);
        new TabLayoutMediator(this.tabLayout, this.viewPager, TabStrategies.DEFAULT).attach();
        this.viewPager.setVisibility(View.INVISIBLE);
        setupNavigationDrawer();
        // The extra selects page index 2, the notification colour page.
        if (getIntent().getBooleanExtra("hu.selronia.mibandage.extra.TAB_NOTIFICATION", false)) {
            this.viewPager.setCurrentItem(2);
        }
    }

    @Override
    public void onDestroy() {
        // Fails fast if the adapter is already gone; otherwise it drops the fragment and view
        // references before the base class runs its own teardown.
        Objects.requireNonNull(this.pagerAdapter);
        ThemeFragmentAdapter themeFragmentAdapter = this.pagerAdapter;
        themeFragmentAdapter.stepFragment = null;
        themeFragmentAdapter.distanceFragment = null;
        this.pagerAdapter = null;
        this.viewPager = null;
        this.tabLayout.clearOnTabSelectedListeners();
        this.tabLayout = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Marks the theme entry in the drawer each time the activity returns to the foreground.
        super.onResume();
        ((NavigationView) findViewById(R.id.nav_view)).setCheckedItem(R.id.nav_theme);
    }

    /**
     * These three overrides report to the base activity that this screen has a drawer and an app
     * bar but no up navigation.
     */
    @Override
    public boolean showsNavigationDrawer() {
        return true;
    }

    @Override
    public boolean showsAppBar() {
        return true;
    }

    @Override
    public boolean supportsNavigationUp() {
        return false;
    }

    /**
     * Keeps one instance of each page fragment for the adapter's lifetime; positions 0, 1 and 2
     * map to theme settings, widget and notification colour.
     */
    public static class ThemeFragmentAdapter extends FragmentStateAdapter {
        public ThemeSettingsFragment stepFragment;
        public ThemeWidgetFragment distanceFragment;
        public NotificationColorFragment calorieFragment;

        public ThemeFragmentAdapter(@NonNull final FragmentActivity host, @NonNull final FragmentManager fragmentManager) {
            super(host);
            new WeakReference<>(fragmentManager);
            // FragmentStateAdapter tags its fragments "f" plus the item id, which by default is
            // the position, so after a configuration change "f0" finds the restored page-0
            // fragment instead of creating a second one.
            Fragment stepFragment = fragmentManager.findFragmentByTag("f0");
            if (stepFragment == null) {
                this.stepFragment = new ThemeSettingsFragment();
            } else {
                this.stepFragment = (ThemeSettingsFragment) stepFragment;
            }
            Fragment distanceFragment = fragmentManager.findFragmentByTag("f1");
            if (distanceFragment == null) {
                this.distanceFragment = new ThemeWidgetFragment();
            } else {
                this.distanceFragment = (ThemeWidgetFragment) distanceFragment;
            }
            Fragment calorieFragment = fragmentManager.findFragmentByTag("f2");
            if (calorieFragment == null) {
                this.calorieFragment = new NotificationColorFragment();
            } else {
                this.calorieFragment = (NotificationColorFragment) calorieFragment;
            }
        }

        @Override
        public int getItemCount() {
            return 3;
        }

        @Override
        public Fragment createFragment(final int i) {
            // Returns the cached instances rather than new ones, so each position always gets the
            // same fragment; positions outside 0 to 2 return null.
            switch (i) {
                case 1: {
                    return this.distanceFragment;
                }
                case 2: {
                    return this.calorieFragment;
                }
                case 0: {
                    return this.stepFragment;
                }
            }
            return null;
        }
    }
}
