package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ViewIds2;

@RunWith(RobolectricTestRunner.class)
public class PinnedIdsTest {

    /** Ids the code holds as numbers resolve to the resources of the same name. */
    @Test
    public void numericIdsResolveThroughTheAppsResources() {
        Resources res = ApplicationProvider.getApplicationContext().getResources();
        assertEquals("icon_frame", res.getResourceEntryName(ViewIds2.icon_frame));
    }
}
