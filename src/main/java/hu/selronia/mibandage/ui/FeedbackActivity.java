/*
 * Feedback screen that hosts a FeedbackFragment in a navigation-drawer layout and offers an
 * options-menu toggle for debug logging. Turning logging on needs WRITE_EXTERNAL_STORAGE, stores
 * the setting, broadcasts an update to AndroidBroadcastReceiver, clears logcat and starts a
 * streaming logcat process held in the static logProcess. Turning it off stops that process, dumps
 * a filtered logcat to a timestamped file on external storage and reports the path in a snackbar.
 * The fragment's cards are shown from refreshContent once content is ready and hidden again in
 * onStop.
 */
package hu.selronia.mibandage.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.FeedbackFragment;
import unnamed.LayoutUtils;
import unnamed.MainActivity2;
import unnamed.MiBandSessionState;

public final class FeedbackActivity extends MainActivity2 {

    /**
     * Static so the running logcat process outlives this activity instance; it is destroyed before
     * a new one starts and when logging is turned off.
     */
    private static Process logProcess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getTitle());
        ActionBar actionBar = getSupportActionBar();
        actionBar.setSubtitle(2131820742);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(R.id.main_frame) == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            FeedbackFragment feedbackFragment = new FeedbackFragment();
            transaction.replace(R.id.main_frame, feedbackFragment, "FeedbackFragment");
            transaction.commit();
        }
        findViewById(R.id.main_frame).setVisibility(View.INVISIBLE);
        setupNavigationDrawer();
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FeedbackFragment feedbackFragment = (FeedbackFragment) fragmentManager.findFragmentById(R.id.main_frame);
        // Cards are shown only when the base class reports content ready and the fragment is
        // already attached to main_frame.
        if (isContentReady() && feedbackFragment != null) {
            feedbackFragment.showCards();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawerLayout);
        // Back first closes an open drawer instead of leaving the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        NavigationView navigationView = findViewById(R.id.navigationView);
        // Marks this screen's drawer entry as checked each time the activity returns to the
        // foreground.
        navigationView.setCheckedItem(2131296695);
    }

    @Override
    public void onStop() {
        super.onStop();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FeedbackFragment feedbackFragment = (FeedbackFragment) fragmentManager.findFragmentById(R.id.main_frame);
        // Both cards are hidden on stop; each field is null-checked because the fragment's views
        // may not exist yet.
        if (feedbackFragment != null) {
            FrameLayout featureCard = feedbackFragment.featureRequestCard;
            if (featureCard != null) {
                featureCard.setVisibility(View.GONE);
            }
            FrameLayout translationCard = feedbackFragment.translationCard;
            if (translationCard != null) {
                translationCard.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean isSyncActionShown() {
        return false;
    }

    @Override
    public boolean isBandConnectionRequired() {
        return false;
    }

    @Override
    public boolean isBannerShown() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.feedback, menu);
        MenuItem action_toggleLog = menu.findItem(R.id.action_toggleLog);
        // The checked state is read from MiBandSessionState.isConnected() whenever the menu is
        // rebuilt, as invalidateOptionsMenu below does after each toggle.
        action_toggleLog.setChecked(MiBandSessionState.isConnected());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_toggleLog) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Without the permission, only the request with code 102 is made and this tap
                // leaves logging unchanged.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                return true;
            }
            // isChecked still holds the state from before the tap, so !isChecked is the new state.
            setLog(!item.isChecked());
            // Turning logging on clears the log; turning it off exports it
            if (!item.isChecked()) {
                try {
                    // Clearing first means the later dump holds only output since logging was
                    // turned on, as far as the buffer keeps it.
                    Runtime.getRuntime().exec("logcat -c");
                    if (logProcess != null) {
                        logProcess.destroy();
                    }
                    logProcess = Runtime.getRuntime().exec("logcat -f stdout");
                } catch (IOException e) {
                    MiBandageApp.logError("FeedbackActivity.setLog()", e);
                }
            } else {
                if (logProcess != null) {
                    logProcess.destroy();
                    logProcess = null;
                }
                exportLog();
            }
            invalidateOptionsMenu();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Stores pref_log, sets deviceState.connected to the same value and sends an explicit
     * ACTION_UPDATE_LOG broadcast to AndroidBroadcastReceiver.
     */
    private void setLog(boolean enabled) {
        MiBandageApp.getSettings().setBoolean("pref_log", enabled);
        MiBandageApp.instance.deviceState.connected = enabled;
        Intent intent = new Intent(this, AndroidBroadcastReceiver.class);
        intent.setAction("hu.selronia.mibandage.action.ACTION_UPDATE_LOG");
        sendBroadcast(intent);
    }

    private void exportLog() {
        // Does nothing, and shows no message, unless external storage is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String folderPath = LayoutUtils.concat(LayoutUtils.newBuilder("MiBandage"), File.separator, "Log");
            File targetPathFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), folderPath);

            if (!targetPathFile.exists()) {
                targetPathFile.mkdirs();
            }
            // Uses the locale's best pattern for year, month, day, hour and minute, then drops
            // commas, turns spaces and dots into underscores and slashes, backslashes and colons
            // into hyphens (so a time part 09:05 becomes 09-05), and a last pass merges each pair
            // of underscores into one.
            String filenamePrefix = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyy MM dd HH mm")).format(System.currentTimeMillis()).replace(",", "").replace(" ", "_").replace("/", "-").replace("\\", "-").replace(":", "-").replace(".", "_").replace("__", "_") + ".log";
            File exportLogFile = new File(targetPathFile, filenamePrefix);
            try {
                // -d dumps the current buffer and exits, so the copy loop ends at end of stream;
                // the filter keeps errors from every tag, all BluetoothManager output and
                // MiBandage output at info or above.
                Process logCat = Runtime.getRuntime().exec("logcat -d  *:E BluetoothManager:V MiBandage:I");
                try (InputStream is = logCat.getInputStream();
                     FileOutputStream fos = new FileOutputStream(exportLogFile)) {
                    // Copies in 32 KB chunks and writes only the bytes read each time.
                    byte[] buffer = new byte[32768];
                    int length;
                    while ((length = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, length);
                    }
                } finally {
                    // The process is destroyed even when reading or writing fails;
                    // try-with-resources has closed both streams before this runs.
                    logCat.destroy();
                }
                // Shows the relative folder and file name, and is reached only after the copy
                // succeeded.
                Snackbar.make(findViewById(2131296583), folderPath + File.separator + filenamePrefix, Snackbar.LENGTH_LONG).show();

                Bundle bundle = new Bundle();
                bundle.putString("content_type", "feedback.export");
                // Passes a select_content event tagged feedback.export to MiBandageApp.logEvent.
                MiBandageApp.logEvent("select_content", bundle);
            } catch (IOException e) {
                // Any IOException, from starting logcat, opening the file or copying, is logged
                // here and no snackbar is shown.
                MiBandageApp.logError("FeedbackActivity.exportLog()", e);
            }
        }
    }

}
