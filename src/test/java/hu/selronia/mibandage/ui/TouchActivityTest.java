package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import unnamed.BandConnection;
import unnamed.TouchActionFragment;

@RunWith(RobolectricTestRunner.class)
public class TouchActivityTest {

    private Application app;

    /** The app as signed for release: the signature check of the touch screen passes. */
    @Before
    public void signed() {
        app = ApplicationProvider.getApplicationContext();
        sign(app);
    }

    /** Gives the app the release signature, which the touch screen's check asks for. */
    public static void sign(Application app) {
        byte[] signature = new byte[512];
        signature[427] = 0x04;
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(signature)};
    }

    /**
     * The drawer opens the touch screen; on its actions page a pattern recorded from the band's
     * touch and the app chosen for the app launcher are saved and shown again when the screen is
     * opened anew.
     */
    @Test
    public void patternAndAppSavedAndShownAgain() {
        FakeBand band = FakeBand.install(app, "C8:0F:10:A1:B2:C4", null, FakeBand.SAMPLE);
        band.pairWithApp();
        assertTrue(ServiceRunner.settle(20000));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_touch, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        TouchActivity activity = Robolectric.buildActivity(TouchActivity.class, started).setup().get();
        assertFalse(activity.isFinishing());
        record(activity, band, "pref_touch_app_launcher1_pattern");
        assertEquals("1", MiBandageApp.getSettings().getString("pref_touch_app_launcher1_pattern", null));

        View row = ((TouchActionFragment) activity.getSupportFragmentManager().findFragmentByTag("f1")).list
                .findViewWithTag("pref_touch_app_launcher1_pattern");
        row.findViewById(R.id.touch_action_app).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AppChooserActivity.class.getName(), chooser.getComponent().getClassName());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("hu.selronia.mibandage.action.RESULT_PACKAGE_NAME", "hu.selronia.mibandage"));

        activity.finish();
        TouchActivity again = Robolectric.buildActivity(TouchActivity.class).setup().get();
        again.pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        LinearLayout list = ((TouchActionFragment) again.getSupportFragmentManager().findFragmentByTag("f1")).list;
        row = list.findViewWithTag("pref_touch_app_launcher1_pattern");
        assertEquals("1", ((TextView) row.findViewById(R.id.touch_action_pattern)).getText().toString());
        assertEquals(app.getString(R.string.app_name), ((TextView) row.findViewById(R.id.touch_action_app_label)).getText().toString());
        BandConnection.disconnect();
        band.shutdown();
    }

    /**
     * The wearer records the pattern of key on the touch screen's actions page with one touch of the
     * band: the screen stops recognition while it records and switches it on again at the end.
     */
    public static void record(TouchActivity activity, FakeBand band, String key) {
        activity.pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        TouchActionFragment actions = (TouchActionFragment) activity.getSupportFragmentManager().findFragmentByTag("f1");
        // a recording time the band's link comes up in well on a loaded machine
        MiBandageApp.getSettings().setLong("pref_touch_recognition_time", 60000L);
        actions.list.findViewWithTag(key).findViewById(R.id.touch_action_record).performClick();
        assertTrue(ServiceRunner.settle(30000));
        band.touch();
        assertTrue(ServiceRunner.runUntil(() -> actions.touchTimes.size() == 1, 20000));
        ShadowLooper.idleMainLooper(MiBandageApp.getSettings().getTouchRecognitionTime(), TimeUnit.MILLISECONDS);
        assertTrue(ServiceRunner.settle(30000));
    }

    /** Without premium a second pattern is not recorded: the free limit of the touch screen holds. */
    @Test
    public void freeLimitKeepsOnePattern() {
        MiBandageApp.getSettings().setString("pref_touch_weather_pattern", "0,500");
        TouchActivity activity = Robolectric.buildActivity(TouchActivity.class).setup().get();
        activity.pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        TouchActionFragment actions = (TouchActionFragment) activity.getSupportFragmentManager().findFragmentByTag("f1");
        actions.list.findViewWithTag("pref_touch_camera_pattern").findViewById(R.id.touch_action_record).performClick();
        touch(20000L);
        ShadowLooper.idleMainLooper(MiBandageApp.getSettings().getTouchRecognitionTime(), TimeUnit.MILLISECONDS);
        assertNull(MiBandageApp.getSettings().getString("pref_touch_camera_pattern", null));
    }

    /**
     * The call page opens with what is stored: its call patterns stay, and a mute-toggle sound
     * that no longer exists shows as none.
     */
    @Test
    public void callPageOpensWithStoredSettings() {
        MiBandageApp.getSettings().setString("pref_touch_call_answer_pattern", "0,500");
        MiBandageApp.getSettings().setString("pref_touch_call_mute_toggle_function_ringtone", "content://media/external/audio/media/4711");
        TouchActivity activity = Robolectric.buildActivity(TouchActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("f0").isResumed());
        assertEquals("0,500", MiBandageApp.getSettings().getString("pref_touch_call_answer_pattern", null));
        assertEquals(app.getString(2131821008), ((unnamed.TouchControlFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("f0")).muteToggleRingtoneLabel.getText().toString());
    }

    /** A touch of the band as BandConnection broadcasts it. */
    private void touch(long time) {
        Intent touch = new Intent("hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT");
        touch.putExtra("hu.selronia.mibandage.extra.MI_BAND_TOUCH_EVENT_VALUE", time);
        touch.setPackage(app.getPackageName());
        app.sendBroadcast(touch);
        ShadowLooper.idleMainLooper();
    }
}
