package unnamed;

import android.view.View;

public final class ViewRevealTask implements Runnable {
  public final FindDeviceDialogFragment dialog;

  public ViewRevealTask(FindDeviceDialogFragment dialog) {
    this.dialog = dialog;
  }
  
  @Override
  public final void run() {
    this.dialog.binding.alertCallRunnable.update();
    ((FindDeviceBindingImpl)this.dialog.binding).alertView.update();
    // Shown only after both updates run, so it appears with updated content.
    this.dialog.binding.revealView.setVisibility(View.VISIBLE);
  }
}
