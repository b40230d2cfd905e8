/*
 * Lists every action in TouchRecognizer.ACTIONS as a row and lets the user record, clear or (for
 * the app launcher) pick the app for each. Recording is a timed session with shared state:
 * startRecording sets recordingKey, stops recognition and registers touchReceiver, which fills
 * touchTimes. After the recognition time, recordingEnd calls finishRecording, which stores the
 * timestamps as the pattern, unregisters the receiver and turns touch on again. onPause ends a
 * running session early. refreshRows redraws every row from the stored settings after each change.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.AppChooserActivity;
import hu.selronia.mibandage.ui.TouchActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * Second tab of TouchActivity: one row per phone action with the touch pattern that runs it.
 * A row records a new pattern from the band's touches over the recognition time, or clears it;
 * the app launcher row also picks its app in the app chooser.
 */
public final class TouchActionFragment extends BaseFragment {

    /** Request code of the app chooser for the app launcher's package. */
    public static final int REQUEST_APP = 9;

    /**
     * One row per action, tagged with its pattern key; null before onActivityCreated, which is why
     * refreshRows returns early while it is unset.
     */
    public LinearLayout list;
    /** Pattern key of the row being recorded, null while none is. */
    public String recordingKey;
    /**
     * Touch timestamps gathered during one recording, emptied at its start and at its end.
     */
    public final ArrayList<Long> touchTimes = new ArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only while a recording runs; finishRecording unregisters it and sets it back to null.
     */
    public BroadcastReceiver touchReceiver;

    /**
     * Kept as a field so onPause can remove this exact runnable from the handler before ending the
     * recording itself.
     */
    public final Runnable recordingEnd = new Runnable() {
        @Override
        public void run() {
            finishRecording();
        }
    };

    /**
     * Without premium, only as many patterns stay as the free limit allows (TouchActivity's
     * isBelowLimit): the first set ones in the order of the actions; the others are removed.
     */
    public static void applySettings(MiBandPreferences settings, SharedPreferences preferences) {
        if (LicenseState.unlocked) {
            return;
        }
        // Walks ACTIONS in order and keeps only the first set pattern (kept < 1). With CALL_END
        // and WEATHER both set, CALL_END comes earlier and stays, and WEATHER's key is removed.
        final Map<String, String> patterns = settings.getTouchPatternValues();
        int kept = 0;
        for (String[] action : TouchRecognizer.ACTIONS) {
            if (patterns.get(action[0]) != null) {
                if (kept < 1) {
                    kept++;
                } else {
                    settings.removeKey(action[0]);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_touch_action, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        list = getView().findViewById(R.id.touch_action_list);
        final String[] labels = getResources().getStringArray(R.array.touch_action_labels);
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // labels[i] must line up with ACTIONS[i], so the string array has to follow the same order
        // and have at least as many entries.
        for (int i = 0; i < TouchRecognizer.ACTIONS.length; i++) {
            final String key = TouchRecognizer.ACTIONS[i][0];
            final View row = inflater.inflate(R.layout.list_item_touch_action, list, false);
            // The key is stored as the tag so refreshRows can find each row's pattern without
            // depending on row indexes.
            row.setTag(key);
            ((TextView) row.findViewById(R.id.touch_action_label)).setText(labels[i]);
            row.findViewById(R.id.touch_action_record).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRecording(key);
                }
            });
            row.findViewById(R.id.touch_action_clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSettings().removeKey(key);
                    ((TouchActivity) getActivity()).enableTouch();
                    // Redrawn so the cleared row shows the no-pattern text and its clear button
                    // turns disabled.
                    refreshRows();
                }
            });
            final AppCompatImageButton appButton = row.findViewById(R.id.touch_action_app);
            // Only the app launcher row shows the app button; every other row keeps the layout's
            // own visibility for it.
            if ("pref_touch_app_launcher1_pattern".equals(key)) {
                appButton.setVisibility(View.VISIBLE);
                appButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent chooser = new Intent(getActivity(), AppChooserActivity.class);
                        chooser.putExtra("hu.selronia.mibandage.extra.ARGUMENT_FILTER_LAUNCHABLE", true);
                        chooser.putExtra("hu.selronia.mibandage.extra.APP_CHOOSER_ARGUMENT", "pref_touch_app_launcher1_package");
                        // The picked package arrives in onActivityResult under REQUEST_APP.
                        startActivityForResult(chooser, REQUEST_APP);
                    }
                });
            }
            list.addView(row);
        }
        refreshRows();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshRows();
    }

    /** Shows each row's stored pattern, and the app launcher's app. */
    public void refreshRows() {
        if (list == null) {
            return;
        }
        final Map<String, String> patterns = getSettings().getTouchPatternValues();
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            final String pattern = patterns.get((String) row.getTag());
            ((TextView) row.findViewById(R.id.touch_action_pattern)).setText(
                    pattern != null ? pattern : getString(R.string.touch_action_no_pattern));
            // While a recording runs, every record and clear button is disabled, so only one
            // recording can run at a time.
            row.findViewById(R.id.touch_action_clear).setEnabled(pattern != null && recordingKey == null);
            row.findViewById(R.id.touch_action_record).setEnabled(recordingKey == null);
            if ("pref_touch_app_launcher1_pattern".equals(row.getTag())) {
                final String packageName = getSettings().getTouchAppLauncher1Package();
                String appText = getString(R.string.touch_action_no_app);
                if (packageName != null) {
                    try {
                        // A package that is no longer installed throws NameNotFoundException, and
                        // the raw package name is shown in place of an app label.
                        final PackageManager packageManager = getActivity().getPackageManager();
                        appText = packageManager.getApplicationInfo(packageName, 0).loadLabel(packageManager).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        appText = packageName;
                    }
                }
                final TextView appLabel = row.findViewById(R.id.touch_action_app_label);
                appLabel.setVisibility(View.VISIBLE);
                appLabel.setText(appText);
            }
        }
    }

    /**
     * Records the band's touches for the recognition time as the pattern of key, with recognition
     * stopped meanwhile. Without the licence, a new pattern is taken only below the limit.
     */
    public void startRecording(String key) {
        final TouchActivity activity = (TouchActivity) getActivity();
        // A second start while a recording runs is ignored, as is a start while the fragment is
        // detached.
        if (recordingKey != null || activity == null) {
            return;
        }
        // The limit applies only to a key with no pattern yet. Re-recording an existing pattern
        // does not raise the count, so it is always allowed.
        if (!LicenseState.unlocked && getSettings().getTouchPatternValues().get(key) == null
                && !TouchActivity.isBelowLimit(getSettings(), getSharedPrefs(), false)) {
            Snackbar.make(getView(), getString(R.string.touch_action_limit, 1), Snackbar.LENGTH_LONG).show();
            return;
        }
        // Touch is switched on in the settings before recognition is paused for the recording.
        getSettings().setBoolean("pref_touch", true);
        activity.disableRecognition();
        recordingKey = key;
        touchTimes.clear();
        touchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                touchTimes.add(intent.getLongExtra("hu.selronia.mibandage.extra.MI_BAND_TOUCH_EVENT_VALUE", System.currentTimeMillis()));
            }
        };
        // Registered on the activity, and finishRecording unregisters it from that same activity.
        MiBandageUtils.registerAppReceiver(activity, touchReceiver, new IntentFilter("hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT"));
        Snackbar.make(getView(), R.string.touch_action_recording, Snackbar.LENGTH_LONG).show();
        refreshRows();
        // The session lasts the recognition time in milliseconds, after which recordingEnd runs
        // finishRecording.
        handler.postDelayed(recordingEnd, getSettings().getTouchRecognitionTime());
    }

    /** Stores the recorded touches as the pattern and switches recognition on again. */
    public void finishRecording() {
        final Activity activity = getActivity();
        // Returns when no recording runs, so a second call after an early finish does nothing.
        if (recordingKey == null || activity == null) {
            return;
        }
        activity.unregisterReceiver(touchReceiver);
        touchReceiver = null;
        // A session with no touches leaves the key's previous pattern unchanged.
        if (!touchTimes.isEmpty()) {
            // The timestamps are formatted together with the bonded device, and the result becomes
            // the stored pattern for recordingKey.
            getSettings().setString(recordingKey, BandConnection.formatTimestamps(
                    MiBandSessionState.getBondedDevice(getSharedPrefs()), touchTimes));
        }
        touchTimes.clear();
        recordingKey = null;
        ((TouchActivity) activity).enableTouch();
        refreshRows();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled chooser or a null result change nothing.
        if (requestCode == REQUEST_APP && resultCode == Activity.RESULT_OK && data != null) {
            getSettings().setString("pref_touch_app_launcher1_package",
                    data.getStringExtra("hu.selronia.mibandage.action.RESULT_PACKAGE_NAME"));
            refreshRows();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A recording running when the page is left keeps what it has got so far.
        if (recordingKey != null) {
            // The delayed end is removed first so it cannot fire after the page has been left.
            handler.removeCallbacks(recordingEnd);
            finishRecording();
        }
    }
}
