package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.test.core.app.ApplicationProvider;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.NotificationSettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The phone battery screen opens from the root; switching the low battery alert on is kept in
     * the app settings and re-registers the service side's receivers, and the repeat step is kept
     * as its interval in milliseconds. Diagnostics opens from the root.
     */
    @Test
    public void phoneBatteryAlertKeptAndActedOn() {
        MiBandageApp app = ApplicationProvider.getApplicationContext();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        NotificationSettingsFragment root = (NotificationSettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.main_holder);
        root.findPreference("pref_diagnostic").performClick();
        assertEquals(DiagnosticActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        root.findPreference("pref_screen_battery_phone").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationSettingsFragment battery = (NotificationSettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.main_holder);
        PreferenceScreen screen = battery.getPreferenceScreen();
        assertEquals("pref_screen_battery_phone", screen.getKey());

        ((SwitchPreferenceCompat) screen.findPreference("pref_battery_phone_low")).performClick();
        assertTrue(MiBandageApp.getSettings().getBatteryPhoneLow());
        boolean reRegister = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            reRegister |= "hu.selronia.mibandage.action.APP_SET_BROADCAST_RECEIVER".equals(sent.getAction());
        }
        assertTrue(reRegister);

        ((SeekBarPreference) screen.findPreference("pref_battery_phone_low_repeat_interval")).setValue(4);
        // Step 4 is shown as 2 hours (steps 0 to 2 are minutes), and 2 hours is what is stored.
        assertEquals(2 * 3600 * 1000L, MiBandageApp.getSettings().getBatteryPhoneLowRepeatInterval());
    }
}
