package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.MainActivity2;
import unnamed.MiBandSessionState;
import unnamed.PrefsHelper;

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

    /**
     * With a band that shows icon and text, the drawer's Text alerts opens the notifications
     * screen; Alarms and timers opens the time screen under its own title.
     */
    @Test
    public void textAlertsAndTimeOpenTheirScreens() {
        PrefsHelper.getDefaultSharedPreferences(MiBandageApp.instance).edit()
                .putString("pref_mi_band_mac_address", "C8:0F:10:11:12:13").commit();
        MiBandSessionState.setBondedDevice("Mi Band 4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.nav_text_alerts).isVisible());
        drawer.performIdentifierAction(R.id.nav_text_alerts, 0);
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        drawer.performIdentifierAction(R.id.nav_time, 0);
        Intent time = shadowOf(main).getNextStartedActivity();
        TimeActivity screen = Robolectric.buildActivity(TimeActivity.class, time).setup().get();
        assertEquals("Alarms and timers", screen.getSupportActionBar().getTitle().toString());
    }
}
