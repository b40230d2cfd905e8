/*
 * Finds child views whose start and end edges relate to the parent's edges in ways set by bit
 * flags. A callback supplies the edge coordinates and children by index, and one ViewBoundsChecker
 * owned by the finder is refilled before every test. Both lookup methods write that checker, so
 * calls should not overlap.
 */
package unnamed;

import android.view.View;

public class ViewBoundsFinder {
    public final ViewBoundsFinder.ViewBoundsCallback callback;
    public ViewBoundsChecker checker;

    /**
     * Scans from fromIndex toward toIndex, excluding toIndex. With fromIndex 5 and toIndex 0 the
     * step is -1 and children 5 to 1 are visited; equal indices skip the loop and return null.
     */
    public View findMatchingView(int fromIndex, int toIndex, int preferredBoundsFlag, int acceptableBoundsFlag) {
        int start = this.callback.getParentStart();
        int end = this.callback.getParentEnd();
        int next = toIndex > fromIndex ? 1 : -1;
        View acceptableMatch = (View)null;

        for (int i = fromIndex; i != toIndex; i += next) {
            View child = this.callback.getChildAt(i);
            int childStart = this.callback.getChildStart(child);
            int childEnd = this.callback.getChildEnd(child);
            this.checker.parentStart = start;
            this.checker.parentEnd = end;
            this.checker.childStart = childStart;
            this.checker.childEnd = childEnd;
            // A preferred match ends the search at once, before the acceptable flags are tried for
            // that child.
            if (preferredBoundsFlag != 0) {
                this.checker.flags = 0;
                this.checker.flags = preferredBoundsFlag;
                if (this.checker.matches()) {
                    return child;
                }
            }
            if (acceptableBoundsFlag != 0) {
                this.checker.flags = 0;
                this.checker.flags = acceptableBoundsFlag;
                // Each acceptable match replaces the previous one, so the one found last, nearest
                // toIndex, is kept. If only children 2 and 4 fit, scanning from 0 to 6 keeps child
                // 4.
                if (this.checker.matches()) {
                    acceptableMatch = child;
                }
            }
        }

        // Null when no child met either set of flags.
        return acceptableMatch;
    }

    public boolean isViewMatching(View view, int boundsFlag) {
        ViewBoundsFinder.ViewBoundsChecker boundsChecker = this.checker;
        int parentStart = this.callback.getParentStart();
        int parentEnd = this.callback.getParentEnd();
        int childStart = this.callback.getChildStart(view);
        int childEnd = this.callback.getChildEnd(view);
        boundsChecker.parentStart = parentStart;
        boundsChecker.parentEnd = parentEnd;
        boundsChecker.childStart = childStart;
        boundsChecker.childEnd = childEnd;
        boolean matches = false;

           // A zero flag returns false here, whereas matches() with zero flags would return true.
           if (boundsFlag != 0) {
                this.checker.flags = 0;
                this.checker.flags = boundsFlag;
                matches = this.checker.matches();
            }

        return matches;
    }

    public ViewBoundsFinder(ViewBoundsFinder.ViewBoundsCallback callback) {
        super();
        this.callback = callback;
        this.checker = new ViewBoundsFinder.ViewBoundsChecker();
    }

    public static class ViewBoundsChecker {
        public int parentStart;
        public int parentEnd;
        public int childStart;
        public int childEnd;
        public int flags = 0;

        // Each 4-bit group of flags lists the accepted compare() results
        // (1 = greater, 2 = equal, 4 = less) for one child/parent edge pair.
        public boolean matches() {
            // Zero flags set no conditions, so every child passes.
            if (this.flags != 0) {
                // Example: flags 2 requires childStart equal to parentStart; with both at 10,
                // compare returns 2, and 2 & 2 is nonzero, so this test passes and the other
                // groups, whose bits are zero, are skipped.
                if ((this.flags & 7) != 0 && (this.flags & this.compare(this.childStart, this.parentStart) << 0) == 0) {
                    return false;
                }
                // Shifting the compare result by 4 lines it up with the second group's bits, 112;
                // the next two groups use shifts of 8 and 12 in the same way.
                if ((this.flags & 112) != 0 && (this.flags & this.compare(this.childStart, this.parentEnd) << 4) == 0) {
                    return false;
                }
                if ((this.flags & 1792) != 0 && (this.flags & this.compare(this.childEnd, this.parentStart) << 8) == 0) {
                    return false;
                }
                if ((this.flags & 28672) != 0 && (this.flags & this.compare(this.childEnd, this.parentEnd) << 12) == 0) {
                    return false;
                }
            }

            return true;
        }

        public int compare(int x, int y) {
            // Each outcome is a single bit, so flags can accept several at once, e.g. 1 | 2 = 3
            // means greater than or equal.
            return x > y ? 1 : (x == y ? 2 : 4);
        }

        public ViewBoundsChecker() {
        }
    }

    /**
     * Supplies the edge positions of the parent and of each child, and the child at a given index.
     */
    public interface ViewBoundsCallback {
        int getChildStart(View view);

        int getChildEnd(View view);

        int getParentStart();

        int getParentEnd();

        View getChildAt(int index);
    }
}
