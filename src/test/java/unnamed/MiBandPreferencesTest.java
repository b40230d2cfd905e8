/*
 * Checks that the probe-key and premium checks return false on fresh settings and that setting
 * their stored booleans turns them to true.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hu.selronia.mibandage.MiBandageApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiBandPreferencesTest {

    /** Premium and probe-key gates stay closed until their stored flags are set. */
    @Test
    public void gatesFollowTheStoredFlags() {
        MiBandPreferences settings = MiBandageApp.getSettings();
        assertFalse(settings.checkProbeKey());
        assertFalse(settings.isPremium());
        assertTrue(settings.isLimitReached());
        assertFalse(settings.hasExtendedAlarmLimit());
        settings.setBoolean(MiBandPreferences.probeKey, true);
        settings.setBoolean("pref_premium", true);
        assertTrue(settings.checkProbeKey());
        // Reads through a fresh getSettings call, which sees the value written through the earlier
        // reference.
        assertTrue(MiBandageApp.getSettings().isPremium());
    }
}
