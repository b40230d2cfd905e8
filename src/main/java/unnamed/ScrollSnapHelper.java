package unnamed;

import android.graphics.PointF;
import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Snaps the child nearest the RecyclerView's center onto that center. A fling moves by an
 * estimated number of items.
 */
public class ScrollSnapHelper extends SnapHelper {
    public OrientationHelper mVerticalHelper;
    public OrientationHelper mHorizontalHelper;

    @Override
    public int[] calculateDistanceToFinalSnap(
            RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        // Each axis gets a distance only when its layout-manager check holds. The other axis stays
        // 0, so there is no scroll along it.
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToCenter(targetView, getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToCenter(targetView, getVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }

        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // When both checks hold, only the vertical helper is used.
        if (layoutManager.canScrollVertically()) {
            return findCenterView(layoutManager, getVerticalHelper(layoutManager));
        } else if (layoutManager.canScrollHorizontally()) {
            return findCenterView(layoutManager, getHorizontalHelper(layoutManager));
        }
        return null;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // Without a ScrollVectorProvider the direction of growing positions is unknown, so no
        // fling target is picked.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return RecyclerView.NO_POSITION;
        }

        final int itemCount = layoutManager.getItemCount();
        if (itemCount == 0) {
            return RecyclerView.NO_POSITION;
        }

        final View currentView = findSnapView(layoutManager);
        if (currentView == null) {
            return RecyclerView.NO_POSITION;
        }

        final int currentPosition = layoutManager.getPosition(currentView);
        if (currentPosition == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION;
        }

        RecyclerView.SmoothScroller.ScrollVectorProvider vectorProvider =
                (RecyclerView.SmoothScroller.ScrollVectorProvider) layoutManager;
        // deltaJumps sign comes from the velocity which may not match the order of children in
        // the LayoutManager. To overcome this, we ask for a vector from the LayoutManager to
        // get the direction.
        PointF vectorForEnd = vectorProvider.computeScrollVectorForPosition(itemCount - 1);

        if (vectorForEnd == null) {
            // cannot get a vector for the given position.
            return RecyclerView.NO_POSITION;
        }

        int deltaJumpsX = 0;
        if (layoutManager.canScrollHorizontally()) {
            deltaJumpsX = estimateNextPositionDiffForFling(layoutManager,
                    getHorizontalHelper(layoutManager), velocityX, 0);
            // A negative end vector means higher positions lie toward the start, so the jump is
            // flipped to move through positions in the fling's direction.
            if (vectorForEnd.x < 0) {
                deltaJumpsX = -deltaJumpsX;
            }
        }

        int deltaJumpsY = 0;
        if (layoutManager.canScrollVertically()) {
            deltaJumpsY = estimateNextPositionDiffForFling(layoutManager,
                    getVerticalHelper(layoutManager), 0, velocityY);
            if (vectorForEnd.y < 0) {
                deltaJumpsY = -deltaJumpsY;
            }
        }

        // the vertical estimate wins when the layout can scroll vertically
        if (layoutManager.canScrollVertically()) {
            deltaJumpsX = deltaJumpsY;
        }

        // A fling too short to pass one child gives no target position.
        if (deltaJumpsX == 0) {
            return RecyclerView.NO_POSITION;
        }

        // Example: current 5 with a jump of -8 gives -3, which is clamped to 0 below.
        int targetPos = currentPosition + deltaJumpsX;

        // Keep the target inside the adapter range.
        if (targetPos < 0) {
            targetPos = 0;
        }

        if (targetPos >= itemCount) {
            targetPos = itemCount - 1;
        }
        return targetPos;
    }

    /**
     * Distances from the center of the child to the center of the parent, negative values are before them, positive are after them
     */
    public final int distanceToCenter(View targetView, OrientationHelper helper) {
        // Example: start 100 and size 200 give a child center of 200. With padding 0 and space 300
        // the container center is 150, so the result is 50. Integer division rounds odd sizes
        // down.
        final int childCenter = helper.getDecoratedStart(targetView)
                + (helper.getDecoratedMeasurement(targetView) / 2);
        final int containerCenter;
        containerCenter = helper.getStartAfterPadding()
                + helper.getTotalSpace() / 2;
        return childCenter - containerCenter;
    }

    public final int estimateNextPositionDiffForFling(RecyclerView.LayoutManager layoutManager,
                                                      OrientationHelper helper, int velocityX, int velocityY) {
        // Flings from the origin with unbounded limits, so the final X and Y are the whole
        // distance this velocity would travel. Callers pass one velocity as 0, so the larger
        // absolute value belongs to the other axis.
        int[] distances = calculateScrollDistance(velocityX, velocityY);
        float distancePerChild = computeDistancePerChild(layoutManager,
                helper);
        // Guards the division below. The measurement returns 1 when it cannot measure.
        if (distancePerChild <= 0) {
            return 0;
        }
        int distance =
                Math.abs(distances[0]) > Math.abs(distances[1]) ? distances[0] : distances[1];
        // The sign follows the fling distance. Example: 1050 px at 300 px per child is 3.5, which
        // rounds to 4 items.
        return (int) Math.round(distance / distancePerChild);
    }

    /**
     * Return the child view that is currently closest to the center of this parent.
     *
     * @param layoutManager The {@link RecyclerView.LayoutManager} to which this snap helper is attached.
     * @param helper        The relevant {@link OrientationHelper} for the attached
     *                      {@link RecyclerView.LayoutManager}.
     * @return The child view that is currently closest to the center of this parent.
     */
    public final View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        // Only attached children are searched. An empty layout yields null.
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }

        View closestChild = null;
        final int center;
        center = helper.getStartAfterPadding()
                + helper.getTotalSpace() / 2;
        int absClosest = Integer.MAX_VALUE;

        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            int childCenter = helper.getDecoratedStart(child)
                    + (helper.getDecoratedMeasurement(child) / 2);
            int absDistance = Math.abs(childCenter - center);

            /** if child center is closer than previous closest, set it as closest  **/
            if (absDistance < absClosest) {
                // The comparison is strict, so on a tie the earlier child is kept.
                absClosest = absDistance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    /**
     * Average size in pixels of one attached child along the helper's axis.
     *
     * @param layoutManager The {@link RecyclerView.LayoutManager} attached to the
     *                      {@link RecyclerView}.
     * @param helper        The {@link OrientationHelper} that is created from the
     *                      LayoutManager.
     * @return The average distance per child, or 1 if it can not be measured.
     */
    private float computeDistancePerChild(RecyclerView.LayoutManager layoutManager,
                                          OrientationHelper helper) {
        View minPosView = null;
        View maxPosView = null;
        int minPos = Integer.MAX_VALUE;
        int maxPos = Integer.MIN_VALUE;
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return 1f;
        }

        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            final int pos = layoutManager.getPosition(child);
            // Children without an adapter position are left out of the span.
            if (pos == RecyclerView.NO_POSITION) {
                continue;
            }
            if (pos < minPos) {
                minPos = pos;
                minPosView = child;
            }
            if (pos > maxPos) {
                maxPos = pos;
                maxPosView = child;
            }
        }

        if (minPosView == null || maxPosView == null) {
            return 1f;
        }

        // Min and max are taken because the lowest-position child can sit after the highest one in
        // a reversed layout.
        int start = Math.min(helper.getDecoratedStart(minPosView),
                helper.getDecoratedStart(maxPosView));
        int end = Math.max(helper.getDecoratedEnd(minPosView),
                helper.getDecoratedEnd(maxPosView));
        int distance = end - start;
        if (distance == 0) {
            return 1f;
        }
        // Example: positions 3 to 6 spanning 0 to 800 px give 800 / 4 = 200 px per child.
        return 1f * distance / (maxPos - minPos + 1);
    }

    public final OrientationHelper getHorizontalHelper(
            RecyclerView.LayoutManager layoutManager) {
        // The helper is cached and rebuilt only when a different layout manager is passed.
        if (mHorizontalHelper == null || mHorizontalHelper.getLayoutManager() != layoutManager) {
            mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return mHorizontalHelper;
    }

    public final OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mVerticalHelper == null || mVerticalHelper.getLayoutManager() != layoutManager) {
            mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return mVerticalHelper;
    }
}
