package unnamed;

import android.view.View;

public final class ViewRevealTask implements Runnable {
  public final FindDeviceDialogFragment dialog;

  public ViewRevealTask(FindDeviceDialogFragment dialog) {
    this.dialog = dialog;
  }
  
  @Override
  public final void run() {
    this.dialog.binding.vibrateButton.show();
    ((FloatingActionsBinding)this.dialog.binding).vibrateFindButton.show();
    // Shown only after both buttons, so it appears with them.
    this.dialog.binding.alertCallButton.setVisibility(View.VISIBLE);
  }
}
