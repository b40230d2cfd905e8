/*
 * Checks the two start-up branches of the application object. Without the content provider
 * attached, onCreate has already registered the screen-on receiver and broadcast the
 * service-restart action. Once the provider is set up and onCreate is called again, the UI branch
 * publishes the touch shortcut.
 */
package hu.selronia.mibandage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MiBandageAppTest {

    /** A process without the content provider is the service side: it registers the system receivers and restarts the services. */
    @Test
    public void serviceProcessRegistersReceiversAndSendsRestart() {
        MiBandageApp app = ApplicationProvider.getApplicationContext();
        // Robolectric creates the application before the test without attaching any provider, so
        // this flag is false and the start-up onCreate already took the service branch that the
        // loops below inspect.
        assertFalse(app.contentProviderAttached);
        boolean screenOn = false;
        // The ORed flag turns true as soon as one registered AndroidBroadcastReceiver listens for
        // SCREEN_ON, whatever order the registrations were made in.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            screenOn |= wrapper.broadcastReceiver instanceof AndroidBroadcastReceiver
                    && wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_ON);
        }
        assertTrue(screenOn);
        boolean restart = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            restart |= "hu.selronia.mibandage.action.SERVICE_RESTART".equals(intent.getAction());
        }
        assertTrue(restart);
    }

    /** Where the content provider is attached, onCreate takes the UI branch and adds the touch shortcut. */
    @Test
    public void uiProcessAddsTouchShortcut() {
        MiBandageApp app = ApplicationProvider.getApplicationContext();
        // The provider must be set up before onCreate is called again; otherwise the flag stays
        // false and onCreate takes the service branch a second time.
        Robolectric.setupContentProvider(MiBandageContentProvider.class);
        assertTrue(app.contentProviderAttached);
        app.onCreate();
        boolean touch = false;
        for (ShortcutInfo info : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            touch |= "shortcut_touch".equals(info.getId());
        }
        assertTrue(touch);
    }
}
