package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.core.app.QueuedWork;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;

import fakeband.ServiceRunner;

import hu.selronia.mibandage.DeviceIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.DisconnectedAgentDb;
import unnamed.DisconnectedRecord;

@RunWith(RobolectricTestRunner.class)
public class AgentActivityTest {

    @After
    public void tearDown() {
        ServiceRunner.reset();
    }

    /**
     * Phone use while the band is away is recorded, the drawer's agent screen lists it, the
     * delete-all button clears the list and the database.
     */
    @Test
    public void recordsListedAndCleared() {
        Context context = ApplicationProvider.getApplicationContext();
        MiBandageApp.getSettings().setBoolean("pref_disconnected_agent", true);
        MiBandageApp.getSettings().setBoolean("pref_disconnected_agent_screen_on_and_motion", true);
        // a band is stored and Bluetooth is on, but the band is away
        MiBandageApp.getServicePreferences(context).edit().putString("pref_mi_band_mac_address", "C8:0F:10:11:12:13").commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the system's job scheduler runs the work the app gives DeviceIntentService
        QueuedWork.take(context, DeviceIntentService.class);
        // the system's broadcasts reach the receiver the app registered; it passes each on 2 s later
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // unlocking is not switched on, so it is not recorded
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(ServiceRunner.settle(20000));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_agents, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        AgentActivity activity = Robolectric.buildActivity(AgentActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(context.getString(R.string.agent_event_screen_on),
                ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        activity.findViewById(R.id.fab).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        DisconnectedAgentDb db = new DisconnectedAgentDb(context);
        assertTrue(db.loadAll().isEmpty());
        db.close();
    }

    /** Leaving the screen by back marks the new records as seen. */
    @Test
    public void backMarksRecordsSeen() {
        Context context = ApplicationProvider.getApplicationContext();
        DisconnectedAgentDb db = new DisconnectedAgentDb(context);
        db.insert(new DisconnectedRecord(0, true, DisconnectedRecord.RecordType.MOTION, 1000L));
        db.close();
        AgentActivity activity = Robolectric.buildActivity(AgentActivity.class).setup().get();
        activity.onBackPressed();
        db = new DisconnectedAgentDb(context);
        List<DisconnectedRecord> records = db.loadAll();
        db.close();
        assertEquals(1, records.size());
        assertFalse(records.get(0).isNew);
    }
}
