/*
 * Fans each ViewPager2 page event out to every callback in its list, in list order. The list is an
 * ArrayList whose initial capacity comes from the constructor argument, and it is iterated
 * directly. A callback that adds or removes callbacks during dispatch can therefore cause a
 * ConcurrentModificationException, which is rethrown as an IllegalStateException with an
 * explanatory message.
 */
package unnamed;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public final class PageChangeDispatcher extends ViewPager2.OnPageChangeCallback {

    public final List<ViewPager2.OnPageChangeCallback> callbacks;

    public PageChangeDispatcher(int i) {
        this.callbacks = new ArrayList<>(i);
    }

    @Override
    public void onPageScrolled(int i, float f, int i2) {
        try {
            for (ViewPager2.OnPageChangeCallback callback : this.callbacks) {
                callback.onPageScrolled(i, f, i2);
            }
        } catch (ConcurrentModificationException e) {
            rethrowDispatchError(e);
            // Never reached, because rethrowDispatchError always throws. The statement only lets
            // the catch block end without falling through.
            throw null;
        }
    }

    @Override
    public void onPageSelected(int i) {
        try {
            for (ViewPager2.OnPageChangeCallback callback : this.callbacks) {
                callback.onPageSelected(i);
            }
        } catch (ConcurrentModificationException e) {
            rethrowDispatchError(e);
            throw null;
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        try {
            for (ViewPager2.OnPageChangeCallback callback : this.callbacks) {
                callback.onPageScrollStateChanged(i);
            }
        } catch (ConcurrentModificationException e) {
            rethrowDispatchError(e);
            throw null;
        }
    }

    /**
     * Declared as returning void but always throws, keeping the original exception as the cause.
     */
    public final void rethrowDispatchError(ConcurrentModificationException concurrentModificationException) {
        throw new IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", concurrentModificationException);
    }
}
