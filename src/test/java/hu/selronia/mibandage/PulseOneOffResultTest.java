package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PulseOneOffResultTest {

    /** Sends PULSE_CONTINUOUS_ONE_OFF as stopPulseContinuous does and returns the result reported. */
    private static boolean stopOneOff() {
        Context context = ApplicationProvider.getApplicationContext();
        List<Boolean> results = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getBooleanExtra("hu.selronia.mibandage.extra.REMINDER_SYNC_RESULT", false));
            }
        }, new IntentFilter("hu.selronia.mibandage.action.PULSE_RESULT"));
        Intent intent = new Intent(context, MiBandIntentService.class)
                .setAction("hu.selronia.mibandage.action.PULSE_CONTINUOUS_ONE_OFF")
                .putExtra("hu.selronia.mibandage.extra.PENDING_INTENT", PendingIntent.getBroadcast(context, 0,
                        new Intent("hu.selronia.mibandage.action.PULSE_RESULT"), 0));
        MiBandIntentService.handleAction(context, intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    /**
     * The one-shot stop reports what happened: no band to tell is a failure, while a measurement
     * left on for the continuous monitoring is not.
     */
    @Test
    public void oneOffStopReportsWhatHappened() {
        assertEquals(false, stopOneOff());
        PulseContinuousService.running = true;
        try {
            assertEquals(true, stopOneOff());
        } finally {
            PulseContinuousService.running = false;
        }
    }
}
