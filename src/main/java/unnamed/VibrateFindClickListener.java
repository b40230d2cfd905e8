/*
 * Opens a vibration dialog from the find-device dialog, passing the stored intensity, pause and
 * repeat settings with defaults of 400, 1200 and 2.
 */
package unnamed;

import android.view.View;

import hu.selronia.mibandage.MiBandageApp;

public final class VibrateFindClickListener implements View.OnClickListener {

    public final FindDeviceDialogFragment fragment;


    public VibrateFindClickListener(FindDeviceDialogFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public final void onClick(View view) {
        FindDeviceDialogFragment fragment = this.fragment;
        // With no activity the fragment is detached, so there is no fragment manager to show a
        // dialog with.
        if (fragment.getActivity() == null) {
            return;
        }

        VibrateDialogFragment vibrateDialogFragment = (VibrateDialogFragment) fragment.getActivity().getSupportFragmentManager().findFragmentByTag(VibrateDialogFragment.class.getSimpleName());

        // The tag lookup prevents a second dialog while one is already shown; the lifecycle checks
        // skip showing while the fragment or its activity is going away.
        if (vibrateDialogFragment == null && fragment.isResumed() && !fragment.isRemoving() && fragment.getActivity() != null && !fragment.getActivity().isDestroyed() && !fragment.getActivity().isFinishing()) {
            MiBandPreferences preferences = MiBandageApp.getSettings();
            VibrateDialogFragment.newInstance(fragment, 6, 2131298075, preferences.getInt("pref_mi_band_find_vibration_intensity", 400), preferences.getInt("pref_mi_band_find_vibration_pause", 1200), preferences.getInt("pref_mi_band_find_vibration_times", 2)).show(fragment.getActivity().getSupportFragmentManager(), VibrateDialogFragment.class.getSimpleName());
        }
    }
}
