/*
 * Shows the band's step history on four pager tabs and runs activity fetches from the band behind
 * a progress overlay. A refresh on the first tab calls fetchIfNeeded, which calls
 * showFetchProgress to register FetchResultReceiver and show the overlay, then sendFetchBroadcast
 * sends a FETCH request whose PendingIntent later comes back as FETCH_RESULT broadcasts. The
 * receiver maps each reported state onto the progress bar and text, and the END state calls
 * hideFetchProgress, which unregisters the receiver and marks the chart adapters for reload. The
 * isFetching flag and the fetchResultReceiver field are shared by these methods, and both are only
 * valid between showFetchProgress and hideFetchProgress or onDestroy. Menu choices write chart
 * settings into the inherited preferences and push reloads into the chart adapters found by view
 * id.
 */
package hu.selronia.mibandage.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.core.view.GravityCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.UIBroadcastReceiver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.ActivityDatabase;
import unnamed.PrefsHelper;
import unnamed.MainActivity2;
import unnamed.FetchServiceHelper;
import unnamed.InfoDialogFragment;
import unnamed.MonthlyChartFragment;
import unnamed.StepChartFragment;
import unnamed.StepDatabaseHelper;
import unnamed.MiBandSessionState;
import unnamed.MiBandageUtils;
import unnamed.PageChangeAdapter;
import unnamed.StepChartFragment2;
import unnamed.StepGoalFragment;
import unnamed.StepRecord;
import unnamed.StepTabConfigurer;

/**
 * Most view and database fields are set in onCreate and cleared or closed in onDestroy, so every
 * other method assumes onCreate has already run.
 */
public final class StepActivity extends MainActivity2 {

    public static final int DEFAULT_INDEX;
    /**
     * Overlay views are looked up once in onCreate and reused by showFetchProgress,
     * hideFetchProgress and FetchResultReceiver on every progress broadcast.
     */
    public ViewGroup fetchOverlay;
    public AppCompatImageView fetchStatusIcon;
    public ContentLoadingProgressBar fetchProgressBar;
    public MaterialTextView fetchStatusText;
    public FloatingActionButton fab;
    public ViewPager2 viewPager;
    /**
     * Opened in onCreate, or again in onStart when null, and closed in onDestroy; exportStep reads
     * every record from it, and fetchIfNeeded reads the newest one.
     */
    public ActivityDatabase stepRepository;
    public StepDatabaseHelper stepDatabase;
    /**
     * Set true by showFetchProgress and false by hideFetchProgress; while it is true,
     * fetchIfNeeded ignores non-forced requests, so repeated refreshes do not start overlapping
     * fetches.
     */
    public boolean isFetching = false;
    public StepPagerAdapter pagerAdapter;
    public TabLayout tabLayout;
    /**
     * Non-null exactly while the receiver is registered; showFetchProgress, hideFetchProgress and
     * onDestroy all test it before registering or unregistering, so a receiver is never registered
     * twice or unregistered when it is absent.
     */
    public FetchResultReceiver fetchResultReceiver;

    @Override
    public void onPremiumStateChanged(boolean checkStepGoal) {
        // The parent runs first, and then the inherited premium flag is read.
        super.onPremiumStateChanged(checkStepGoal);
        if (!premium) {
            // Free users may keep at most three step goals
            StepDatabaseHelper dbHelper = new StepDatabaseHelper(this);
            SupportSQLiteDatabase database = dbHelper.helper.getReadableDatabase();
            SupportSQLiteQueryBuilder count = SupportSQLiteQueryBuilder.builder("step_goal");
            count.columns(new String[]{" COUNT(step_goal._id)"});
            SupportSQLiteQuery query = count.create();

            // The query selects a single COUNT over step_goal ids, so the cursor holds one row
            // with one int column.
            Cursor cursor = database.query(query);
            cursor.moveToFirst();
            int countInt = 0;

            // If the cursor has no row, moveToFirst fails and isFirst is false, so the count stays
            // 0 and nothing is cleared.
            if (cursor.isFirst()) {
                countInt = cursor.getInt(0);
            }

            cursor.close();

            // Worked case: with 3 goals stored nothing happens; with 4 goals clearGoals is called.
            // The check only runs when premium is false.
            if(countInt > 3) dbHelper.clearGoals();
            dbHelper.close();
        }
    }

    /**
     * Returns a constant: the options menu is always allowed on this screen.
     */
    @Override
    public boolean canShowMenu() {
        return true;
    }

    /**
     * Returns a constant false; this layout has its own toolbar, which onCreate installs as the
     * support action bar.
     */
    @Override
    public boolean showsAppBar() {
        return false;
    }

    /**
     * Returns a constant true, so refreshes are allowed on this screen.
     */
    @Override
    public boolean canRefresh() {
        return true;
    }

    @Override
    public void refreshContent() {
        super.refreshContent();

        // The super call may finish the activity, so views are not touched after destruction.
        if (isDestroyed()) return;

        final SharedPreferences preferences = this.prefs;

        // Nothing happens until a band MAC address has been stored and the inherited connection
        // check passes.
        if (preferences != null && preferences.getString("pref_mi_band_mac_address", null) != null) {
            if (!isBandConnected()) return;

            // The check on dailyFragment stops this from running after onDestroy has cleared the
            // adapter.
            if (pagerAdapter != null && pagerAdapter.dailyFragment != null) {
                final TabLayout tab = findViewById(R.id.step_tabLayout);

                // Only the daily tab (position 0) triggers a fetch, and it is never forced, so the
                // 61-minute rule in fetchIfNeeded applies; the goals tab (position 3) only shows
                // the FAB, and tabs 1 and 2 do nothing.
                if (tab.getSelectedTabPosition() == 0) {
                    fetchIfNeeded(false);
                } else if (tab.getSelectedTabPosition() == 3) {
                    fab.show();
                }
            }
        }
    }

    /**
     * Writes every record with a nonzero step count as a CSV line under MiBandage/Step on external
     * storage. If the storage is not mounted, the method returns without writing anything or
     * notifying the user.
     */
    public final void exportStep() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String path = "MiBandage" + File.separator + "Step";
            File folder = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), path);

            // mkdirs also creates the MiBandage parent folder when it is missing.
            if (!folder.exists()) folder.mkdirs();

            // The file name uses the locale's best pattern down to the minute, so two exports
            // within the same minute produce the same name, and the second overwrites the first
            // because the writer opens with append set to false.
            SimpleDateFormat sdf = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyy MM dd HH mm"));
            // Worked case: a pattern rendered as dd/MM/yyyy, HH:mm loses the comma, then spaces
            // become underscores and slashes and colons become dashes, giving
            // dd-MM-yyyy_HH-mm.csv; a dot followed by a space becomes two underscores, which the
            // last replace collapses to one.
            String fileName = sdf.format(System.currentTimeMillis())
                    .replace(",", "")
                    .replace(" ", "_")
                    .replace("/", "-")
                    .replace("\\", "-")
                    .replace(":", "-")
                    .replace(".", "_")
                    .replace("__", "_")
                    + ".csv";
            File f = new File(folder, fileName);
            // All records are loaded into memory, and the whole CSV is built in one StringBuilder
            // before the file is opened.
            ArrayList<StepRecord> records = stepRepository.getAllActivities();
            SimpleDateFormat outFormat = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyy MM dd HH mm ss"));
            try {
                // A single Date instance is reused for every row by resetting its time, so no Date
                // is allocated per record.
                Date now = new Date();
                FileWriter writer = null;
                StringBuilder builder = new StringBuilder();
                for (StepRecord record : records) {
                    now.setTime(record.getTimestamp());

                    // Zero-step records are skipped, so the file is not padded with idle minutes;
                    // the analytics count below still includes them.
                    if (record.getSteps() == 0) continue;

                    // Each row is time,steps,kind (the activity kind the band reported). Commas are
                    // removed from the time because the comma is the field separator.
                    builder.append(outFormat.format(now).replace(",", "")
                            .replace("/", "-")
                            .replace("\\", "-"))
                            .append(",")
                            .append(record.getSteps())
                            .append(",");

                    builder
                            .append(record.getRawKind())
                            .append("\n");
                }

                // The writer is only opened after the content has been fully built, so a failure
                // while formatting rows leaves no partial file.
                writer = new FileWriter(f, false);
                try {
                    writer.write(builder.toString());
                    writer.flush();
                } finally {
                    // Closing in the finally block releases the file handle even if write or flush
                    // throws; the IOException then reaches the outer catch.
                    writer.close();
                }
                // The Snackbar shows the path relative to the external storage root, not the
                // absolute path.
                Snackbar.make(findViewById(R.id.mainContent), path + File.separator + fileName, Snackbar.LENGTH_LONG).show();

                Bundle data = new Bundle();
                // records.size() counts every loaded record, including the zero-step ones left out
                // of the file.
                data.putString("item_id", "size: " + records.size());

                data.putString("content_type", "step.export");

                MiBandageApp.logEvent("select_content", data);
            } catch (IOException e) {
                // Write failures are only logged; the user sees no Snackbar in that case.
                MiBandageApp.logError("StepActivity.exportStep()", e);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_legend) {
            InfoDialogFragment dialog = InfoDialogFragment.newInstance(R.string.stepGoals_info);
            dialog.show(getSupportFragmentManager(), InfoDialogFragment.class.getSimpleName());
            return true;
        } else if (id == R.id.action_steps) {
            // The tracker type is used by all three chart tabs, so this branch and the next two
            // flag the daily, weekly and monthly adapters.
            this.prefs.edit().putString("pref_step_chart_tracker_type", "STEP").apply();
            invalidateOptionsMenu();
            ((StepChartFragment.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepDailyChart)).getAdapter())
                    .initialLoad = true;
            if (tabLayout.getSelectedTabPosition() == 0)
                ((StepChartFragment.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepDailyChart)).getAdapter()).reloadData();
            ((StepChartFragment2.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepWeeklyChart)).getAdapter())
                    .shouldLoad = true;
            if (tabLayout.getSelectedTabPosition() == 1)
                ((StepChartFragment2.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepWeeklyChart)).getAdapter()).reload();
            ((MonthlyChartFragment.MonthlyChartAdapter) ((RecyclerView)findViewById(R.id.stepMonthlyChart)).getAdapter())
                    .reloadPending = true;
            if (tabLayout.getSelectedTabPosition() == 2)
                ((MonthlyChartFragment.MonthlyChartAdapter) ((RecyclerView)findViewById(R.id.stepMonthlyChart)).getAdapter()).reloadMonths();
            return true;
        } else if (id == R.id.action_distance) {
            // Same sequence as the STEP branch, with the DISTANCE tracker type stored.
            this.prefs.edit().putString("pref_step_chart_tracker_type", "DISTANCE").apply();
            invalidateOptionsMenu();
            ((StepChartFragment.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepDailyChart)).getAdapter())
                    .initialLoad = true;
            if (tabLayout.getSelectedTabPosition() == 0)
                ((StepChartFragment.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepDailyChart)).getAdapter()).reloadData();
            ((StepChartFragment2.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepWeeklyChart)).getAdapter())
                    .shouldLoad = true;
            if (tabLayout.getSelectedTabPosition() == 1)
                ((StepChartFragment2.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepWeeklyChart)).getAdapter()).reload();
            ((MonthlyChartFragment.MonthlyChartAdapter) ((RecyclerView)findViewById(R.id.stepMonthlyChart)).getAdapter())
                    .reloadPending = true;
            if (tabLayout.getSelectedTabPosition() == 2)
                ((MonthlyChartFragment.MonthlyChartAdapter) ((RecyclerView)findViewById(R.id.stepMonthlyChart)).getAdapter()).reloadMonths();
            return true;
        } else if (id == R.id.action_calories) {
            // Same sequence as the STEP branch, with the CALORIE tracker type stored.
            this.prefs.edit().putString("pref_step_chart_tracker_type", "CALORIE").apply();
            invalidateOptionsMenu();
            ((StepChartFragment.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepDailyChart)).getAdapter())
                    .initialLoad = true;
            if (tabLayout.getSelectedTabPosition() == 0)
                ((StepChartFragment.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepDailyChart)).getAdapter()).reloadData();
            ((StepChartFragment2.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepWeeklyChart)).getAdapter())
                    .shouldLoad = true;
            if (tabLayout.getSelectedTabPosition() == 1)
                ((StepChartFragment2.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepWeeklyChart)).getAdapter()).reload();
            ((MonthlyChartFragment.MonthlyChartAdapter) ((RecyclerView)findViewById(R.id.stepMonthlyChart)).getAdapter())
                    .reloadPending = true;
            if (tabLayout.getSelectedTabPosition() == 2)
                ((MonthlyChartFragment.MonthlyChartAdapter) ((RecyclerView)findViewById(R.id.stepMonthlyChart)).getAdapter()).reloadMonths();
            return true;
        } else if (id == R.id.action_activity_filter_no) {
            // Filter and normalize options apply to the daily chart only and need premium. Others
            // get a Snackbar, and the item still counts as handled.
            if (premium) {
                this.prefs.edit().putString("pref_step_chart_filter_activity",
                        "NO").apply();
                invalidateOptionsMenu();
                ((StepChartFragment.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepDailyChart)).getAdapter())
                        .initialLoad = true;
                if (tabLayout.getSelectedTabPosition() == 0)
                    ((StepChartFragment.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepDailyChart)).getAdapter()).reloadData();
            } else {
                Snackbar.make(findViewById(R.id.mainContent), R.string.donation_pro, Snackbar.LENGTH_LONG)
                        .show();
            }
            return true;
        } else if (id == R.id.action_normalize_none) {
            if (premium) {
                // The item for no normalization stores the MINUTE value; the 15, 30 and 60 items
                // store QUARTER_HOUR, HALF_HOUR and HOUR.
                this.prefs.edit().putString("pref_step_chart_normalize",
                        "MINUTE").apply();
                invalidateOptionsMenu();
                ((StepChartFragment.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepDailyChart)).getAdapter())
                        .initialLoad = true;
                if (tabLayout.getSelectedTabPosition() == 0)
                    ((StepChartFragment.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepDailyChart)).getAdapter()).reloadData();
            } else {
                Snackbar.make(findViewById(R.id.mainContent), R.string.donation_pro, Snackbar.LENGTH_LONG)
                        .show();
            }
            return true;
        } else if (id == R.id.action_normalize_15) {
            if (premium) {
                this.prefs.edit().putString("pref_step_chart_normalize",
                        "QUARTER_HOUR").apply();
                invalidateOptionsMenu();
                ((StepChartFragment.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepDailyChart)).getAdapter())
                        .initialLoad = true;
                if (tabLayout.getSelectedTabPosition() == 0)
                    ((StepChartFragment.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepDailyChart)).getAdapter()).reloadData();
            } else {
                Snackbar.make(findViewById(R.id.mainContent), R.string.donation_pro, Snackbar.LENGTH_LONG)
                        .show();
            }
            return true;
        } else if (id == R.id.action_normalize_30) {
            if (premium) {
                this.prefs.edit().putString("pref_step_chart_normalize",
                        "HALF_HOUR").apply();
                invalidateOptionsMenu();
                ((StepChartFragment.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepDailyChart)).getAdapter())
                        .initialLoad = true;
                if (tabLayout.getSelectedTabPosition() == 0)
                    ((StepChartFragment.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepDailyChart)).getAdapter()).reloadData();
            } else {
                Snackbar.make(findViewById(R.id.mainContent), R.string.donation_pro, Snackbar.LENGTH_LONG)
                        .show();
            }
            return true;
        } else if (id == R.id.action_normalize_60) {
            if (premium) {
                this.prefs.edit().putString("pref_step_chart_normalize",
                        "HOUR").apply();
                invalidateOptionsMenu();
                ((StepChartFragment.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepDailyChart)).getAdapter())
                        .initialLoad = true;
                if (tabLayout.getSelectedTabPosition() == 0)
                    ((StepChartFragment.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepDailyChart)).getAdapter()).reloadData();
            } else {
                Snackbar.make(findViewById(R.id.mainContent), R.string.donation_pro, Snackbar.LENGTH_LONG)
                        .show();
            }
            return true;
        } else if (id == R.id.action_activity_filter_active) {
            if (premium) {
                this.prefs.edit().putString("pref_step_chart_filter_activity",
                        "ACTIVE").apply();
                invalidateOptionsMenu();
                ((StepChartFragment.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepDailyChart)).getAdapter())
                        .initialLoad = true;
                if (tabLayout.getSelectedTabPosition() == 0)
                    ((StepChartFragment.StepChartAdapter) ((RecyclerView)findViewById(R.id.stepDailyChart)).getAdapter()).reloadData();
            } else {
                Snackbar.make(findViewById(R.id.mainContent), R.string.donation_pro, Snackbar.LENGTH_LONG)
                        .show();
            }
            return true;
        } else if (id == R.id.action_monthly_type_calendar) {
            // The monthly layout type only changes the monthly tab, so only its adapter is flagged
            // and possibly reloaded.
            this.prefs.edit().putString("pref_step_chart_monthly_type",
                    "CALENDAR").apply();
            invalidateOptionsMenu();
            ((MonthlyChartFragment.MonthlyChartAdapter) ((RecyclerView)findViewById(R.id.stepMonthlyChart)).getAdapter())
                    .reloadPending = true;
            if (tabLayout.getSelectedTabPosition() == 2)
                ((MonthlyChartFragment.MonthlyChartAdapter) ((RecyclerView)findViewById(R.id.stepMonthlyChart)).getAdapter()).reloadMonths();
            return true;
        } else if (id == R.id.action_monthly_type_compact) {
            this.prefs.edit().putString("pref_step_chart_monthly_type",
                    "COMPACT").apply();
            invalidateOptionsMenu();
            ((MonthlyChartFragment.MonthlyChartAdapter) ((RecyclerView)findViewById(R.id.stepMonthlyChart)).getAdapter())
                    .reloadPending = true;
            if (tabLayout.getSelectedTabPosition() == 2)
                ((MonthlyChartFragment.MonthlyChartAdapter) ((RecyclerView)findViewById(R.id.stepMonthlyChart)).getAdapter()).reloadMonths();
            return true;
        } else if (id == R.id.export) {
            // When permission is missing, the export is deferred: request code 102 is matched in
            // onRequestPermissionsResult, which then runs exportStep. The item is reported as
            // handled either way.
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED) {
                exportStep();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, 102);
            }
            return true;
        }

        // Items not handled here, such as drawer or home items, go to the parent class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Exactly one permission was requested, so exactly one result is expected; a denial or any
        // other request code is ignored without a message.
        if (requestCode == 102 && grantResults.length == 1 && grantResults[0] == PermissionChecker.PERMISSION_GRANTED) {
            exportStep();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.app_bar_step);

        Toolbar toolbar = findViewById(R.id.step_toolbar);

        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null only after setSupportActionBar above has run.
        getSupportActionBar().setTitle(getTitle());

        getSupportActionBar().setHomeActionContentDescription(R.string.app_name);

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.container);

        // The fragment manager is passed so the adapter can reuse fragments restored after a
        // configuration change rather than creating duplicates.
        pagerAdapter = new StepPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(new PageChangeAdapter());
        // With four pages and a limit of four, ViewPager2 keeps every page attached, so the daily,
        // weekly and monthly chart RecyclerViews can all be found by id from any tab.
        viewPager.setOffscreenPageLimit(4);

        tabLayout = findViewById(R.id.step_tabLayout);

        // TabLayoutMediator.attach throws if the pager has no adapter, so setAdapter must come
        // first.
        new TabLayoutMediator(tabLayout, viewPager, StepTabConfigurer.INSTANCE).attach();

        viewPager.setVisibility(View.INVISIBLE);
        fab = this.findViewById(R.id.fab);

        stepRepository = new ActivityDatabase(this);
        stepDatabase = new StepDatabaseHelper(this);
        fetchOverlay = findViewById(R.id.fetchOverlay);
        fetchStatusIcon = findViewById(R.id.fetchStatusIcon);
        fetchProgressBar = findViewById(R.id.fetchProgressBar);
        fetchStatusText = findViewById(R.id.fetchStatus);

        // Runs last so the drawer is wired after the content view and toolbar exist.
        setupNavigationDrawer();
    }

    @Override
    public void onDestroy() {
        // If a fetch is still in progress, its receiver is unregistered here because
        // hideFetchProgress returns early once the activity is finishing, and a FETCH_CANCEL
        // broadcast is sent to AndroidBroadcastReceiver.
        super.onDestroy();

        if(fetchResultReceiver != null) {
            unregisterReceiver(fetchResultReceiver);
            fetchResultReceiver = null;
            Intent stepFetchIntent = new Intent(this, AndroidBroadcastReceiver.class);
            stepFetchIntent.setAction("hu.selronia.mibandage.action.FETCH_CANCEL");
            sendBroadcast(stepFetchIntent);
        }

        // Fragment and view references are dropped, and listeners are removed from the tab layout
        // and FAB.
        pagerAdapter.dailyFragment = null;
        pagerAdapter.weeklyFragment = null;
        pagerAdapter.monthlyFragment = null;
        pagerAdapter.summaryFragment = null;
        pagerAdapter = null;
        viewPager = null;
        tabLayout.clearOnTabSelectedListeners();
        tabLayout = null;
        fab.setOnClickListener(null);
        fab = null;

        // Both databases are closed here; onStart only opens new ones when these fields are null,
        // so the instances from onCreate are kept.
        if (stepRepository != null) {
            stepRepository.close();
            stepRepository = null;
        }

        if (stepDatabase != null) {
            stepDatabase.close();
            stepDatabase = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open navigation drawer and only leaves the screen when the drawer
        // is already closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reopens a database only when its field is null; in the usual lifecycle both were already
        // set by onCreate.
        if (stepRepository == null) stepRepository = new ActivityDatabase(this);
        if (stepDatabase == null) stepDatabase = new StepDatabaseHelper(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the activity entry in the navigation drawer each time the screen resumes,
        // including when it returns from another drawer destination.
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_activity);
    }

    // Reuses the fragments that ViewPager2 restored under the tags f0..f3.
    public static class StepPagerAdapter extends FragmentStateAdapter {

        /**
         * Created once in the constructor and always returned by createFragment, so the pager and
         * refreshContent refer to the same instances; onDestroy clears these fields.
         */
        public StepChartFragment dailyFragment;
        public StepChartFragment2 weeklyFragment;
        public MonthlyChartFragment monthlyFragment;
        public StepGoalFragment summaryFragment;

        public StepPagerAdapter(FragmentActivity fa, FragmentManager fm) {
            super(fa);

            new WeakReference<>(fm);
            // A restored fragment is cast to the type expected at its position; when it is
            // missing, a new instance is created.
            this.dailyFragment = (StepChartFragment) fm.findFragmentByTag("f" + 0);
            if (dailyFragment == null) {
                dailyFragment = new StepChartFragment();
            }

            this.weeklyFragment = (StepChartFragment2) fm.findFragmentByTag("f" + 1);
            if (weeklyFragment == null) weeklyFragment = new StepChartFragment2();

            this.monthlyFragment = (MonthlyChartFragment) fm.findFragmentByTag("f" + 2);
            if (monthlyFragment == null) monthlyFragment = new MonthlyChartFragment();

            this.summaryFragment = (StepGoalFragment) fm.findFragmentByTag("f" + 3);
            if (summaryFragment == null) summaryFragment = new StepGoalFragment();
        }

        @Override
        public int getItemCount() {
            // Four pages, matching tab positions 0 to 3 used by refreshContent and the menu
            // handler.
            return 4;
        }

        @Override
        public Fragment createFragment(int position) {
            // The same fragment object is returned on every call for its position; any position
            // outside 0 to 3 gets null, which the item count of 4 never requests.
            switch (position) {
                case 0:
                    return dailyFragment;
                case 1:
                    return weeklyFragment;
                case 2:
                    return monthlyFragment;
                case 3:
                    return summaryFragment;
            }
            return null;
        }

    }

    /**
     * Each guard ends the call without a fetch: a non-forced call while a fetch runs, no Bluetooth
     * adapter or Bluetooth off, the UIBroadcastReceiver check on the default preferences failing,
     * a finishing activity, or a value from StepChartFragment.readSignatureByte other than 1.
     * Passing force bypasses only the isFetching guard.
     */
    public void fetchIfNeeded(final boolean force) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if ((!force && isFetching) || adapter == null || !adapter.isEnabled()) return;

        if (!UIBroadcastReceiver.wasConnectedAfterLastDisconnect(PrefsHelper.getDefaultSharedPreferences(this))) return;

        if (isDestroyed() || isFinishing()) return;

        if (StepChartFragment.readSignatureByte(this) != 1) return;

        try {
            StepRecord lastRecord = stepRepository.getLatestActivity();
            // Fetch only when forced or when the newest record is older than 61 minutes
            if (force || lastRecord == null || lastRecord.getTimestamp() <
                    System.currentTimeMillis() - 61 * DateUtils.MINUTE_IN_MILLIS) {
                // The overlay and receiver are set up before the request is sent, so no early
                // result broadcast can arrive while nothing is listening.
                showFetchProgress();
                sendFetchBroadcast(this);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Puts the overlay in its initial indeterminate starting state; this is called for a new fetch
     * and again for each RESTART state.
     */
    public final void showFetchProgress() {
        isFetching = true;

        // Keeps the screen on while the fetch runs; hideFetchProgress clears this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The receiver is registered only once per overlay. RESTART calls this
        // method again while it is still registered.
        if (fetchResultReceiver == null) {
            fetchResultReceiver = new FetchResultReceiver(this);

            final IntentFilter fetchResultFilter = new IntentFilter();
            fetchResultFilter.addAction("hu.selronia.mibandage.action.FETCH_RESULT");

            // The filter accepts only the FETCH_RESULT action, the same action as the
            // PendingIntent built in sendFetchBroadcast.
            MiBandageUtils.registerAppReceiver(this, fetchResultReceiver, fetchResultFilter);
        }

        findViewById(R.id.fetchBackground).setVisibility(View.VISIBLE);
        fetchStatusIcon.setImageResource(R.drawable.ic_baseline_sync_24px);
        // Progress is reset to 0 and set to indeterminate until a START broadcast provides the
        // record count.
        fetchProgressBar.setIndeterminate(true);
        fetchProgressBar.setProgress(0);
        fetchOverlay.setVisibility(View.VISIBLE);
        fetchStatusText.setText(R.string.fetch_state_starting);
    }

    /**
     * Ends a fetch: it unregisters the receiver, clears isFetching and the keep-screen-on flag,
     * and hides the overlay, then refreshes the charts with the new data. The daily chart reloads
     * immediately, while the weekly and monthly adapters only get their reload flags set.
     */
    public void hideFetchProgress() {
        // On a finishing activity nothing is changed here; onDestroy then unregisters the receiver
        // and sends the cancel broadcast.
        if (isDestroyed() || isFinishing() || MiBandageApp.getSettings() == null) return;
        if(fetchResultReceiver != null) {
            unregisterReceiver(fetchResultReceiver);
            fetchResultReceiver = null;
        }

        isFetching = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        findViewById(R.id.fetchBackground).setVisibility(View.GONE);
        fetchOverlay.setVisibility(View.GONE);

        if (MiBandageApp.getSettings() == null) return;

        RecyclerView recyclerView = findViewById(R.id.stepDailyChart);

        // Each RecyclerView is null-checked because its page may not be in the view tree when this
        // runs.
        if (recyclerView != null) {
            ((StepChartFragment.StepChartAdapter) recyclerView.getAdapter()).initialLoad = true;
            ((StepChartFragment.StepChartAdapter) recyclerView.getAdapter()).reloadData();
        }

        recyclerView = findViewById(R.id.stepWeeklyChart);

        if (recyclerView != null)
            ((StepChartFragment2.StepChartAdapter) recyclerView.getAdapter()).shouldLoad = true;

        recyclerView = findViewById(R.id.stepMonthlyChart);

        if (recyclerView != null)
            ((MonthlyChartFragment.MonthlyChartAdapter) recyclerView.getAdapter())
                    .reloadPending = true;
    }

    // Mirrors the fetch progress broadcasts in the activity's overlay.
    public static class FetchResultReceiver extends BroadcastReceiver {

        /**
         * The activity is held weakly so the registered receiver does not keep it alive; when the
         * reference has been cleared, broadcasts are ignored.
         */
        public final WeakReference<StepActivity> activityRef;
        /**
         * Set when saving starts, then reused in every SAVE progress message so the saved-time
         * text stays the same throughout the save phase.
         */
        public String lastSaveTimeText;

        public FetchResultReceiver(StepActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            StepActivity activity = activityRef.get();

            // Without the progress bar, which means onCreate has not run, there is nothing to
            // update.
            if (activity == null || activity.fetchProgressBar == null) return;

            switch (intent.getAction()) {
                case "hu.selronia.mibandage.action.FETCH_RESULT":
                    FetchServiceHelper.FetchState state = (FetchServiceHelper.FetchState)
                            intent.getSerializableExtra("hu.selronia.mibandage.extra.FETCH_RESULT_STATE");
                    // The meaning of data depends on the state: a total count for START and
                    // SAVE_START, and the current position for DATA and SAVE; it defaults to 0.
                    int data = intent.getIntExtra("hu.selronia.mibandage.extra.FETCH_RESULT_DATA", 0);
                    // A broadcast without a state extra is ignored.
                    if (state != null) {
                        switch (state) {
                            case END:
                                if (activity.fetchProgressBar != null)
                                    activity.hideFetchProgress();
                                break;
                            case START:
                                if (activity.fetchProgressBar != null) {
                                    activity.fetchProgressBar.setIndeterminate(false);
                                    activity.fetchProgressBar.setProgress(0);
                                    // Worked case: START with data 200 sets max to 200 and shows
                                    // 0%; if data is 0, the 0 * 100.0 / 0 division gives NaN, and
                                    // the int cast turns it into 0.
                                    activity.fetchProgressBar.setMax(data);
                                    activity.fetchStatusIcon.setImageResource(R.drawable
                                            .ic_file_download_black_24dp);
                                    activity.fetchStatusText.setText(activity.getString(R.string
                                            .fetch_state_download_progress, (int) (activity
                                            .fetchProgressBar.getProgress() * 100.0 / activity
                                            .fetchProgressBar.getMax())));
                                }
                                break;
                            case DATA:
                                if (activity.fetchProgressBar != null) {
                                    // Incrementing by the difference from the current value is the
                                    // same as setting the progress to data; with max 200, data 50
                                    // gives 50 * 100.0 / 200, shown as 25%.
                                    activity.fetchProgressBar.incrementProgressBy(data - activity.fetchProgressBar.getProgress());
                                    // The existing editable text is replaced in place instead of
                                    // calling setText for each DATA update.
                                    Editable editableText = activity.fetchStatusText.getEditableText();
                                    editableText.replace(0, editableText.length(),
                                            activity.getString(R.string.fetch_state_download_progress, (int) (activity.fetchProgressBar.getProgress() * 100.0 / activity.fetchProgressBar.getMax())));
                                }
                                break;
                            case SAVE_START:
                                if (activity.fetchProgressBar != null) {
                                    final long dbSaveTime = intent.getLongExtra("hu.selronia.mibandage.extra.FETCH_RESULT_SAVE_TIME", 0L);
                                    // A save time from today shows only the time; any other day,
                                    // including the default 0 when the extra is missing, shows
                                    // weekday and date without the year.
                                    if (DateUtils.isToday(dbSaveTime)) {
                                        lastSaveTimeText = DateUtils.formatDateTime(activity, dbSaveTime,
                                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
                                    } else {
                                        lastSaveTimeText = DateUtils.formatDateTime(activity, dbSaveTime,
                                                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR
                                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                    // The bar is reused for the save phase: progress goes back to
                                    // 0 and max becomes the number of items to save, with a
                                    // different icon.
                                    activity.fetchProgressBar.setProgress(0);
                                    activity.fetchProgressBar.setMax(data);
                                    activity.fetchStatusIcon.setImageResource(R.drawable.ic_download_done_black_24dp);
                                    Editable editableText = activity.fetchStatusText.getEditableText();
                                    editableText.replace(0, editableText.length(),
                                            activity.getString(R.string
                                                    .fetch_state_saving_progress, (int) (
                                                    activity.fetchProgressBar.getProgress() * 100.0 /
                                                    activity.fetchProgressBar.getMax()),
                                                    lastSaveTimeText));
                                }
                                break;
                            case SAVE:
                                if (activity.fetchProgressBar != null) {
                                    // Unlike DATA, the position is set directly.
                                    activity.fetchProgressBar.setProgress(data);
                                    Editable editableText = activity.fetchStatusText.getEditableText();
                                    editableText.replace(0, editableText.length(),
                                            activity.getString(R.string
                                                    .fetch_state_saving_progress, (int) (
                                                    activity.fetchProgressBar.getProgress() * 100.0 /
                                                    activity.fetchProgressBar.getMax()),
                                                    lastSaveTimeText));
                                }
                                break;
                            case RESTART:
                                // showFetchProgress keeps the already registered receiver and only
                                // resets the overlay to its starting state.
                                if (activity.fetchProgressBar != null)
                                    activity.showFetchProgress();
                                break;
                        }
                    }
                    break;
                default:
                    // Any other action closes the overlay and reports an IllegalArgumentException;
                    // it is written to the log only while the band session is connected.
                    activity.hideFetchProgress();
                    if (MiBandSessionState.isConnected()) {
                        Log.e("MiBandage", new StringBuilder("INVALID ARGUMENT: ")
                            .append(intent.getAction())
                            .toString());
                    }
                    MiBandageApp.logError(
                            new StringBuilder("StepActivity.fetchType() ")
                                    .append(FetchServiceHelper.FetchType.ACTIVITY)
                                    .toString(),
                            new IllegalArgumentException(new StringBuilder("INVALID ARGUMENT: ")
                                    .append(intent.getAction())
                                    .toString()));
                    break;
            }
        }

    }

    /**
     * Static so other code can start an activity fetch without this screen. The FETCH request goes
     * explicitly to AndroidBroadcastReceiver with type ACTIVITY and carries a PendingIntent that
     * broadcasts FETCH_RESULT to this package only.
     */
    public static void sendFetchBroadcast(Context context) {
        Intent fetch = new Intent(context, AndroidBroadcastReceiver.class);
        fetch.setAction("hu.selronia.mibandage.action.FETCH");
        fetch.putExtra("hu.selronia.mibandage.extra.FETCH_TYPE", FetchServiceHelper.FetchType.ACTIVITY);
        Intent resultIntent = new Intent("hu.selronia.mibandage.action.FETCH_RESULT");
        resultIntent.setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // replaces its extras instead of creating a new one each time.
        fetch.putExtra("hu.selronia.mibandage.extra.FETCH_CALL_PENDING_INTENT", PendingIntent.getBroadcast(context, 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Sent through the application context, so the request does not depend on the calling
        // context staying alive.
        context.getApplicationContext().sendBroadcast(fetch);
    }

    static {
        // Constant assigned once when the class is loaded.
        DEFAULT_INDEX = 0;
    }

}
