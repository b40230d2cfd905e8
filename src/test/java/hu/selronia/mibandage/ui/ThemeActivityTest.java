package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import hu.selronia.mibandage.ForegroundService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ColorPalette;
import unnamed.ColorPickerDialog;
import unnamed.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {

    /** Picks the palette colour at index in the colour dialog the screen opened. */
    static String pick(ThemeActivity activity, int index) {
        ColorPickerDialog dialog = (ColorPickerDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("MiBandColorDialogFragment");
        dialog.onItemClick(null, null, index, index);
        return ColorPalette.instance.colors[index].name;
    }

    /**
     * A window background picked on the theme tab is stored, ThemeActivity restarts, and the
     * restarted screen's window shows the colour.
     */
    @Test
    public void pickedWindowBackgroundAppliesOnRestart() {
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        activity.findViewById(R.id.btn_bg_color).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String color = pick(activity, 3);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(color, PrefsHelper.getDefaultSharedPreferences(activity)
                .getString("pref_theme_window_background", null));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThemeActivity.class.getName(), restart.getComponent().getClassName());
        ThemeActivity restarted = Robolectric.buildActivity(ThemeActivity.class, restart).setup().get();
        assertEquals(ColorPalette.getColorId(color),
                ((ColorDrawable) restarted.getWindow().getDecorView().getBackground()).getColor());
    }

    /**
     * Switching the ongoing notification on and picking its colour stores both, asks the
     * service side to update it, and the foreground service's notification carries the colour.
     */
    @Test
    public void ongoingNotificationSwitchAndColour() {
        MiBandageApp app = ApplicationProvider.getApplicationContext();
        Intent intent = new Intent(app, ThemeActivity.class)
                .putExtra("hu.selronia.mibandage.extra.TAB_NOTIFICATION", true);
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.foreground_service_nls_switch).performClick();
        assertTrue(MiBandageApp.getSettings().getForegroundServiceNls());
        boolean update = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            update |= "hu.selronia.mibandage.action.ONGOING_NOTIFICATION_UPDATE".equals(sent.getAction());
        }
        assertTrue(update);

        activity.findViewById(R.id.foreground_service_color).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String color = pick(activity, 5);
        assertEquals(color, MiBandageApp.getSettings().getForegroundServiceNlsColor());

        ForegroundService service = Robolectric.buildService(ForegroundService.class).create()
                .startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(ColorPalette.getColorId(color), notification.color);
    }
}
