/*
 * Hosts two fragment pages, a NotificationFragment and a NotificationHistoryFragment, in a
 * ViewPager2 linked to a TabLayout, inside the base activity's toolbar and navigation drawer.
 * onCreate builds the pager with NotificationPagerAdapter, which reuses page fragments the
 * fragment manager already holds under the pager's "f0" and "f1" tags, or creates new ones.
 * refreshContent, when a band address is stored and the first tab is selected, schedules the
 * floating button's runnable and calls showEmptyGroupSnackbar. That method queries the
 * notification database and warns when groups have no notifications. onDestroy removes both pages
 * from the fragment manager when it still can, then drops the adapter's references before the base
 * teardown runs.
 */
package hu.selronia.mibandage.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.lang.ref.WeakReference;

import unnamed.MainActivity2;
import unnamed.InfoDialogFragment;
import unnamed.NotificationFragment;
import unnamed.LayoutUtils;
import unnamed.NotificationFabRunnable;
import unnamed.NotificationGroupEntry;
import unnamed.NotificationSQLiteHelper;
import unnamed.NotificationHistoryFragment;
import unnamed.NotificationTabConfigurator;
import unnamed.PageChangeAdapter;

public final class NotificationActivity extends MainActivity2 {

    /**
     * Created in onCreate and set to null in onDestroy, so code that runs outside that span must
     * check it for null.
     */
    public NotificationPagerAdapter pagerAdapter;
    public ViewPager2 viewPager;
    public TabLayout tabLayout;

    public static final int DEFAULT_TAB_INDEX = 0;

    /**
     * Looked up by the app_clean_btn id in onCreate; onDestroy removes its click listener before
     * releasing it.
     */
    public FloatingActionButton fab;


    @Override
    public boolean showsNavigationDrawer() {
        return true;
    }

    @Override
    public boolean supportsNavigationUp() {
        return true;
    }

    /**
     * Returning false makes the condition in onPremiumStateChanged hold whatever the calendar
     * auto-sync setting is.
     */
    @Override
    public boolean isBandConnectionRequired() {
        return false;
    }

    @Override
    public void onPremiumStateChanged(boolean connected) {
        super.onPremiumStateChanged(connected);

        // Skips the stale-group cleanup once the activity is destroyed or before preferences and
        // app settings exist.
        if (!isDestroyed() && prefs != null && MiBandageApp.getSettings() != null) {
            if (!(isBandConnectionRequired() && MiBandageApp.getSettings().getTimeCalendarAutoSync()))
                NotificationFragment.clearStaleGroups(this, prefs);
        }

    }

    @Override
    public void refreshContent() {
        super.refreshContent();

        // Both conditions must hold: a band MAC address must be stored, and the first tab must be
        // the selected one.
        if (prefs != null
                && prefs.getString("pref_mi_band_mac_address", null) != null &&
                ((TabLayout) findViewById(R.id.tab_layout)).getSelectedTabPosition() == 0) {
            // Waits one medium animation time so that the runnable runs after the current
            // transition has settled.
            if (fab != null)
                fab.postDelayed(new NotificationFabRunnable(this),
                        getResources().getInteger(android.R.integer.config_mediumAnimTime));
            showEmptyGroupSnackbar(null);
        }

    }

    /**
     * With a null group, shows the warning if any group has no notifications at all; with a group,
     * shows it only if that group has none. For example, with three groups where one has no rows
     * in the notification table, the first query counts 1 and the snackbar appears. Returns the
     * shown snackbar, or null when nothing is shown.
     */
    public Snackbar showEmptyGroupSnackbar(NotificationGroupEntry group) {
        NotificationSQLiteHelper database = MiBandageApp.getAppComponent();
        boolean shouldShow = true;

        if (group == null) {
            // counts the groups that have no notifications at all
            SupportSQLiteDatabase db = database.openHelper.getReadableDatabase();
            SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("notification_group");
            builder.columns(new String[]{"COUNT(notification_group._id)"});
            builder.selection("NOT EXISTS (SELECT _id FROM notification WHERE notification.group_id = notification_group._id)", null);
            SupportSQLiteQuery query = builder.create();
            Cursor cursor = db.query(query);
            cursor.moveToFirst();
            // An empty cursor (isFirst false) or a count of 0 means every group has at least one
            // notification, so no warning is needed.
            if (!cursor.isFirst() || cursor.getInt(0) <= 0) {
                shouldShow = false;
            }
            cursor.close();
        } else {
            // counts the notifications of the given group
            SupportSQLiteDatabase db = database.openHelper.getReadableDatabase();
            SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("notification");
            builder.columns(new String[]{" COUNT(notification.group_id)"});
            String[] args = {String.valueOf(group.getId())};
            builder.selection("group_id = ?", args);
            SupportSQLiteQuery query = builder.create();
            Cursor cursor = db.query(query);
            cursor.moveToFirst();
            // Treats an empty cursor as a count of 0, which still leads to the warning below.
            int count = cursor.isFirst() ? cursor.getInt(0) : 0;
            cursor.close();
            // Any notification in the group cancels the warning; only an empty group keeps
            // shouldShow true.
            if (count != 0) {
                shouldShow = false;
            }
        }

        Snackbar snackbar = null;
        if (shouldShow) {
            // Anchored to the app bar layout and shown for the long duration.
            snackbar = Snackbar.make(findViewById(R.id.app_bar_layout),
                    R.string.some_groups_empty, Snackbar.LENGTH_LONG);
            snackbar.show();
        }

        return snackbar;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Back first closes an open drawer; only a second press reaches the base handling.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifications);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Relies on setSupportActionBar above having installed the toolbar, so getSupportActionBar
        // is not null here.
        getSupportActionBar().setTitle(getTitle());
        getSupportActionBar().setSubtitle(R.string.nav_notifications);

        viewPager = findViewById(R.id.viewpager);
        // The adapter also receives the pager so that onDestroy can reach both the pager and the
        // fragment manager through the adapter's weak references.
        pagerAdapter =
                new NotificationPagerAdapter(this, getSupportFragmentManager(), viewPager);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(new PageChangeAdapter());
        // With only two pages, a limit of 2 keeps both pages created while either one is shown.
        viewPager.setOffscreenPageLimit(2);

        tabLayout = findViewById(R.id.tab_layout);

        // Builds one tab per adapter page and keeps the tab selection and the pager position in
        // step.
        new TabLayoutMediator(tabLayout, viewPager, NotificationTabConfigurator.INSTANCE).attach();

        // The pager starts hidden; nothing in this class makes it visible again.
        viewPager.setVisibility(View.INVISIBLE);

        fab = findViewById(R.id.app_clean_btn);

        setupNavigationDrawer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {

        if (pagerAdapter != null) {
            // Teardown happens only while both weak references still point at live objects;
            // otherwise only the adapter field is cleared.
            if (pagerAdapter.fragmentManagerRef != null && pagerAdapter.fragmentManagerRef.get() != null &&
                    pagerAdapter.viewPagerRef != null && pagerAdapter.viewPagerRef.get() != null) {

                FragmentManager fm = pagerAdapter.fragmentManagerRef.get();
                ViewPager2 vp = pagerAdapter.viewPagerRef.get();

                // Removal is skipped once the manager is destroyed or has saved its state.
                if (!fm.isDestroyed() && !fm.isStateSaved()) {
                    // FragmentStateAdapter registers each page under "f" plus its item id, which
                    // is the position here, so "f0" is the notification page and "f1" the history
                    // page.
                    Fragment notificationPage = fm.findFragmentByTag("f0");
                    if (notificationPage != null)
                        LayoutUtils.removeFragment(fm, notificationPage);

                    Fragment historyPage = fm.findFragmentByTag("f1");
                    if (historyPage != null)
                        LayoutUtils.removeFragment(fm, historyPage);
                }

                // Clears and nulls the references so the adapter no longer reaches the manager or
                // the pager after this activity is gone.
                pagerAdapter.fragmentManagerRef.clear();
                pagerAdapter.fragmentManagerRef = null;

                pagerAdapter.viewPagerRef.clear();
                pagerAdapter.viewPagerRef = null;

                pagerAdapter.notificationFragment = null;
                pagerAdapter.historyFragment = null;
            }

            pagerAdapter = null;
        }

        // Listeners added by the mediator are removed so the tab layout holds no link back to the
        // pager.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout = null;

        viewPager = null;

        fab.setOnClickListener(null);
        fab = null;


        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_info) {
            InfoDialogFragment idf = InfoDialogFragment.newInstance(R.string.info_message);
            idf.show(getSupportFragmentManager(), InfoDialogFragment.class.getSimpleName());

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_notifications);
    }

    /**
     * Two-page adapter that hands out instances it prepared in its constructor, instead of
     * creating a fresh fragment on each createFragment call.
     */
    public static class NotificationPagerAdapter
            extends FragmentStateAdapter {

        public NotificationFragment notificationFragment;
        public NotificationHistoryFragment historyFragment;

        /**
         * Weak so the adapter does not keep the manager or the pager alive; onDestroy reads and
         * clears both references.
         */
        public WeakReference<FragmentManager> fragmentManagerRef;
        public WeakReference<ViewPager2> viewPagerRef;

        public NotificationPagerAdapter(FragmentActivity fa, FragmentManager fm, ViewPager2 vp) {
            super(fa);

            fragmentManagerRef = new WeakReference<>(fm);
            viewPagerRef = new WeakReference<>(vp);

            // After the activity is recreated, the manager may already hold the restored page
            // under the pager's tag; that instance is reused so the page is not created twice.
            notificationFragment = (NotificationFragment) fm.findFragmentByTag("f" + 0);
            if (notificationFragment == null)
                notificationFragment = new NotificationFragment();

            historyFragment = (NotificationHistoryFragment) fm.findFragmentByTag("f" + 1);
            if (historyFragment == null)
                historyFragment = new NotificationHistoryFragment();
        }

        @Override
        public int getItemCount() {
            return 2;
        }

        @Override
        public Fragment createFragment(int position) {

            // getItemCount is 2, so only positions 0 and 1 are requested; any other position
            // yields null.
            switch (position) {
                case 0:
                    return notificationFragment;
                case 1:
                    return historyFragment;
            }

            return null;
        }

    }

}
