package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Cancel of the band battery settings dialog: keeps the stored preferences and answers the target
 * fragment with RESULT_CANCELED, so no battery check starts.
 */
public final class NegativeButtonListener implements DialogInterface.OnClickListener {
    public final ActionSettingsDialog dialog;

    public NegativeButtonListener(ActionSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        if (dialog.getTargetFragment() != null) {
            dialog.getTargetFragment().onActivityResult(dialog.requestCode, Activity.RESULT_CANCELED, null);
        }
    }
}
