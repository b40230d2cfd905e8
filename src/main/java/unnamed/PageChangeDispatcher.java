package unnamed;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Fans out each page event to every registered callback, in list order.
 */
public final class PageChangeDispatcher extends ViewPager2.e {

    public final List<ViewPager2.e> callbacks;

    /**
     * i is only the initial capacity of the callback list.
     */
    public PageChangeDispatcher(int i) {
        this.callbacks = new ArrayList<>(i);
    }

    @Override
    public void b(int i, float f, int i2) {
        try {
            for (ViewPager2.e callback : this.callbacks) {
                callback.b(i, f, i2);
            }
        } catch (ConcurrentModificationException e) {
            rethrowDispatchError(e);
            // Never reached, because rethrowDispatchError always throws.
            throw null;
        }
    }

    @Override
    public void c(int i) {
        try {
            for (ViewPager2.e callback : this.callbacks) {
                callback.c(i);
            }
        } catch (ConcurrentModificationException e) {
            rethrowDispatchError(e);
            throw null;
        }
    }

    @Override
    public void a(int i) {
        try {
            for (ViewPager2.e callback : this.callbacks) {
                callback.a(i);
            }
        } catch (ConcurrentModificationException e) {
            rethrowDispatchError(e);
            throw null;
        }
    }

    public final void rethrowDispatchError(ConcurrentModificationException concurrentModificationException) {
        // Adding or removing a callback during dispatch surfaces as
        // ConcurrentModificationException, and it is rethrown here as an IllegalStateException.
        throw new IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", concurrentModificationException);
    }
}
