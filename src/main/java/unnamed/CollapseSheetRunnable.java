/*
 * Runnable that reads the fragment's sheet behavior when it runs and moves it to state 5.
 */
package unnamed;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class CollapseSheetRunnable implements Runnable {
    public final BottomEditorDialogFragment holder;

    public CollapseSheetRunnable(BottomEditorDialogFragment holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        BottomSheetBehavior sheetBehavior = this.holder.sheetBehavior;
        // A null behavior makes the run do nothing instead of throwing.
        if (sheetBehavior != null) {
            sheetBehavior.setState(5);
        }
    }
}
