/*
 * Checks that the launcher adds the band page under its class's simple name, resumed and shown. It
 * also checks that the drawer's activity item starts the step screen, and that this screen reaches
 * the resumed state when built from the started intent.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import com.google.android.material.navigation.NavigationView;

import hu.selronia.mibandage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.BandSettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The launcher shows the band page, and a drawer item opens its screen. */
    @Test
    public void launcherShowsBandPageAndDrawerOpensScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BandSettingsFragment bandPage = (BandSettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BandSettingsFragment.class.getSimpleName());
        assertNotNull(bandPage);
        // The page must be at the resumed lifecycle state and also have a view that is actually
        // shown.
        assertTrue(bandPage.isResumed());
        assertTrue(bandPage.getView().isShown());

        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        navigationView.getMenu().performIdentifierAction(R.id.nav_activity, 0);
        // Robolectric records the start instead of launching it, so the screen is built from that
        // intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StepActivity.class.getName(), started.getComponent().getClassName());
        StepActivity screen = Robolectric.buildActivity(StepActivity.class, started).setup().get();
        assertEquals(Lifecycle.State.RESUMED, screen.getLifecycle().getCurrentState());
    }
}
