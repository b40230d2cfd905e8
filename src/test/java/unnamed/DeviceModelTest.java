package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceModelTest {

    /** The stored band name is matched by constant, then by display name; unknown names give null. */
    @Test
    public void fromNameMatchesConstantThenDisplayName() {
        assertEquals(DeviceModel.AMAZFIT_T_REX, DeviceModel.fromName("Amazfit T-Rex"));
        assertEquals(DeviceModel.MI_BAND_5, DeviceModel.fromName("Mi Smart Band 5"));
        assertEquals(DeviceModel.AMAZFIT_VERGE_L, DeviceModel.fromName("Amazfit Verge Lite"));
        assertEquals(DeviceModel.MI_BAND_2, DeviceModel.fromName(null));
        assertNull(DeviceModel.fromName("Some Watch"));
    }
}
