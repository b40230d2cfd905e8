/*
 * Drives one scenario end to end against a FakeBand paired in-process. A broadcast makes the app
 * read the band's battery. The main screen's battery reading then opens the details screen, whose
 * history list must show that one read. Finally the screen's battery settings dialog raises the
 * alert level above the read level, so a low-battery notification is posted. Background work is
 * awaited by ServiceRunner polling with time limits, and AsyncTasks run inline so their results
 * are in place before each assertion.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

import unnamed.ActionSettingsDialog;
import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.BandSettingsFragment;
import unnamed.ClickHandler;

/** The band's battery reads fill the battery history and alert at the set level. */
@RunWith(RobolectricTestRunner.class)
public class BatteryDetailsTest {
    /**
     * Assigned by the test and used by tearDown to shut the band down after the app's connection
     * is dropped.
     */
    private FakeBand band;

    @After
    public void tearDown() {
        // The app's connection is dropped first, then the band is shut down.
        BandConnection.disconnect();
        band.shutdown();
    }

    /**
     * A read of the band (76 %, charged to 100 %) is the history's row, shown when the
     * band page's battery reading is tapped; setting the alert level to 80 % in the screen's
     * battery settings reads the band again and posts the low-battery alert.
     */
    @Test
    public void historyFromBandReadsAndAlertAtSetLevel() {
        Application app = ApplicationProvider.getApplicationContext();
        // Paused AsyncTasks run on the calling thread, so their work is finished when they are
        // executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        band = FakeBand.install(app, "C8:0F:10:A1:B2:C6", null, FakeBand.SAMPLE);
        band.pairWithApp();
        // Waits up to 20 s for the pairing work to go quiet before the read is requested.
        assertTrue(ServiceRunner.settle(20000));
        // An explicit intent to the app's receiver starts the read of battery and tracker data
        // without going through any screen.
        app.sendBroadcast(new Intent(app, AndroidBroadcastReceiver.class)
                .setAction("hu.selronia.mibandage.action.READ_BATTERY_AND_TRACKER"));
        // Polls for up to 30 s until the band has served at least one read of its battery
        // characteristic, then lets the rest of that work finish so the read can reach the
        // history.
        assertTrue(ServiceRunner.runUntil(() -> band.reads(BandCharacteristic.Gatt.BATTERY) > 0, 30000));
        assertTrue(ServiceRunner.settle(30000));

        // A fresh main activity holds the band page under its class's simple name as fragment tag.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BandSettingsFragment page = (BandSettingsFragment) main.getSupportFragmentManager()
                .findFragmentByTag(BandSettingsFragment.class.getSimpleName());
        page.views.batteryText.performClick();
        // The tap only records the started intent, and the details activity is built from that
        // intent so it receives the same extras.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(BatteryDetailsActivity.class.getName(), opened.getComponent().getClassName());
        BatteryDetailsActivity details = Robolectric.buildActivity(BatteryDetailsActivity.class, opened).setup().get();
        // Runs posted main-thread work so the history fragment has loaded its rows before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        ClickHandler history = (ClickHandler) details.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        assertEquals(1, history.adapter.getItemCount());
        RecyclerView list = history.recyclerView;
        // RecyclerView creates no child views until it is measured and laid out, so a 1080×1800
        // pass gives the single row a view to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        View row = list.getChildAt(0);
        // For the read of 76 % charged to 100 %, the row shows 100 in text_level and 76 in
        // text_charging.
        assertEquals("100", ((TextView) row.findViewById(R.id.text_level)).getText().toString());
        assertEquals("76", ((TextView) row.findViewById(R.id.text_charging)).getText().toString());
        assertEquals(76, history.binding.time2.lastEntry.getBatteryLevel());

        // Opens the battery settings dialog through the options menu; one second of clock time
        // lets the dialog fragment be committed before it is looked up by tag.
        shadowOf(details).clickMenuItem(R.id.mi_battery_settings);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        ActionSettingsDialog dialog = (ActionSettingsDialog) details.getSupportFragmentManager()
                .findFragmentByTag(ActionSettingsDialog.class.getSimpleName());
        // 80 is above the band's 76 %, so saving this level must lead to a read that falls under
        // it.
        dialog.secondSeekBar.setProgress(80);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alert is posted under this tag and id 9000; the loop waits up to 30 s for it to
        // appear.
        assertTrue(ServiceRunner.runUntil(() -> shadowOf(manager)
                .getNotification("hu.selronia.mibandage.action.BATTERY_ALARM", 9000) != null, 30000));
        Notification alert = shadowOf(manager).getNotification("hu.selronia.mibandage.action.BATTERY_ALARM", 9000);
        // The expected text is the low-battery message formatted with the band's level of 76.
        assertEquals(app.getString(R.string.band_battery_low_message, 76),
                alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Lets the remaining service work finish before tearDown disconnects.
        assertTrue(ServiceRunner.settle(30000));
    }
}
