/*
 * Runs the reminders screen: a ViewPager2 of two or four fragment pages (time, text, incoming
 * call, calendar) linked to a TabLayout, inside a navigation drawer. The page count depends on
 * what the bonded device supports. Reminder and calendar syncs are started by broadcasting to
 * AndroidBroadcastReceiver with a PendingIntent; the outcome comes back to SyncResultReceiver,
 * which refreshes the pages. The database helper and the result receiver follow the lifecycle:
 * both are created on start or resume and released in onStop and onDestroy, and getDatabase
 * recreates the helper when it is needed in between.
 */
package hu.selronia.mibandage.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.drawerlayout.widget.DrawerLayout;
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

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.UIBroadcastReceiver;

import java.lang.ref.WeakReference;

import unnamed.CalendarReminderFragment;
import unnamed.ConfirmDialogFragment;
import unnamed.DeviceModel;
import unnamed.InfoDialogFragment;
import unnamed.LayoutUtils;
import unnamed.MainActivity2;
import unnamed.MiBandPreferences;
import unnamed.MiBandSessionState;
import unnamed.PageChangeAdapter;
import unnamed.PrefsHelper;
import unnamed.ReminderListFragment;
import unnamed.ReminderListFragment2;
import unnamed.ReminderListFragment3;
import unnamed.TabTitleProvider2;
import unnamed.TimeDatabaseHelper;

public final class ReminderActivity extends MainActivity2 {

    /**
     * Page indexes. They also build the fragment tags "f0" to "f3", which match the tags
     * FragmentStateAdapter gives its pages while item ids equal positions.
     */
    private static final int PAGE_TIME = 0;
    private static final int PAGE_TEXT = 1;
    private static final int PAGE_INCOMING_CALL = 2;
    private static final int PAGE_CALENDAR = 3;
    public static final int DEFAULT_TAB = PAGE_TIME;
    public ViewPager2 pager;
    public DeviceModel settings;
    public TabLayout tabLayout;
    public FloatingActionButton fab;
    public ReminderPagerAdapter pagerAdapter;

    /**
     * Registered in onResume and unregistered in onStop or onDestroy. A null value means it is not
     * registered, which prevents registering twice or unregistering twice.
     */
    public SyncResultReceiver syncResultReceiver;

    /**
     * Opened in onCreate and onStart, then closed and nulled in onStop and onDestroy. Code that
     * can run while the activity is stopped should go through getDatabase instead of reading this
     * field.
     */
    public TimeDatabaseHelper database;

    @Override
    public void onPremiumStateChanged(boolean autoSync) {
        super.onPremiumStateChanged(autoSync);

        // Runs only when the inherited busy flag is clear and the activity is still alive. If
        // calendar auto sync is on, the auto sync, counter and notify-before keys are all removed
        // in one call.
        if (!busy && !isDestroyed() && MiBandageApp.getSettings() != null) {
            final MiBandPreferences preferences = MiBandageApp.getSettings();

            if (preferences != null && preferences.getTimeCalendarAutoSync()) {
                preferences.removeKeys(
                        "pref_time_calendar_auto_sync",
                        "pref_time_calendar_counter",
                        "pref_time_calendar_notif_before_time"
                );
            }
        }
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
    }

    /**
     * Recreates the helper when onStop has closed and nulled it. The new instance is stored in the
     * field, so the next onStop or onDestroy closes it again.
     */
    public TimeDatabaseHelper getDatabase() {
        if (database == null) {
            database = new TimeDatabaseHelper(this);
        }

        return database;
    }

    @Override
    public boolean supportsNavigation() {
        return true;
    }

    @Override
    public boolean showsNavigationDrawer() {
        return true;
    }

    @Override
    public boolean isCompact() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first Back press. Base Back handling runs only once the drawer
        // is closed.
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reminder);

        // Must be set before the adapter is built, because the adapter reads the device's
        // capabilities to choose how many pages to show.
        settings = MiBandSessionState.getBondedDevice(prefs);
        database = new TimeDatabaseHelper(this);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getTitle());
        getSupportActionBar().setSubtitle(R.string.menu_reminder);

        pager = (ViewPager2) findViewById(R.id.contentPanel);
        // The adapter looks up fragments the manager has already restored, by tag, so pages reuse
        // them after a configuration change.
        pagerAdapter = new ReminderPagerAdapter(this, getSupportFragmentManager(), pager, settings);
        pager.setAdapter(pagerAdapter);
        pager.setPageTransformer(new PageChangeAdapter());

        // The limit follows the adapter's own test, so every page stays alive while swiping. Four
        // pages get a limit of 4 and two pages get a limit of 2.
        if (settings.isSupportCustomVibration() || settings.isSupportReminder() || settings.isSupportMenuReminderEditable()) {
            pager.setOffscreenPageLimit(4);
        } else {
            pager.setOffscreenPageLimit(2);
        }

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // Tab titles come from TabTitleProvider2. attach must run after setAdapter, because the
        // mediator rejects a pager that has no adapter.
        TabLayoutMediator tab = new TabLayoutMediator(tabLayout, pager, TabTitleProvider2.INSTANCE);
        tab.attach();

        // The pager starts hidden.
        pager.setVisibility(View.INVISIBLE);

        fab = (FloatingActionButton) findViewById(R.id.fab_add_item);

        setupNavigationDrawer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_reminder, menu);

        // Remove-all is hidden only when a device is known and lacks reminder support. If settings
        // is null, the item stays visible.
        if (settings != null && !settings.isSupportReminder()) {
            MenuItem remove_all = menu.findItem(R.id.action_remove_all);
            if (remove_all != null) {
                remove_all.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Removes the four page fragments by tag before releasing the adapter's references. The
        // removal is skipped once the manager is destroyed or has saved its state, since it then
        // no longer accepts changes.
        final String f0str = "f" + PAGE_TIME;

        if (pagerAdapter != null) {
            if (pagerAdapter.fragmentManagerRef != null && pagerAdapter.fragmentManagerRef.get() != null && pagerAdapter.pagerRef != null && pagerAdapter.pagerRef.get() != null) {
                FragmentManager fragmentManager = pagerAdapter.fragmentManagerRef.get();
                ViewPager2 viewPager = pagerAdapter.pagerRef.get();

                if (!fragmentManager.isDestroyed() && !fragmentManager.isStateSaved()) {
                    Fragment f0 = fragmentManager.findFragmentByTag(f0str);
                    if (f0 != null) {
                        LayoutUtils.removeFragment(fragmentManager, f0);
                    }
                    Fragment f1 = fragmentManager.findFragmentByTag("f" + PAGE_TEXT);
                    if (f1 != null) {
                        LayoutUtils.removeFragment(fragmentManager, f1);
                    }
                    Fragment f2 = fragmentManager.findFragmentByTag("f" + PAGE_INCOMING_CALL);
                    if (f2 != null) {
                        LayoutUtils.removeFragment(fragmentManager, f2);
                    }
                    Fragment f3 = fragmentManager.findFragmentByTag("f" + PAGE_CALENDAR);
                    if (f3 != null) {
                        LayoutUtils.removeFragment(fragmentManager, f3);
                    }
                }

                // Clearing and nulling the weak references breaks the adapter's links to the
                // manager, the pager and the device.
                pagerAdapter.fragmentManagerRef.clear();
                pagerAdapter.fragmentManagerRef = null;
                pagerAdapter.pagerRef.clear();
                pagerAdapter.pagerRef = null;

                pagerAdapter.settingsRef.clear();
                pagerAdapter.settingsRef = null;

                pagerAdapter.page0Fragment = null;
                pagerAdapter.page1Fragment = null;
            }

            pagerAdapter = null;
        }

        pager = null;

        // Listeners are detached so neither view keeps a reference to this activity's callbacks.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout = null;

        fab.setOnClickListener(null);
        fab = null;

        if (database != null) {
            database.close();
            database = null;
        }

        settings = null;

        // onStop usually unregisters the receiver first. The null check matters because
        // unregisterReceiver throws for a receiver that is not registered.
        if (syncResultReceiver != null) {
            unregisterReceiver(syncResultReceiver);
            syncResultReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The tag check shows at most one confirmation dialog, even after repeated taps. The
        // dialog targets the fragment of the visible page; for example, page 2 is looked up as
        // "f2". It passes request code 103.
        if (id == R.id.action_remove_all) {
            if (getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.class.getSimpleName()) == null) {
                final ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(
                        getSupportFragmentManager().findFragmentByTag(LayoutUtils.newBuilder("f").append(pager.getCurrentItem()).toString()),
                        103,
                        null,
                        getString(R.string.confirm_remove_items, settings));
                dialogFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.class.getSimpleName());
            }

            return true;

        } else if (id == R.id.action_info) {
            InfoDialogFragment dialogFragment = InfoDialogFragment.newInstance(R.string.info_reminder);
            dialogFragment.show(getSupportFragmentManager(), InfoDialogFragment.class.getSimpleName());
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // set current navigation item
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Marks the reminders entry in the drawer each time the screen becomes visible again.
        navigationView.setCheckedItem(R.id.nav_reminder);

        // The receiver is live from resume until stop. The null check stops a second registration
        // when the activity resumes after a pause without having stopped.
        if (syncResultReceiver == null) {
            syncResultReceiver = new SyncResultReceiver(this);
            // The action matches the result intent that syncCalendar and onActivityResult wrap in
            // their PendingIntent.
            registerReceiver(syncResultReceiver, new IntentFilter("hu.selronia.mibandage.action.REMINDER_SYNC_RESULT"));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reopens the helper that onStop closed. On the first start, onCreate has already opened
        // one, so nothing happens here.
        if (database == null) {
            database = new TimeDatabaseHelper(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (database != null) {
            database.close();
            database = null;
        }

        if (syncResultReceiver != null) {
            unregisterReceiver(syncResultReceiver);
            syncResultReceiver = null;
        }
    }

    /**
     * If Bluetooth is off, it requests enabling (code 100) and does not sync. A missing adapter
     * counts as enabled. When the device is connected and calendar access is granted, it hides the
     * content, shows the progress bar and broadcasts a calendar sync carrying clearAll. Without
     * the permission it switches to the calendar tab. When not connected it shows a snackbar.
     */
    public void syncCalendar(boolean clearAll) {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 100);
        } else {
            if (UIBroadcastReceiver.wasConnectedAfterLastDisconnect(PrefsHelper.getDefaultSharedPreferences(this))) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    fab.hide();
                    pager.setVisibility(View.INVISIBLE);
                    ((ContentLoadingProgressBar) findViewById(R.id.loading_progress)).show();

                    Intent executeDFU = new Intent(this, AndroidBroadcastReceiver.class);
                    executeDFU.setAction("hu.selronia.mibandage.action.REMINDER_CALENDAR_SYNC");
                    executeDFU.putExtra("hu.selronia.mibandage.extra.REMINDER_CALENDAR_SYNC_CLEAR_ALL", clearAll);
                    // A broadcast bound to this package, with the result action, so the sync side
                    // can report back to SyncResultReceiver. Request code 0 with
                    // FLAG_UPDATE_CURRENT reuses a single PendingIntent and updates its extras.
                    Intent syncResultIntent = new Intent("hu.selronia.mibandage.action.REMINDER_SYNC_RESULT");
                    syncResultIntent.setPackage(getPackageName());
                    executeDFU.putExtra("hu.selronia.mibandage.extra.PENDING_INTENT", PendingIntent.getBroadcast(this, 0, syncResultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    getApplicationContext().sendBroadcast(executeDFU);
                } else {
                    // Without READ_CALENDAR, selects the calendar page at index 3 instead of
                    // syncing.
                    tabLayout.selectTab(tabLayout.getTabAt(PAGE_CALENDAR), true);
                }
            } else {
                final Snackbar snackbar = Snackbar.make(findViewById(R.id.draw_view), R.string.not_connected, Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored. Code 103 is the request code given to the remove-all
        // confirmation. Code 100, the Bluetooth enable request, falls into default, so enabling
        // Bluetooth does not resume the pending sync.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 103:

                    // Either no Bluetooth adapter or an enabled one lets the sync proceed. An
                    // adapter that is off triggers the enable request instead.
                    if (BluetoothAdapter.getDefaultAdapter() == null || BluetoothAdapter.getDefaultAdapter().isEnabled()) {

                        if (UIBroadcastReceiver.wasConnectedAfterLastDisconnect(PrefsHelper.getDefaultSharedPreferences(this))) {
                            fab.hide();
                            pager.setVisibility(View.INVISIBLE);
                            ((ContentLoadingProgressBar) findViewById(R.id.loading_progress)).show();

                            Intent executeDFU = new Intent(this, AndroidBroadcastReceiver.class);
                            executeDFU.setAction("hu.selronia.mibandage.action.REMINDER_SYNC");
                            // Here clear-all is always true, whereas syncCalendar passes on its
                            // caller's flag.
                            executeDFU.putExtra("hu.selronia.mibandage.extra.REMINDER_SYNC_CLEAR_ALL", true);
                            Intent syncResultIntent = new Intent("hu.selronia.mibandage.action.REMINDER_SYNC_RESULT");
                            syncResultIntent.setPackage(getPackageName());
                            executeDFU.putExtra("hu.selronia.mibandage.extra.PENDING_INTENT", PendingIntent.getBroadcast(this, 0, syncResultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                            getApplicationContext().sendBroadcast(executeDFU);
                        } else {
                            final Snackbar snackbar = Snackbar.make(findViewById(R.id.draw_view), R.string.not_connected, Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                    } else {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 100);
                    }

                    break;

                default:

                    break;
            }
        }
    }

    /**
     * Keeps weak references to the manager, the pager and the device, so the adapter does not keep
     * them reachable. It builds or restores one fragment per page up front, and createFragment
     * returns those same instances.
     */
    public static class ReminderPagerAdapter extends FragmentStateAdapter {

        public WeakReference<FragmentManager> fragmentManagerRef;

        public WeakReference<ViewPager2> pagerRef;

        public WeakReference<DeviceModel> settingsRef;

        public ReminderListFragment2 page0Fragment;

        public ReminderListFragment3 page1Fragment;

        public ReminderListFragment page2Fragment;

        public CalendarReminderFragment page3Fragment;

        public ReminderPagerAdapter(FragmentActivity fragment, FragmentManager fragmentManager, ViewPager2 pager, DeviceModel settings) {
            super(fragment);

            fragmentManagerRef = new WeakReference<>(fragmentManager);

            pagerRef = new WeakReference<>(pager);

            settingsRef = new WeakReference<>(settings);

            // Each lookup reuses the fragment the manager restored under that page's tag, or
            // creates a new one. Each cast assumes the tag holds that page's fragment type.
            final String f0str = "f" + PAGE_TIME;

            page0Fragment = (ReminderListFragment2) fragmentManager.findFragmentByTag(f0str);
            if (page0Fragment == null) {
                page0Fragment = new ReminderListFragment2();
            }
            page1Fragment = (ReminderListFragment3) fragmentManager.findFragmentByTag("f" + PAGE_TEXT);
            if (page1Fragment == null) {
                page1Fragment = new ReminderListFragment3();
            }

            page2Fragment = (ReminderListFragment) fragmentManager.findFragmentByTag("f" + PAGE_INCOMING_CALL);
            if (page2Fragment == null) {
                page2Fragment = new ReminderListFragment();
            }

            page3Fragment = (CalendarReminderFragment) fragmentManager.findFragmentByTag("f" + PAGE_CALENDAR);
            if (page3Fragment == null) {
                page3Fragment = new CalendarReminderFragment();
            }
        }

        @Override
        public int getItemCount() {
            // Returns 2 when the device reference is missing or cleared, and 4 when any of the
            // three capabilities is present. For example, a device that supports only reminders
            // gets all four tabs. This is the same test onCreate uses for the offscreen limit.
            if (settingsRef == null || settingsRef.get() == null) {
                return 2;
            } else {
                return settingsRef.get().isSupportCustomVibration() || settingsRef.get().isSupportReminder() || settingsRef.get().isSupportMenuReminderEditable() ? 4 : 2;
            }
        }

        @Override
        public Fragment createFragment(int position) {
            // Hands out the cached instance for positions 0 to 3. Any other position yields null.
            switch (position) {
                case PAGE_TIME:
                    return page0Fragment;
                case PAGE_TEXT:
                    return page1Fragment;
                case PAGE_INCOMING_CALL:
                    return page2Fragment;
                case PAGE_CALENDAR:
                    return page3Fragment;
                default:
            }

            return null;
        }
    }

    /**
     * Holds the activity weakly, so a registered receiver does not keep a destroyed activity
     * alive.
     */
    public static class SyncResultReceiver extends BroadcastReceiver {

        public final WeakReference<ReminderActivity> activityRef;

        public SyncResultReceiver(ReminderActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("hu.selronia.mibandage.action.REMINDER_SYNC_RESULT")) {

                // The flag defaults to false, so a result without the extra is treated as a
                // failure.
                final boolean callResult = intent.getBooleanExtra("hu.selronia.mibandage.extra.REMINDER_SYNC_RESULT", false);

                final ReminderActivity activity = activityRef.get();
                // Updates only a live activity. It refreshes the content, reloads the
                // incoming-call page's list, then calls onResume on the visible page's fragment so
                // that page reloads too.
                if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                    activity.refreshContent();

                    final ReminderListFragment fragment = activity.pagerAdapter.page2Fragment;
                    if (fragment != null) {
                        fragment.adapter.loadReminders();
                    }

                    activity.pagerAdapter.createFragment(activity.pager.getCurrentItem()).onResume();
                }

                // A failed sync shows the not-connected snackbar.
                if (!callResult) {
                    final Snackbar snackbar = Snackbar.make(activityRef.get().findViewById(R.id.draw_view), R.string.not_connected, Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            }
        }
    }
}
