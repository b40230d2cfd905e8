/*
 * Checks the diagnostics screen against simulated permissions and broadcasts. A permission granted
 * before launch shows as checked, while a denied one does not. The screen's query to the
 * notification listener must appear among the sent broadcasts, and a result broadcast must check
 * the listener row. A permission's button must then start the system's app details screen.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.test.core.app.ApplicationProvider;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticActivityTest {

    /**
     * Diagnostics shows which permissions are granted, asks the listener service whether it has
     * notification access and shows its answer, and a granted permission's button opens the app
     * details screen.
     */
    @Test
    public void showsPermissionAndListenerState() {
        MiBandageApp app = ApplicationProvider.getApplicationContext();
        // Only contacts is granted and call log stays denied, which gives one checked and one
        // unchecked row.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        DiagnosticActivity activity = Robolectric.buildActivity(DiagnosticActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((AppCompatCheckedTextView) activity.findViewById(R.id.diagnostic_contacts_check)).isChecked());
        assertFalse(((AppCompatCheckedTextView) activity.findViewById(R.id.diagnostic_call_log_check)).isChecked());

        boolean asked = false;
        // The query is recognised by its action among every broadcast the app has sent so far, and
        // any match sets asked.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            asked |= "hu.selronia.mibandage.action.CHECK_NOTIFICATION_LISTENER_SERVICE".equals(sent.getAction());
        }
        assertTrue(asked);
        // Answers as the listener service would, with access enabled; idling then delivers the
        // broadcast to the screen's receiver.
        app.sendBroadcast(new Intent("hu.selronia.mibandage.action.CHECK_NOTIFICATION_LISTENER_SERVICE_RESULT")
                .putExtra("hu.selronia.mibandage.extra.NOTIFICATION_ACCESS_ENABLED", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((AppCompatCheckedTextView) activity.findViewById(R.id.diagnostic_listener_check)).isChecked());

        // Robolectric's package manager resolves nothing for the app details intent by default, so
        // a settings activity is registered for it, with the default category and a package URI
        // for this app.
        android.content.pm.ResolveInfo settingsApp = new android.content.pm.ResolveInfo();
        settingsApp.activityInfo = new android.content.pm.ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "com.android.settings.AppInfo";
        settingsApp.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        settingsApp.activityInfo.applicationInfo.packageName = "com.android.settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .setData(android.net.Uri.fromParts("package", app.getPackageName(), null)),
                settingsApp);
        // Contacts is granted, so its button leads to the app details screen.
        activity.findViewById(R.id.diagnostic_contacts_button).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    }
}
