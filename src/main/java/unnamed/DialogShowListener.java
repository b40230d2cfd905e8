/*
 * When the find-device dialog is shown, posts a ViewRevealTask on the fragment's binding root
 * view. The task is delayed by the platform's short animation duration.
 */
package unnamed;

import android.content.DialogInterface;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final FindDeviceDialogFragment dialogFragment;

    public DialogShowListener(FindDeviceDialogFragment fragment) {
        dialogFragment = fragment;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        dialogFragment.binding.getRoot().postDelayed(new ViewRevealTask(dialogFragment),
                dialogFragment.getResources().getInteger(android.R.integer.config_shortAnimTime));
    }
}
