/*
 * Shows or hides the bottom navigation bar of NotificationEditActivity as the soft keyboard
 * appears and disappears, checked on every global layout pass.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import hu.selronia.mibandage.ui.NotificationEditActivity;

public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    public final NotificationEditActivity activity;

    public KeyboardVisibilityListener(NotificationEditActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout()
    {
        NotificationEditActivity activity = this.activity;
        final Rect r = new Rect();

        final View contentView = activity.findViewById(2131296769);
        // r receives the part of the window that is still visible.
        contentView.getWindowVisibleDisplayFrame(r);

        // This is the height hidden below the visible frame: with a root height of 2000 px and
        // r.bottom at 1400, heightDiff is 600, which is above 300, so the keyboard counts as
        // shown.
        final int heightDiff = contentView.getRootView().getHeight() - r.bottom;
        // The keyboard counts as shown when it covers more than 15% of the root height.
        final boolean keyboardShown = heightDiff > 0.15 * contentView.getRootView().getHeight();

        if (keyboardShown)
        {
            // While the name field has focus, the bar stays shown even with the keyboard up.
            if (activity.getCurrentFocus() == activity.nameInput)
            {
                activity.showBottomNavigation();
            }
            else
            {
                // The slide starts only when the bar rests at 0, so repeated layout passes do not
                // restart it; the bar moves down by its own height.
                if (activity.bottomNav.getTranslationY() == 0)
                {
                    activity.bottomNav.animate().setDuration(activity.animationDuration).setInterpolator(activity.hideInterpolator)
                            .translationY(activity.bottomNav.getHeight());
                }
            }
        }
        else
        {
            activity.showBottomNavigation();
        }
    }
}
