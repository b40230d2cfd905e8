/*
 * Sorts items into reading order by their bounds: top edge first, then left, bottom and right,
 * with rtl reversing both horizontal comparisons. Bounds come from the provider, which must be a
 * FocusOrder.NodeBoundsAdapter. They are written into two reused Rect fields, so one instance must
 * not compare on two threads at once.
 */
package unnamed;

import android.graphics.Rect;

import java.util.Comparator;

public class RectOrderComparator<T> implements Comparator<T> {

    public final boolean rtl;
    public final BoundsProvider<T> boundsProvider;

    public final Rect firstRect = new Rect();
    public final Rect secondRect = new Rect();

    public RectOrderComparator(boolean rtl, BoundsProvider<T> boundsProvider) {
        this.rtl = rtl;
        this.boundsProvider = boundsProvider;
    }

    @Override
    public int compare(T t0, T t1) {
        final Rect firstRect = this.firstRect;
        final Rect secondRect = this.secondRect;
        FocusOrder.NodeBoundsAdapter adapter = (FocusOrder.NodeBoundsAdapter) boundsProvider;
        adapter.obtainBounds(t0, firstRect);
        adapter.obtainBounds(t1, secondRect);
        if (firstRect.top < secondRect.top) {
            return -1;
        } else if (firstRect.top > secondRect.top) {
            return 1;
        } else if (firstRect.left < secondRect.left) {
            // With equal tops and lefts of 10 and 50, left-to-right returns -1 and the first item
            // comes first, while rtl returns 1 and the item further right leads.
            return rtl ? 1 : -1;
        } else if (firstRect.left > secondRect.left) {
            return !rtl ? 1 : -1;
        } else if (firstRect.bottom < secondRect.bottom) {
            return -1;
        } else if (firstRect.bottom > secondRect.bottom) {
            return 1;
        } else if (firstRect.right < secondRect.right) {
            return rtl ? 1 : -1;
        } else if (firstRect.right > secondRect.right) {
            return !rtl ? 1 : -1;
        } else {
            return 0;
        }
    }
}
