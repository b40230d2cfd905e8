package unnamed;

import android.content.DialogInterface;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Once the sheet is shown, opens it fully and lets the fragment fill in its content.
 */
public final class BottomEditorShowListener implements DialogInterface.OnShowListener {
    public final BottomEditorDialogFragment fragment;

    public BottomEditorShowListener(BottomEditorDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        if (fragment.sheetBehavior != null) {
            fragment.sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        fragment.setupContent((BottomSheetDialog) dialog);
    }
}
