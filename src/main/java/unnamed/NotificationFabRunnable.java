/*
 * Runnable that shows the activity's floating action button when it runs, if the button reference
 * has been set; otherwise it does nothing.
 */
package unnamed;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import hu.selronia.mibandage.ui.NotificationActivity;

public final class NotificationFabRunnable implements Runnable {
    public final NotificationActivity activity;

    public NotificationFabRunnable(NotificationActivity notificationActivity) {
        this.activity = notificationActivity;
    }

    @Override
    public final void run() {
        FloatingActionButton floatingActionButton = this.activity.fab;
        if (floatingActionButton != null) {
            floatingActionButton.show();
        }
    }
}
