/*
 * Click handler for the find-device dialog's button. It starts the button's animated drawable,
 * reads three find-vibration preferences (defaults 400, 1200 and 2), and sends them as an int
 * array extra with the ALERT_VIBRATE_DEFINED action to MiBandIntentService. The clicked view must
 * be a FloatingActionButton whose drawable is Animatable, or the casts throw ClassCastException.
 */
package unnamed;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;

import java.util.Objects;

public final class VibrateClickListener implements View.OnClickListener {
    public final FindDeviceDialogFragment fragment;
    public VibrateClickListener(FindDeviceDialogFragment findDeviceDialogFragment) {
        this.fragment = findDeviceDialogFragment;
    }
    @Override
    public final void onClick(View view) {
        Fragment findDeviceDialogFragment = this.fragment;
        Objects.requireNonNull(findDeviceDialogFragment);
        ((Animatable) ((FloatingActionButton) view).getDrawable()).start();
        // Preferences are read on every click, so a changed setting applies to the next vibration
        // without reopening the dialog.
        MiBandPreferences settings = MiBandageApp.getSettings();
        Intent intent = new Intent(findDeviceDialogFragment.getActivity(), MiBandIntentService.class);
        intent.setAction(MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED.toString());
        // Vibration pattern: intensity, pause, number of repeats
        intent.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE", new int[]{settings.getInt("pref_mi_band_find_vibration_intensity", 400), settings.getInt("pref_mi_band_find_vibration_pause", 1200), settings.getInt("pref_mi_band_find_vibration_times", 2)});
        // The application context is used to start the service, so the service start does not
        // depend on the dialog's activity staying alive.
        MiBandIntentService.startServiceOrForeground(findDeviceDialogFragment.getActivity().getApplicationContext(), intent, false);
    }
}
