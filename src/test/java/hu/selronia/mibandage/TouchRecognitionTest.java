/*
 * Checks how band touches are matched to stored patterns, on two paths. The first test runs the
 * full path over a paired fake band: a recorded pattern launches an app and the band gets the
 * success vibration, then unmatched touches get the failure vibration and a NONE broadcast. The
 * second test installs no band; it sends touch-event broadcasts directly while the touch screen's
 * testing page is open and checks that the action is only reported. recognised() collects the
 * recognised-action broadcasts and clears the list, so each call sees only the broadcasts since
 * the previous call.
 */
package hu.selronia.mibandage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import androidx.core.app.QueuedWork;
import androidx.test.core.app.ApplicationProvider;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import hu.selronia.mibandage.ui.TouchActivity;
import hu.selronia.mibandage.ui.TouchActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.BandCharacteristic.Gatt;
import unnamed.BandConnection;
import unnamed.MiBandPreferences;
import unnamed.TouchRecognizer;

@RunWith(RobolectricTestRunner.class)
public class TouchRecognitionTest {

    private FakeBand band;

    @After
    public void stopRecognition() {
        TouchRecognizer.stop();
        // testingOnlyReports installs no band, so the field stays null and the disconnect is
        // skipped for that test.
        if (band != null) {
            BandConnection.disconnect();
            band.shutdown();
        }
    }

    /**
     * A touch pattern recorded on the touch screen is recognised from the band's touch as the
     * action it is set for, that action runs (here the app chosen for the app launcher starts) and
     * the band vibrates the set pattern of success; touches that match no pattern are reported as
     * unrecognised and the band vibrates the pattern of failure.
     */
    @Test
    public void recognisedPatternRunsItsActionOthersNothing() {
        Application context = ApplicationProvider.getApplicationContext();
        band = FakeBand.install(context, "C8:0F:10:A1:B2:C4", null, FakeBand.SAMPLE);
        // the system's job scheduler runs the work the app gives DeviceIntentService
        QueuedWork.take(context, DeviceIntentService.class);
        band.pairWithApp();
        assertTrue(ServiceRunner.settle(20000));
        MiBandPreferences settings = MiBandageApp.getSettings();
        // The launcher action needs a package to start, and installLaunchable below registers a
        // launchable activity for it.
        settings.setString("pref_touch_app_launcher1_package", "com.example.player");
        // as the touch settings' vibration dialog stores it
        settings.setInt("pref_touch_recognition_succeeded_vibration_intensity", 200);
        installLaunchable("com.example.player");
        TouchActivityTest.sign(context);
        TouchActivityTest.record(Robolectric.buildActivity(TouchActivity.class).setup().get(), band, "pref_touch_app_launcher1_pattern");
        // Clearing drops broadcasts sent while recording, so recognised() later sees only those
        // caused by the touches below.
        shadowOf(context).clearBroadcastIntents();

        band.touch();
        // Waits until both effects exist: one vibration write and a started activity.
        assertTrue(ServiceRunner.runUntil(() -> band.writes(Gatt.VIBRATION).size() == 1
                && shadowOf(context).peekNextStartedActivity() != null, 20000));
        assertEquals("com.example.player", shadowOf(context).getNextStartedActivity().getComponent().getPackageName());
        assertArrayEquals(new byte[]{(byte) 200, 0, 100, 0, 1}, band.writes(Gatt.VIBRATION).get(0).bytes);
        List<Intent> recognised = recognised(context);
        assertEquals(1, recognised.size());
        assertEquals("hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_APP_LAUNCHER1", recognised.get(0).getAction());

        // Two touches in a row do not match the recorded pattern, so one failure vibration
        // follows, making two writes in all.
        band.touch();
        band.touch();
        assertTrue(ServiceRunner.runUntil(() -> band.writes(Gatt.VIBRATION).size() == 2, 20000));
        assertArrayEquals(new byte[]{90, 0, 44, 1, 2}, band.writes(Gatt.VIBRATION).get(1).bytes);
        recognised = recognised(context);
        assertEquals(1, recognised.size());
        // Only the NONE broadcast is present, because the earlier call to recognised() cleared the
        // launcher one.
        assertEquals("hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_NONE", recognised.get(0).getAction());
        assertTrue(ServiceRunner.settle(20000));
        // The unrecognised touches started no activity.
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    /** The touch screen's testing page shows the recognised action without running it. */
    @Test
    public void testingOnlyReports() {
        Application context = ApplicationProvider.getApplicationContext();
        // A bonded device name is stored with no band installed, so the touch screen can be opened
        // without pairing.
        MiBandageApp.getPreferences(context).edit().putString("pref_mi_band_bonded_device_name", "Mi Band 2").commit();
        MiBandageApp.getSettings().setString("pref_touch_music_ply_pause_pattern", "0,500");
        TouchActivityTest.sign(context);
        TouchActivity activity = Robolectric.buildActivity(TouchActivity.class).setup().get();
        // the testing page puts the band service into touch testing mode
        activity.pager.setCurrentItem(2, false);
        assertTrue(ServiceRunner.settle(20000));
        // The touches are 450 ms apart against a stored gap of 500 ms, and they are still
        // recognised as play/pause.
        touch(context, 5000L, 5450L);
        List<Intent> recognised = recognised(context);
        assertEquals("hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_MUSIC_PLAY_PAUSE", recognised.get(0).getAction());
        assertTrue(recognised.get(0).getBooleanExtra("hu.selronia.mibandage.extra.MI_BAND_TOUCH_RECOGNISED_LAST", false));
        // No pending jobs means the recognised action was reported but never queued to run.
        assertTrue(context.getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    /** The band's touches as BandConnection broadcasts them, then the detection time passes. */
    private static void touch(Context context, long... times) {
        for (long time : times) {
            Intent touch = new Intent("hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT");
            touch.putExtra("hu.selronia.mibandage.extra.MI_BAND_TOUCH_EVENT_VALUE", time);
            touch.setPackage(context.getPackageName());
            context.sendBroadcast(touch);
            // Idling after each broadcast delivers it before the next time is sent, so the touches
            // arrive in order.
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
    }

    /**
     * Keeps only intents whose action starts with the recognised prefix, skips intents with a null
     * action, and clears the recorded broadcasts after each call.
     */
    private static List<Intent> recognised(Application context) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (intent.getAction() != null && intent.getAction().startsWith("hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_")) {
                found.add(intent);
            }
        }
        shadowOf(context).clearBroadcastIntents();
        return found;
    }

    /**
     * Registers the package and a MAIN/LAUNCHER resolve entry for "<package>.Main", so a query for
     * that package's launcher activity resolves to it.
     */
    private static void installLaunchable(String packageName) {
        Context context = ApplicationProvider.getApplicationContext();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = packageName;
        resolveInfo.activityInfo.name = packageName + ".Main";
        resolveInfo.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), resolveInfo);
    }
}
