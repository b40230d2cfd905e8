/*
 * Enlarges the touchable area of view by 50 pixels on every side and installs that area on
 * delegateView as a TouchDelegate. run should execute after layout, because getHitRect reads the
 * view's current bounds.
 */
package unnamed;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public class TouchAreaExpander implements Runnable {
    public final View view;
    public final View delegateView;

    public TouchAreaExpander(final View view, final View delegateView) {
        this.view = view;
        this.delegateView = delegateView;
    }

    @Override
    public void run() {
        final Rect r = new Rect();
        // The hit rect is in the parent's coordinates; for example, 10,10,40,40 becomes
        // -40,-40,90,90 after the expansion.
        view.getHitRect(r);
        final int TOUCH_AREA_SIZE = 50;
        r.top -= TOUCH_AREA_SIZE;
        r.bottom += TOUCH_AREA_SIZE;
        r.left -= TOUCH_AREA_SIZE;
        r.right += TOUCH_AREA_SIZE;
        final TouchDelegate touchDelegate = new TouchDelegate(r, view);
        delegateView.setTouchDelegate(touchDelegate);
    }
}
