/*
 * Runs touch actions from end to end against a fake band and Robolectric's shadowed system
 * services. setUp pairs the band, lets the job scheduler run DeviceIntentService's work and
 * records a pattern, so a recogniser is live before any test starts. Each test then calls
 * touchRuns, which makes one pattern the only one set, touches the band and waits both for the
 * matching recognised-action broadcast and for the service work to finish. Only after that does
 * the test check the effect: torch mode, ringer mode, started activities, active notifications, or
 * the text written to the band.
 */
package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Environment;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.core.app.QueuedWork;
import androidx.test.core.app.ApplicationProvider;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import hu.selronia.mibandage.ui.TouchActivity;
import hu.selronia.mibandage.ui.TouchActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;

import unnamed.BandConnection;
import unnamed.LockScreenActivity;
import unnamed.MiBandPreferences;
import unnamed.PrefsHelper;
import unnamed.TouchRecognizer;

import weather.WeatherServer;

/** The touch actions that reach the phone's torch and camera, ringer, calls, notifications, weather and timer. */
@RunWith(RobolectricTestRunner.class)
public class TouchActionsTest {
    /**
     * The paired device for one test; tearDown shuts it down after the connection is dropped.
     */
    private FakeBand band;
    private Application app;
    /**
     * The app-wide settings object, fetched after pairing, that every test and touchRuns writes
     * pattern and action keys into.
     */
    private MiBandPreferences settings;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        band = FakeBand.install(app, "C8:0F:10:A1:B2:C4", null, FakeBand.SAMPLE);
        // the system's job scheduler runs the work the app gives DeviceIntentService
        QueuedWork.take(app, DeviceIntentService.class);
        // Pairing has to follow install and the QueuedWork hook, and settle must report true
        // within 20000 ms, so recording starts only when the services are idle.
        band.pairWithApp();
        assertTrue(ServiceRunner.settle(20000));
        settings = MiBandageApp.getSettings();
        // touch control as the app switches it on: a pattern recorded on the touch screen
        TouchActivityTest.sign(app);
        // Recording stores a pattern under the flashlight key, which brings up the recogniser
        // checked on the next line; touchRuns later replaces the pattern keys.
        TouchActivityTest.record(Robolectric.buildActivity(TouchActivity.class).setup().get(), band, "pref_touch_flashlight_pattern");
        assertTrue(TouchRecognizer.instance != null);
    }

    @After
    public void tearDown() {
        // Teardown undoes setUp in reverse order: the recogniser, then the connection, then the
        // fake band.
        TouchRecognizer.stop();
        BandConnection.disconnect();
        band.shutdown();
    }

    /**
     * A touch on the band, set as the only pattern of action, is recognised as it, and the work the
     * recogniser gives DeviceIntentService has run.
     */
    private void touchRuns(String patternKey, String action) {
        // Removing the pattern key (each[0]) of every action leaves the one set below as the only
        // candidate, so one touch can only match that action.
        for (String[] each : TouchRecognizer.ACTIONS) {
            settings.removeKey(each[0]);
        }
        // The single value set here is the pattern that the one touch of band.touch() is expected
        // to match.
        settings.setString(patternKey, "0");
        // Without clearing, a recognised broadcast left over from an earlier touchRuns call in the
        // same test would satisfy the wait at once.
        shadowOf(app).clearBroadcastIntents();
        band.touch();
        // The suffix names the action; "FLASHLIGHT" gives ...MI_BAND_TOUCH_RECOGNISED_FLASHLIGHT.
        String expected = "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_" + action;
        assertTrue(ServiceRunner.runUntil(() -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (expected.equals(intent.getAction())) {
                    return true;
                }
            }
            return false;
        }, 20000));
        // The broadcast only shows recognition; settling waits for the queued service work, so
        // callers can assert the action's effect straight after.
        assertTrue(ServiceRunner.settle(20000));
    }

    /**
     * The flashlight action switches the torch on and the next one off again; the camera action
     * opens the lock-screen camera, which takes a picture with the front camera into the pictures
     * folder.
     */
    @Test
    public void flashlightAndCamera() {
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // Registering camera "0" with flash available gives the flashlight action a torch to
        // switch.
        shadowOf(cameraManager).addCamera("0", characteristics);
        touchRuns("pref_touch_flashlight_pattern", "FLASHLIGHT");
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        // A second touch of the same action toggles the torch back off.
        touchRuns("pref_touch_flashlight_pattern", "FLASHLIGHT");
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));

        touchRuns("pref_touch_camera_pattern", "CAMERA");
        // The started intent is reused below to build the lock-screen activity with the same
        // extras.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        // The back camera gets id 0 and the front camera id 1, so the opened-id check of 1 below
        // shows that the front camera was chosen.
        ShadowCamera.addCameraInfo(1, front);
        // Permissions are granted before the activity is built, so its setup finds camera and
        // storage access in place.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LockScreenActivity screen = Robolectric.buildActivity(LockScreenActivity.class, started).setup().get();
        // The system brings the preview surface up.
        SurfaceView preview = screen.findViewById(R.id.lock_screen_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) preview.getHolder();
        // Calling surfaceCreated on each registered callback is what drives the camera open and
        // capture that the assertions below check.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The picture lands in a MiBandage folder under the public pictures directory, and exactly
        // one file must be there.
        File[] pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MiBandage").listFiles();
        assertEquals(1, pictures.length);
        String status = ((TextView) screen.findViewById(R.id.lock_screen_status)).getText().toString();
        // The status text has to equal the formatted saved-picture string carrying that one file's
        // absolute path.
        assertEquals(app.getString(R.string.lock_screen_picture_saved, pictures[0].getAbsolutePath()), status);
    }

    /** The ringer toggles to the chosen mode and back; the call-out action calls the stored number. */
    @Test
    public void ringerToggleAndCallOut() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The ringer starts at normal and the toggle target is vibrate, so the first touch gives
        // vibrate and the second one restores normal.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        settings.setInt("pref_touch_call_mute_toggle_ringer_mode", AudioManager.RINGER_MODE_VIBRATE);
        touchRuns("pref_touch_call_mute_toggle_pattern", "CALL_MUTE_TOGGLE");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audioManager.getRingerMode());
        touchRuns("pref_touch_call_mute_toggle_pattern", "CALL_MUTE_TOGGLE");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());

        settings.setString("pref_touch_call_out_phone_number", "+36201234567");
        touchRuns("pref_touch_call_out_pattern", "CALL_OUT");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The scheme-specific part of the call's data Uri must be the stored number exactly.
        assertEquals("+36201234567", call.getData().getSchemeSpecificPart());
    }

    /** The clear action has the notification listener clear the phone's notifications. */
    @Test
    public void clearNotifications() {
        // The listener is created and connected by hand so it holds the one active notification
        // added below.
        org.robolectric.android.controller.ServiceController<AndroidNotificationListenerService> controller =
                Robolectric.buildService(AndroidNotificationListenerService.class).create();
        AndroidNotificationListenerService listener = controller.get();
        listener.onListenerConnected();
        Notification notification = new Notification.Builder(listener, "chat")
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Anna").build();
        shadowOf(listener).addActiveNotification(new StatusBarNotification("com.example.chat", "com.example.chat", 7, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));
        try {
            touchRuns("pref_touch_clear_notif_pattern", "CLEAR_NOTIF_ALL");
            // No notifications remain once the action has run; the finally block destroys the
            // service even when this check fails.
            assertEquals(0, listener.getActiveNotifications().length);
        } finally {
            controller.destroy();
        }
    }

    /**
     * The time launch action starts the timer for its set time, which the band shows; without the
     * restart option a second touch leaves the running timer as it is.
     */
    @Test
    public void timeLaunchStartsTimer() {
        // 10 * 60000 ms is a ten-minute timer.
        settings.setLong("pref_time_timer_time", 10 * 60000L);
        settings.setString("pref_time_timer_alert", "BELL");
        settings.setString("pref_time_timer_text_message", "Tea");
        // Taken before the touch, so a correctly set end time is at least before + 600000 ms.
        long before = System.currentTimeMillis();
        try {
            touchRuns("pref_touch_time_launch_pattern", "TIME_LAUNCH");
            long alert = settings.getTimeTimerTimeAlert();
            assertTrue(settings.getTimeTimer() && alert >= before + 10 * 60000L);
            // The band shows the timer's text message "Tea".
            assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.contains("Tea")) != null, 30000));
            touchRuns("pref_touch_time_launch_pattern", "TIME_LAUNCH");
            // An unchanged end time after the second touch shows that the running timer was not
            // restarted.
            assertEquals(alert, settings.getTimeTimerTimeAlert());
        } finally {
            // Settling first lets pending service work finish; the timer keys are then reset and
            // its alarm cleared, because the settings outlive this test.
            ServiceRunner.settle(60000);
            settings.setBoolean("pref_time_timer", false);
            settings.setLong("pref_time_timer_time_alert", 0L);
            MiBandIntentService.clearTimeAlarm2(app, settings, false);
        }
    }

    /** The weather action downloads the current weather and shows it on the band. */
    @Test
    public void weatherOnBand() throws Exception {
        WeatherServer server = new WeatherServer("src/test/resources/weather/weather.csv");
        try {
            // Port 0 lets the server pick any free port; start returns the one it bound, which the
            // app is pointed at next.
            int port = server.start(0);
            // commit writes the server address synchronously, before the touch triggers the
            // download.
            PrefsHelper.getDefaultSharedPreferences(app).edit().putString("pref_weather_server", "127.0.0.1:" + port).commit();
            settings.setBoolean("pref_weather", true);
            settings.setString("pref_weather_city_name", "budapest");
            touchRuns("pref_touch_weather_pattern", "WEATHER");
            // The check expects the city name capitalised, unlike the lowercase value stored
            // above.
            assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.startsWith("Budapest")) != null, 30000));
        } finally {
            server.stop();
        }
    }

    /** A player plays the track: its session is the active one. */
    private void playing(String artist, String title) {
        // A new session's token backs a controller whose metadata holds the artist and title.
        MediaController controller = new MediaController(app, new MediaSession(app, "player").getSessionToken());
        shadowOf(controller).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_TITLE, title).build());
        // Adding the controller to the session manager makes it the active session that the app
        // reads the track from.
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
    }

    /** The track info action shows the playing track's artist and title on the band. */
    @Test
    public void trackInfoOnBand() {
        playing("Queen", "Bohemian Rhapsody");
        touchRuns("pref_touch_music_volume_track_info_pattern", "MUSIC_TRACK_INFO");
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.contains("Queen")
                && w.text.contains("Bohemian Rhapsody")) != null, 30000));
    }

    /** With the music function set, opening the band's music screen shows the playing track's title there. */
    @Test
    public void musicScreenShowsTrack() {
        playing("Queen", "Bohemian Rhapsody");
        // The FUNCTION setting makes opening the music screen push track info to the band.
        settings.setString("pref_touch_music_function_press", "FUNCTION");
        band.openMusicScreen();
        // The screen text must hold the title but not the artist, unlike the track-info action's
        // text.
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.contains("Bohemian Rhapsody")
                && !w.text.contains("Queen")) != null, 30000));
    }
}
