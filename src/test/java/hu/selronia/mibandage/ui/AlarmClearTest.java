/*
 * Robolectric test that pairs a FakeBand with the app and then drives the alarm page's clear-list
 * menu. Setup installs and pairs the band and waits for the service work to settle. The test seeds
 * time.db with two alarms, opens TimeActivity and confirms both are listed. It then empties the
 * band's record of writes, so that only writes caused by the clear are checked. Teardown lets
 * pending work settle before it disconnects and shuts the band down.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import hu.selronia.mibandage.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.MiBandTimeAlarmFragment;
import unnamed.TimeAlarmEntry;
import unnamed.TimeDatabaseHelper;

/**
 * Clearing the alarm list from the alarm page's menu clears the band's alarm slots and
 * empties the list and time.db.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmClearTest {
    private Context context;
    private FakeBand band;

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
        // The band is installed for the app context with a fixed address and the SAMPLE profile;
        // after pairWithApp, settle waits up to 20 s for the service work that follows.
        band = FakeBand.install(context, "C8:0F:10:A1:B2:C5", null, FakeBand.SAMPLE);
        band.pairWithApp();
        assertTrue(ServiceRunner.settle(20000));
    }

    @After
    public void tearDown() {
        // The settle result is not asserted here, so teardown goes on to disconnect and shut down
        // even if work is still pending.
        ServiceRunner.settle(60000);
        BandConnection.disconnect();
        band.shutdown();
    }

    @Test
    public void clearListClearsBandSlotsAndList() {
        TimeDatabaseHelper database = new TimeDatabaseHelper(context);
        // Two alarms at 07:00 go into band slots 1 and 4, and each needs its own slot write after
        // the clear.
        for (int slot : new int[]{1, 4}) {
            database.saveAlarm(new TimeAlarmEntry(true, 7 * DateUtils.HOUR_IN_MILLIS, "Alarm " + slot,
                    TimeAlarmEntry.AlertType.ALARM, slot, false, false, false, true, false, false, false, false,
                    false, false, TimeAlarmEntry.PreAlarmType.VIBRATION, 60000L, 1, 1, 1));
        }
        TimeActivity activity = Robolectric.buildActivity(TimeActivity.class).setup().get();
        assertTrue(ServiceRunner.settle(60000));
        // The alarm fragment is looked up by the tag "f0" in the activity's fragment manager.
        MiBandTimeAlarmFragment alarms = (MiBandTimeAlarmFragment) activity.getSupportFragmentManager().findFragmentByTag("f0");
        assertEquals(2, alarms.alarmAdapter.getItemCount());
        // This drops the writes made while the page loaded, so slotWrite can only match writes
        // sent after the clear.
        band.received.clear();

        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, alarms.alarmAdapter.getItemCount());

        // The adapter empties on the main looper, but the band writes and the time.db delete
        // happen later through the service, so runUntil polls for up to 30 s until both slot
        // writes and an empty table are seen.
        assertTrue(ServiceRunner.runUntil(() -> slotWrite(1) != null && slotWrite(4) != null
                && database.getAllAlarms().isEmpty(), 30000));
        database.close();
    }

    /** The band's write of the given alarm slot (TIME_ALARMS_SET with the slot in byte 1), or null. */
    private FakeBand.Write slotWrite(int slot) {
        // A write matches on the characteristic's UUID, on byte 0 equal to the command's first
        // byte, and on byte 1 equal to the command's second byte plus the slot; for slot 4, byte 1
        // must be command[1] + 4.
        byte[] command = BandCharacteristic.TIME_ALARMS_SET.getValue();
        return band.find(w -> BandCharacteristic.TIME_ALARMS_SET.getUuid().equals(w.channel.uuid)
                && w.bytes[0] == command[0] && w.bytes[1] == command[1] + slot);
    }
}
