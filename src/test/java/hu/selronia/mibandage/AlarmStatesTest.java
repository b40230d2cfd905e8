package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.format.DateUtils;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.TimeAlarmEntry;
import unnamed.TimeDatabaseHelper;

/**
 * MI_BAND_ALARM_GET_STATES reports the alarms' states to the alarm list when its caller asks
 * ALWAYS, and only changed ones otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmStatesTest {

    @Test
    public void alwaysReportsEveryAlarm() {
        Context context = ApplicationProvider.getApplicationContext();
        TimeDatabaseHelper database = new TimeDatabaseHelper(context);
        database.saveAlarm(new TimeAlarmEntry(true, 7 * DateUtils.HOUR_IN_MILLIS, "Work", TimeAlarmEntry.AlertType.ALARM, 3,
                false, false, false, true, true, true, true, true, false,
                false, TimeAlarmEntry.PreAlarmType.VIBRATION, 60000L, 1, 1, 1));
        database.close();
        final List<Integer> reported = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reported.add(intent.getIntExtra("hu.selronia.mibandage.extra.MI_BAND_ALARM_ID ", -1));
            }
        }, new IntentFilter("hu.selronia.mibandage.action.MI_BAND_ALARM_STATE_EVENT"));

        Intent request = new Intent(context, MiBandIntentService.class).setAction("hu.selronia.mibandage.action.MI_BAND_ALARM_GET_STATES");
        MiBandIntentService.handleAction(context, request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, reported.size());

        request.putExtra("hu.selronia.mibandage.extra.MI_BAND_ALARM_GET_STATES_ALWAYS", true);
        MiBandIntentService.handleAction(context, request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reported.size());
        assertEquals(3, (int) reported.get(0));
    }
}
