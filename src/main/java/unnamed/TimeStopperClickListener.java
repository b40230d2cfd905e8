/*
 * Click handler that opens the time picker for the "pref_time_stopper_time" preference. It seeds
 * the picker with the time button's current text and the stopper time saved in the fragment's
 * settings. The fragment must be attached and have its view, since requireActivity throws
 * otherwise and getView returns null.
 */
package unnamed;

import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.dialog.MiBandTimePickerDialogFragment;

public final class TimeStopperClickListener implements View.OnClickListener {
    public final FragmentHolder fragmentHolder;

    public TimeStopperClickListener(FragmentHolder fragmentHolder) {
        this.fragmentHolder = fragmentHolder;
    }

    @Override
    public final void onClick(View it) {
        FragmentManager fragmentManager = fragmentHolder.getFragment().requireActivity().getSupportFragmentManager();
        Fragment fragment = fragmentHolder.getFragment();
        Button button = (Button) fragment.getView().findViewById(R.id.timeTimeStopperText);
        MiBandTimePickerDialogFragment.showTimePicker(fragmentManager, fragment, 2, "pref_time_stopper_time", button.getText().toString(), fragmentHolder.getFragment().getSettings().getTimeStopperTime());
    }
}
