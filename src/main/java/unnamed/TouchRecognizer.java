package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import hu.selronia.mibandage.DeviceIntentService;
import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;

import java.util.ArrayList;
import java.util.Map;

/**
 * Turns the band's touch events into phone actions. Touches that follow each other within the
 * detection time form one pattern. With the start trigger PATTERN, the start pattern opens a
 * recognition window of the recognition time, in which the next pattern is matched. Each matched
 * action is broadcast as MI_BAND_TOUCH_RECOGNISED_<action> (the touch testing page shows it) and,
 * outside touch testing, run by DeviceIntentService; a pattern that matches nothing is broadcast
 * as MI_BAND_TOUCH_RECOGNISED_NONE. Where the settings ask for it, the band vibrates the set
 * pattern of a recognised or an unrecognised pattern.
 */
public final class TouchRecognizer extends BroadcastReceiver {

    /** Pattern keys and the action suffix each one runs. */
    public static final String[][] ACTIONS = {
            {"pref_touch_call_answer_pattern", "CALL_ANSWER"},
            {"pref_touch_call_end_pattern", "CALL_END"},
            {"pref_touch_call_mute_pattern", "CALL_MUTE"},
            {"pref_touch_call_mute_toggle_pattern", "CALL_MUTE_TOGGLE"},
            {"pref_touch_call_out_pattern", "CALL_OUT"},
            {"pref_touch_weather_pattern", "WEATHER"},
            {"pref_touch_device_location_pattern", "DEVICE_LOCATION"},
            {"pref_touch_repeat_notif_pattern", "REPEAT_NOTIF"},
            {"pref_touch_clear_notif_pattern", "CLEAR_NOTIF_ALL"},
            {"pref_touch_flashlight_pattern", "FLASHLIGHT"},
            {"pref_touch_google_assistant_pattern", "GOOGLE_ASSISTANT"},
            {"pref_touch_music_ply_pause_pattern", "MUSIC_PLAY_PAUSE"},
            {"pref_touch_music_skip_previous_pattern", "MUSIC_SKIP_PREVIOUS"},
            {"pref_touch_music_skip_next_pattern", "MUSIC_SKIP_NEXT"},
            {"pref_touch_music_volume_up_pattern", "MUSIC_VOLUME_UP"},
            {"pref_touch_music_volume_down_pattern", "MUSIC_VOLUME_DOWN"},
            {"pref_touch_music_volume_track_info_pattern", "MUSIC_TRACK_INFO"},
            {"pref_touch_time_launch_pattern", "TIME_LAUNCH"},
            {"pref_touch_time_reminder_pattern", "TIME_REMINDER"},
            {"pref_touch_camera_pattern", "CAMERA"},
            {"pref_touch_app_launcher1_pattern", "APP_LAUNCHER1"},
            {"pref_touch_broadcast1_pattern", "BROADCAST1"},
            {"pref_touch_http_request1_pattern", "HTTP_REQUEST1"},
            {"pref_touch_http_request2_pattern", "HTTP_REQUEST2"},
            {"pref_touch_tasker_task_launcher1_pattern", "TASKER_LAUNCHER1"},
            {"pref_touch_tasker_task_launcher2_pattern", "TASKER_LAUNCHER2"},
    };

    /** The registered recogniser, or null while recognition is off. */
    public static TouchRecognizer instance;

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList<Long> touchTimes = new ArrayList<>();
    /** While true, matches are only shown by the touch testing page, not run. */
    public boolean testing;
    /** End of the running recognition window, 0 when none runs. */
    public long windowEnd;

    public final Runnable patternEnd = new Runnable() {
        @Override
        public void run() {
            onPatternEnd();
        }
    };

    public TouchRecognizer(Context context) {
        this.context = context;
    }

    /**
     * Switches recognition on (again), for real use or for touch testing.
     */
    public static synchronized void start(Context context, boolean testing) {
        if (instance != null && instance.context != context.getApplicationContext()) {
            // Left from an application that is gone; its receiver went with it.
            instance = null;
        }
        if (instance == null) {
            instance = new TouchRecognizer(context.getApplicationContext());
            MiBandageUtils.registerAppReceiver(instance.context, instance, new IntentFilter("hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT"));
        }
        instance.testing = testing;
        instance.touchTimes.clear();
        instance.windowEnd = 0L;
    }

    /**
     * Switches recognition off, as while a pattern is being recorded.
     */
    public static synchronized void stop() {
        if (instance != null) {
            instance.handler.removeCallbacks(instance.patternEnd);
            try {
                instance.context.unregisterReceiver(instance);
            } catch (IllegalArgumentException e) {
                // Its application is gone, and the registration with it.
            }
            instance = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        touchTimes.add(intent.getLongExtra("hu.selronia.mibandage.extra.MI_BAND_TOUCH_EVENT_VALUE", System.currentTimeMillis()));
        handler.removeCallbacks(patternEnd);
        handler.postDelayed(patternEnd, MiBandageApp.getSettings().getTouchDetectionTime());
    }

    /**
     * A pattern is complete: it opens the recognition window or is matched against the actions.
     */
    public void onPatternEnd() {
        final MiBandPreferences settings = MiBandageApp.getSettings();
        final boolean timing = BandConnection.isReadyForSync(
                MiBandSessionState.getBondedDevice(MiBandageApp.getPreferences(context)), settings);
        final ArrayList<Long> touches = new ArrayList<>(touchTimes);
        touchTimes.clear();
        final long now = System.currentTimeMillis();
        if ("PATTERN".equals(settings.getTouchRecognitionStartTrigger()) && now > windowEnd) {
            final String start = settings.getTouchRecognitionStartTriggerPattern();
            if (start != null && BandConnection.matchesSamples(timing, start.split(","), touches)) {
                windowEnd = now + settings.getTouchRecognitionTime();
                broadcast("RECOGNITION_START", false);
            } else {
                broadcast("NONE", true);
            }
            return;
        }
        windowEnd = 0L;
        final Map<String, String> patterns = settings.getTouchPatternValues();
        for (String[] action : ACTIONS) {
            final String pattern = patterns.get(action[0]);
            if (pattern != null && BandConnection.matchesSamples(timing, pattern.split(","), touches)) {
                broadcast(action[1], true);
                if (!testing) {
                    Intent run = new Intent(context, DeviceIntentService.class);
                    run.setAction("hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_" + action[1]);
                    DeviceIntentService.startServiceOrStartForegroundService(context, run);
                }
                return;
            }
        }
        broadcast("NONE", true);
    }

    public void broadcast(String action, boolean last) {
        vibrate(!"NONE".equals(action));
        Intent result = new Intent("hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_" + action);
        result.putExtra("hu.selronia.mibandage.extra.MI_BAND_TOUCH_RECOGNISED_LAST", last);
        result.setPackage(context.getPackageName());
        context.sendBroadcast(result);
    }

    /** Vibrates the band with the set pattern of a recognised (or an unrecognised) pattern, where that is on. */
    public void vibrate(boolean recognised) {
        final MiBandPreferences settings = MiBandageApp.getSettings();
        if (recognised ? settings.getTouchRecognitionSucceeded() : settings.getTouchRecognitionFailed()) {
            Intent vibrate = new Intent(context, MiBandIntentService.class);
            vibrate.setAction(MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED.toString());
            vibrate.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE", recognised
                    ? new int[]{settings.getTouchRecognitionSucceededVibrationIntensity(), settings.getTouchRecognitionSucceededVibrationPause(), settings.getTouchRecognitionSucceededVibrationTimes()}
                    : new int[]{settings.getTouchRecognitionFailedVibrationIntensity(), settings.getTouchRecognitionFailedVibrationPause(), settings.getTouchRecognitionFailedVibrationTimes()});
            MiBandIntentService.start(context, vibrate);
        }
    }
}
