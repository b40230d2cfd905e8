/*
 * Shows the sleep history in a two-tab pager, starts a band data fetch by broadcast, and follows
 * its progress on an overlay until it ends. refreshContent calls maybeStartFetch, which calls
 * showFetchProgress and then requestFetch. showFetchProgress registers a FetchResultReceiver, and
 * requestFetch sends the request along with a PendingIntent that broadcasts FETCH_RESULT back. The
 * receiver steps through the fetch states and, at END, calls resetFetchState, which unregisters
 * the receiver and reloads both pages. The fetching flag, fetchReceiver and the adapter's cached
 * fragments are shared across these calls. Export runs from the menu through a storage permission
 * check with request code 102 and writes every stored activity row to a CSV file.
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
import android.os.Environment;
import android.text.Editable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.MiBandIntentService;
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
import java.util.Objects;

import unnamed.ListFragment;
import unnamed.FetchServiceHelper;
import unnamed.ActivityDatabase;
import androidx.fragment.app.FragmentActivity;
import unnamed.InfoDialogFragment;
import unnamed.MainActivity2;
import com.google.android.material.tabs.TabLayoutMediator;
import unnamed.MiBandSessionState;
import unnamed.MiBandageUtils;
import unnamed.PageChangeAdapter;
import androidx.core.content.PermissionChecker;
import androidx.core.app.ActivityCompat;
import unnamed.PrefsHelper;
import unnamed.SleepDay;
import unnamed.SleepHistoryFragment;
import unnamed.SleepTabConfigurator;
import unnamed.StepChartFragment;
import unnamed.StepRecord;

public final class SleepActivity extends MainActivity2 {
    public final static int initialIndex = 0;
    public SleepPagerAdapter pagerAdapter;
    public ActivityDatabase sleepDatabase;
    public ContentLoadingProgressBar progressBar;
    public MaterialTextView statusText;
    /**
     * Non-null only while a fetch overlay is registered; onDestroy takes a non-null value to mean
     * a fetch is still running and cancels it.
     */
    public FetchResultReceiver fetchReceiver;
    public TabLayout tabLayout;
    public ViewPager2 viewPager;
    /**
     * Set by showFetchProgress and cleared by resetFetchState; maybeStartFetch refuses to start a
     * second fetch while it is true unless countSaved is passed.
     */
    public boolean fetching = false;
    public ViewGroup sleepOverlay;
    public AppCompatImageView fetchIcon;

    /**
     * Start a fetch process
     *
     * @param context Context for PendingIntent and Intent
     */
    public static void requestFetch(final @NonNull Context context) {
        // The request goes to AndroidBroadcastReceiver with fetch type ACTIVITY. The attached
        // PendingIntent broadcasts FETCH_RESULT limited to this package, which is the action
        // FetchResultReceiver listens for. With request code 0 and FLAG_UPDATE_CURRENT, repeated
        // calls reuse the same PendingIntent and refresh its extras.
        final Intent intent = new Intent(context, AndroidBroadcastReceiver.class)
                // Call for action
                .setAction("hu.selronia.mibandage.action.FETCH")
                // Fetch activity data
                .putExtra("hu.selronia.mibandage.extra.FETCH_TYPE", FetchServiceHelper.FetchType.ACTIVITY)
                // Set-up callback action
                .putExtra("hu.selronia.mibandage.extra.FETCH_CALL_PENDING_INTENT", PendingIntent.getBroadcast(context, 0,
                        new Intent("hu.selronia.mibandage.action.FETCH_RESULT").setPackage(context.getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT));
        context.getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep);

        setSupportActionBar(findViewById(R.id.toolbar));

        //noinspection ConstantConditions
        getSupportActionBar().setTitle(getTitle());
        getSupportActionBar().setSubtitle(R.string.title_activity_sleep);

        viewPager = findViewById(R.id.view_pager);
        // The adapter looks up fragments the fragment manager already restored, so after
        // recreation its fields point at the live pages instead of detached copies.
        pagerAdapter = new SleepPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(new PageChangeAdapter());
        // With only two pages, a limit of 2 keeps both fragments alive, so the list page's
        // RecyclerView can be found by id in resetFetchState.
        viewPager.setOffscreenPageLimit(2);

        tabLayout = findViewById(R.id.tabs);
        // set up views with view pager
        new TabLayoutMediator(tabLayout, viewPager,
                SleepTabConfigurator.INSTANCE).attach();
        viewPager.setVisibility(View.INVISIBLE);

        final Intent serviceIntent = new Intent(this, MiBandIntentService.class)
                .setAction("hu.selronia.mibandage.action.PULSE_SLEEP_ASSISTANT");
        // Starts MiBandIntentService with the PULSE_SLEEP_ASSISTANT action each time the activity
        // is created.
        MiBandIntentService.startServiceOrForeground(getApplicationContext(), serviceIntent, false);
        sleepDatabase = new ActivityDatabase(this);

        sleepOverlay = findViewById(R.id.sleep_overlay);
        fetchIcon = findViewById(R.id.fetchIcon);
        progressBar = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.statusText);

        setupNavigationDrawer();
    }

    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // close the open navigation drawer before leaving the activity
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean showsAppBar() {
        return false;
    }

    @Override
    public boolean canRefresh() {
        return true;
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        if (isDestroyed()) return;
        // A fetch is tried only when a band MAC address is stored, the band is connected, the
        // status fragment exists and the first tab is selected. Passing false still lets
        // maybeStartFetch skip when a fetch is running or the stored data is recent.
        if (prefs != null
                && prefs.getString("pref_mi_band_mac_address", null) != null) {
            if (isBandConnected()) {
                if (pagerAdapter != null &&
                        pagerAdapter.statusFragment != null) {
                    if(((TabLayout) findViewById(R.id.tabs)).getSelectedTabPosition() == 0)
                        maybeStartFetch(false);
                }
            }
        }
    }

    @Override
    public void onPremiumStateChanged(final boolean definitive) {
        super.onPremiumStateChanged(definitive);
    }

    public final void exportSleep() {
        // Export needs mounted external storage; otherwise it returns without any message.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }
        final String subdirName = "MiBandage" + File.separator + "Sleep";
        final File saveDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), subdirName);
        if (!saveDir.exists()) saveDir.mkdirs();
        // The name comes from the locale's best pattern for year, month, day, hour and minute,
        // then is cleaned up. Commas are removed, spaces become underscores, slashes, backslashes
        // and colons become hyphens, and dots become underscores. A single pass turns double
        // underscores into one, so ", " becomes "_" but three underscores in a row still leave
        // two.
        final String fileNameWithExtension = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyy MM dd HH mm")).format(System.currentTimeMillis())
                .replace(",", "").replace(" ", "_").replace("/", "-").replace("\\", "-").replace(":", "-").replace(".", "_").replace("__", "_")
                + ".csv";

        final File file = new File(saveDir, fileNameWithExtension);
        // A separate database instance is opened just to read all rows and is closed at once,
        // apart from the sleepDatabase field.
        final ActivityDatabase db = new ActivityDatabase(this);
        final ArrayList<StepRecord> allData = db.getAllActivities();
        db.close();
        final java.text.DateFormat format = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyy MM dd HH mm ss"));
        try {
            final Date date = new Date();
            final StringBuilder stringToSave = new StringBuilder();
            // Distance and calorie per step of each day, read once per day (the rows hold steps only).
            final java.util.HashMap<Integer, float[]> perStep = new java.util.HashMap<>();
            for (StepRecord resultData : allData) {
                date.setTime(resultData.getTimestamp());
                // Packs the day as year*10000 + month*100 + day; month 12 and day 31 give 1231,
                // below 10000, so days never collide across years.
                final int dayKey = resultData.getYear() * 10000 + resultData.getMonth() * 100 + resultData.getDay();
                if (!perStep.containsKey(dayKey)) {
                    // Totals are computed once per distinct day and cached; index 0 and index 1
                    // are each multiplied by the row's steps to fill the third and fourth CSV
                    // columns.
                    perStep.put(dayKey, SleepDay.computeDailyTotals(this, resultData.getYear(), resultData.getMonth(), resultData.getDay()));
                }
                // Each row is timestamp, steps, steps times index 0, steps times index 1, and
                // heart rate, with no header line. Commas are stripped from the timestamp so it
                // stays one column, and slashes become hyphens.
                stringToSave.append(format.format(date).replace(",", "").replace("/", "-").replace("\\", "-")).append(",").append(resultData.getSteps())
                        .append(",").append(resultData.getSteps() * perStep.get(dayKey)[0]).append(",").append(resultData.getSteps() * perStep.get(dayKey)[1]).append(",")
                        .append(resultData.getHeartRate()).append("\n");
            }
            // append is false, so a file of the same name is overwritten rather than extended.
            try (final FileWriter writer = new FileWriter(file, false)) {
                writer.write(stringToSave.toString());
                writer.flush();
            }
            // Shows the saved file's path relative to external storage.
            Snackbar.make(findViewById(2131296583), subdirName + File.separator + fileNameWithExtension, Snackbar.LENGTH_LONG)
                    .show();
            // Records an analytics event that carries the exported row count.
            final Bundle b = new Bundle();
            b.putString("item_id", "size: " + allData.size()); //$NON-NLS-1$
            b.putString("content_type", "step.export"); //$NON-NLS-1$
            MiBandageApp.logEvent("select_content", b);
        } catch (IOException e) {
            // Write failures are only logged; no snackbar is shown.
            MiBandageApp.logError("StepActivity.exportStep()", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 102 is the request code used for the export permission in onOptionsItemSelected; export
        // resumes only when that single permission was granted.
        if (requestCode == 102 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            exportSleep();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((NavigationView) findViewById(R.id.nav_view)).setCheckedItem(R.id.nav_activity);
    }

    @Override
    public void onStart() {
        // Reopens the database if it was cleared, before the superclass start logic runs.
        if (sleepDatabase == null) {
            sleepDatabase = new ActivityDatabase(this);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A registered receiver means a fetch was still in progress, so it is unregistered and a
        // FETCH_CANCEL broadcast is sent to AndroidBroadcastReceiver.
        if (fetchReceiver != null) {
            unregisterReceiver(fetchReceiver);
            fetchReceiver = null;
            final Intent intent = new Intent(this, AndroidBroadcastReceiver.class);
            intent.setAction("hu.selronia.mibandage.action.FETCH_CANCEL");
            sendBroadcast(intent);
        }
        // Throws NullPointerException if the adapter was never set; the fragment, pager and tab
        // references are then dropped.
        Objects.requireNonNull(pagerAdapter);
        pagerAdapter.statusFragment = null;
        pagerAdapter.listFragment = null;
        pagerAdapter = null;
        viewPager = null;
        tabLayout.clearOnTabSelectedListeners();
        tabLayout = null;
        // Closes the activity's own database instance and clears the field, so onStart would open
        // a fresh one.
        if (sleepDatabase != null) {
            sleepDatabase.close();
            sleepDatabase = null;
        }
    }

    @Override
    public boolean canShowMenu() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_info) {
            InfoDialogFragment.newInstance(R.string.info_message_sleep)
                    .show(getSupportFragmentManager(), InfoDialogFragment.class.getSimpleName());
            return true;
        } else if (id == R.id.action_sleep_export) {
            // check permission
            final int permissionCheck = PermissionChecker.checkSelfPermission(SleepActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            } else {
                exportSleep();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates both page fragments up front and hands out the same instances from createFragment.
     * Tags "f0" and "f1" follow FragmentStateAdapter's "f" + item id naming, where the default id
     * equals the position.
     */
    public static class SleepPagerAdapter extends FragmentStateAdapter {
        public SleepHistoryFragment statusFragment;
        public ListFragment listFragment;

        public SleepPagerAdapter(FragmentActivity fa, FragmentManager fmanager) {
            super(fa);
            final WeakReference<FragmentManager> mFragmentManagerReference =
                    new WeakReference<>(fmanager);
            // The weak reference is dereferenced at once, so the manager is held strongly for the
            // rest of the constructor.
            FragmentManager mFragmentManager = mFragmentManagerReference.get();
            statusFragment = (SleepHistoryFragment) mFragmentManager.findFragmentByTag("f0");
            if (statusFragment == null)
                statusFragment = new SleepHistoryFragment();
            listFragment = (ListFragment) mFragmentManager.findFragmentByTag("f1");
            if (listFragment == null) listFragment = new ListFragment();
        }

        @Override
        public int getItemCount() {
            return 2;
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return statusFragment;
                case 1:
                    return listFragment;
            }
            return null;
        }

    }

    public void resetFetchState() {
        // Does nothing when the activity is going away or no settings are available.
        if (isDestroyed() || isFinishing() || MiBandageApp.getSettings() == null) return;
        if (fetchReceiver != null) {
            unregisterReceiver(fetchReceiver);
            fetchReceiver = null;
        }
        // Undoes the keep-screen-on flag and the overlay that showFetchProgress set.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fetching = false;
        findViewById(R.id.fetchWrapper).setVisibility(View.GONE);
        sleepOverlay.setVisibility(View.GONE);
        // Reloads the status page and, if the list page's RecyclerView is present, refreshes its
        // chart type and ranges.
        if (MiBandageApp.getSettings() != null) {
            ((SleepHistoryFragment) pagerAdapter.createFragment(0)).reloadData(true);
            final RecyclerView rv = findViewById(R.id.list);
            if (rv != null) {
                ((ListFragment.SleepChartAdapter) rv.getAdapter()).refreshChartType();
                ((ListFragment.SleepChartAdapter) rv.getAdapter()).reloadRanges();
            }
        }
    }

    public void maybeStartFetch(final boolean countSaved) {
        final BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // All conditions must hold: countSaved forces a fetch even while one runs, Bluetooth must
        // be on, the band must have connected since its last disconnect, the activity must be
        // alive and readSignatureByte must return 1.
        if ((countSaved || !fetching)
                && mBtAdapter != null
                && mBtAdapter.isEnabled()
                && UIBroadcastReceiver.wasConnectedAfterLastDisconnect(PrefsHelper.getDefaultSharedPreferences(this))
                && !isDestroyed() && !isFinishing()
                && StepChartFragment.readSignatureByte(this) == 1) {
            try {
                final StepRecord latestStepRecord = sleepDatabase.getLatestActivity();
                // Fetches when forced, when there is no data, or when the newest record is more
                // than 3660000 ms (61 minutes) old; a record 60 minutes old gives 3600000, which
                // is not older, so only the chart reloads.
                if (countSaved || latestStepRecord == null || latestStepRecord.getTimestamp() < System.currentTimeMillis() - 3660000L) {
                    fetching = true;
                    showFetchProgress();
                    requestFetch(this);
                    // Skips the reload below, since resetFetchState reloads the status page when
                    // END arrives.
                    return;
                }
            } catch (Exception e) {
                // ignored, the chart is reloaded below
            }
        }
        ((SleepHistoryFragment) pagerAdapter.createFragment(0)).reloadData(true);
    }

    public final void showFetchProgress() {
        // Keeps the screen on for the whole fetch and registers the receiver only once, so a
        // RESTART call does not register it twice. The overlay starts in an indeterminate saving
        // state until START arrives.
        fetching = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (fetchReceiver == null) {
            fetchReceiver = new FetchResultReceiver(this);
            IntentFilter filterUserPresent = new IntentFilter();
            filterUserPresent.addAction("hu.selronia.mibandage.action.FETCH_RESULT");
            MiBandageUtils.registerAppReceiver(this, fetchReceiver, filterUserPresent);
        }
        findViewById(R.id.fetchWrapper).setVisibility(View.VISIBLE);
        fetchIcon.setImageResource(R.drawable.vd_pen);
        progressBar.setIndeterminate(true);
        progressBar.setProgress(0);
        sleepOverlay.setVisibility(View.VISIBLE);
        statusText.setText(R.string.progress_saving);
    }

    /**
     * A {@link BroadcastReceiver} that receives the fetch result broadcasts
     * and updates the progress overlay of the activity.
     */
    public static class FetchResultReceiver extends BroadcastReceiver {
        /**
         * Set at SAVE_START and reused by each SAVE update in the done message.
         */
        @Nullable
        public String lastSaveTime;
        /**
         * A weak reference, so a pending receiver does not keep a finished activity in memory.
         */
        public final WeakReference<SleepActivity> activityRef;

        /**
         * Creates a receiver bound to the given activity.
         *
         * @param activity The {@link SleepActivity} that created the receiver.
         */
        public FetchResultReceiver(final @NonNull SleepActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            final SleepActivity activity = activityRef.get();
            // Broadcasts that arrive after the activity was collected or its views were cleared
            // are dropped.
            if (activity == null || activity.progressBar == null) return;
            switch (intent.getAction()) {
                case "hu.selronia.mibandage.action.FETCH_RESULT":
                    // Data extraction
                    final FetchServiceHelper.FetchState state =
                            (FetchServiceHelper.FetchState)
                                    intent.getSerializableExtra(
                                            "hu.selronia.mibandage.extra.FETCH_RESULT_STATE");
                    // The meaning depends on the state: the total count at START and SAVE_START,
                    // the current count at DATA and SAVE.
                    int progress = intent.getIntExtra("hu.selronia.mibandage.extra.FETCH_RESULT_DATA", 0);
                    // A missing state extra leaves the overlay unchanged.
                    if (state != null) {
                        switch (state) {
                            case RESTART:
                                if (activity.progressBar != null) { // Show overlay
                                    activity.showFetchProgress();
                                }
                                break;
                            case START:
                                if (activity.progressBar != null) {
                                    activity.progressBar.setIndeterminate(false);
                                    activity.progressBar.setProgress(0);
                                    activity.progressBar.setMax(progress);
                                    activity.fetchIcon.setImageResource(R.drawable.vd_data);
                                    // The percentage is progress*100/max, so it is 0 right after
                                    // START; if max is 0, 0*100d/0 is NaN, and the int cast gives
                                    // 0.
                                    activity.statusText.setText(activity.getString(R.string.progress_downloading, (int) (activity.progressBar.getProgress() * 100d / activity.progressBar.getMax())));
                                }
                                break;
                            case DATA:
                                if (activity.progressBar != null) {
                                    // Adding the difference sets the bar to the received value;
                                    // with current 40 and progress 55 the step is 15, and with a
                                    // max of 200 the text shows 27, since 27.5 is truncated.
                                    activity.progressBar.incrementProgressBy(progress - activity.progressBar.getProgress());
                                    Editable editable = activity.statusText.getEditableText();
                                    editable.replace(0, editable.length(), activity.getString(R.string.progress_downloading, (int) (activity.progressBar.getProgress() * 100d / activity.progressBar.getMax())));
                                }
                                break;
                            case SAVE_START:
                                if (activity.progressBar != null) {
                                    final long lastDataPiece = intent.getLongExtra("hu.selronia.mibandage.extra.FETCH_RESULT_SAVE_TIME", 0);
                                    // Today's save time shows only the clock time; older ones show
                                    // an abbreviated weekday and date without the year.
                                    if (DateUtils.isToday(lastDataPiece)) {
                                        lastSaveTime = DateUtils.formatDateTime(activity, lastDataPiece,
                                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
                                    } else {
                                        lastSaveTime = DateUtils.formatDateTime(activity, lastDataPiece,
                                                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR
                                                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                    // Resets the bar for the saving phase, using the new total as
                                    // its max.
                                    activity.progressBar.setProgress(0);
                                    activity.progressBar.setMax(progress);
                                    activity.fetchIcon.setImageResource(R.drawable.vd_cloud_download);
                                    Editable editable = activity.statusText.getEditableText();
                                    editable.replace(0, editable.length(), activity.getString(R.string.progress_done, (int) (activity.progressBar.getProgress() * 100d / activity.progressBar.getMax()), lastSaveTime));
                                }
                                break;
                            case SAVE:
                                if (activity.progressBar != null) {
                                    activity.progressBar.setProgress(progress);
                                    Editable editable = activity.statusText.getEditableText();
                                    editable.replace(0, editable.length(), activity.getString(R.string.progress_done, (int) (activity.progressBar.getProgress() * 100d / activity.progressBar.getMax()), lastSaveTime));
                                }
                                break;
                            case END:
                                if (activity.progressBar != null) {
                                    // The fetch is over, so the receiver, keep-screen-on flag and
                                    // overlay are cleared and the pages reload.
                                    activity.resetFetchState();
                                }
                                break;
                        }
                    }
                    break;
                default:
                    // Any action other than FETCH_RESULT also ends the fetch state. It is always
                    // reported through logError, but written to Log only while a band session is
                    // connected.
                    activity.resetFetchState();
                    // Invalid arguments
                    if (MiBandSessionState.isConnected()) {
                        Log.e("MiBandage",
                                "INVALID ARGUMENT: " + intent.getAction());
                    }
                    MiBandageApp.logError("StepActivity.fetchType() " + FetchServiceHelper.FetchType.ACTIVITY, new IllegalArgumentException("INVALID ARGUMENT: " +
                            intent.getAction()));
                    break;
            }
        }
    }
}
