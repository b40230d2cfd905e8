package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.material.appbar.AppBarLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.MainActivity2;

/**
 * The drawer base follows the hooks its screens override where a user sees it.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerHooksTest {

    /** The scroll range of the screen's app bar: above 0 when its toolbar scrolls away. */
    private static int appBarScrollRange(Activity activity) {
        ShadowLooper.idleMainLooper();
        return MainActivity2.findView(activity.findViewById(android.R.id.content), AppBarLayout.class)
                .getTotalScrollRange();
    }

    /**
     * showsAppBar: the step screen (false) lets its toolbar scroll away with the content; the
     * pulse screen (true) keeps it.
     */
    @Test
    public void appBarScrollsAwayOnlyWhereScreenDoesNotKeepIt() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(appBarScrollRange(Robolectric.buildActivity(StepActivity.class).setup().get()) > 0);
        assertEquals(0, appBarScrollRange(Robolectric.buildActivity(PulseActivity.class).setup().get()));
    }
}
