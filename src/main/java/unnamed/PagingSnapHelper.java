/*
 * Snaps a RecyclerView so that a child's center lines up with the container's center, moving
 * toward the next child in the fling direction. findTargetSnapPosition picks the target from the
 * children around the center and the fling velocity. createScroller builds a fast smooth scroller
 * whose onTargetFound applies calculateDistanceToFinalSnap. Both rely on distanceToCenter through
 * orientation helpers that are cached per layout manager.
 */
package unnamed;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PagingSnapHelper extends SnapScroller2 {
    public OrientationHelper verticalHelper;
    public OrientationHelper horizontalHelper;

    /**
     * Signed distance of the child's center from the container's padded center; a positive value
     * means the child lies past the center. Example: start 0 and total space 1000 give a center of
     * 500; a child starting at 450 with measurement 200 has center 550, so the result is 50.
     */
    public final int distanceToCenter(View targetView, OrientationHelper helper) {
        int childCenter = helper.getDecoratedStart(targetView)
                + (helper.getDecoratedMeasurement(targetView) / 2);
        int containerCenter = helper.getStartAfterPadding()
                + (helper.getTotalSpace() / 2);
        return childCenter - containerCenter;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        // Each axis gets a distance only if the layout manager scrolls along it, so a vertical
        // list yields {0, dy}.
        int[] r = new int[2];

        if (layoutManager.canScrollHorizontally()) {
            r[0] = distanceToCenter(targetView, getHorizontalHelper(layoutManager));
        } else {
            r[0] = 0;
        }

        if (layoutManager.canScrollVertically()) {
            r[1] = distanceToCenter(targetView, getVerticalHelper(layoutManager));
        } else {
            r[1] = 0;
        }

        return r;
    }


    /**
     * Returns null when there are no attached children. Otherwise it returns the child whose
     * center is nearest the container center, keeping the earlier child on a tie because the
     * comparison is strict.
     */
    public final View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();

        if (childCount == 0) return null;

        View closestChild = null;
        final int center = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
        int absClosest = Integer.MAX_VALUE;

        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            int childCenter = helper.getDecoratedStart(child) + helper.getDecoratedMeasurement(child) / 2;
            int absDistance = Math.abs(childCenter - center);

            if (absDistance < absClosest) {
                absClosest = absDistance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        throw null;
    }

    @Override
    public RecyclerView.SmoothScroller createScroller(RecyclerView.LayoutManager layoutManager) {
        // The scroller needs a ScrollVectorProvider; without one, no scroller is created.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return null;
        }
        return new SmoothScroller(recyclerView.getContext()){

            @Override
            public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel; at 400 dpi this is 0.25 ms, and
                // calculateTimeForScrolling below caps each computed time at 100 ms.
                return 100f / displayMetrics.densityDpi;
            }

            @Override
            public int calculateTimeForScrolling(int dx) {
                return Math.min(100, super.calculateTimeForScrolling(dx));
            }

            @Override
            public void onTargetFound(View targetView, RecyclerView.State state,
                                 RecyclerView.SmoothScroller.Action action) {
                RecyclerView.LayoutManager layoutManager = PagingSnapHelper.this.recyclerView.getLayoutManager();
                // Scrolls by the snap distance and times the deceleration on the larger axis; a
                // zero time leaves the action unchanged.
                int[] snapDistances = calculateDistanceToFinalSnap(layoutManager, targetView);
                int dx = snapDistances[0];
                int dy = snapDistances[1];
                int time = calculateTimeForDeceleration(Math.max(Math.abs(dx), Math.abs(dy)));
                if (time > 0) {
                    action.update(dx, dy, time, decelerateInterpolator);
                }
            }
        };
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX,
                                      int velocityY) {
        int itemCount = layoutManager.getItemCount();
        if (itemCount == 0) return RecyclerView.NO_POSITION;

        OrientationHelper orientationHelper;
        // Vertical scrolling takes precedence when the layout manager allows both axes.
        if (layoutManager.canScrollVertically())
            orientationHelper =  getVerticalHelper(layoutManager);
        else
            if (layoutManager.canScrollHorizontally())
                orientationHelper =  getHorizontalHelper(layoutManager);
            else orientationHelper = null;

        if (orientationHelper == null) return RecyclerView.NO_POSITION;

        int childCount = layoutManager.getChildCount();
        boolean forwardDirection;
        View closestChildBeforeCenter = null;
        int distanceBefore = Integer.MIN_VALUE;
        View closestChildAfterCenter = null;
        int distanceAfter = Integer.MAX_VALUE;

        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            if (child == null) {
                continue;
            }
            int distance = distanceToCenter(child, orientationHelper);

            // A child exactly at the center (distance 0) counts as both the nearest-before and the
            // nearest-after child.
            if (distance <= 0 && distance > distanceBefore) {

                distanceBefore = distance;
                closestChildBeforeCenter = child;
            }
            if (distance >= 0 && distance < distanceAfter) {
                distanceAfter = distance;
                closestChildAfterCenter = child;
            }
        }

        // Velocity is read from the horizontal axis whenever horizontal scrolling is possible,
        // even though the helper above prefers vertical.
        forwardDirection = layoutManager.canScrollHorizontally() ? velocityX > 0 : velocityY > 0;

        // A forward fling takes the nearest child at or after the center; a backward fling takes
        // the nearest at or before it.
        if (forwardDirection && closestChildAfterCenter != null) {
            return layoutManager.getPosition(closestChildAfterCenter);
        }
        if (!forwardDirection && closestChildBeforeCenter != null) {
            return layoutManager.getPosition(closestChildBeforeCenter);
        }

        // When the wanted side has no child, start from the child on the other side and step one
        // position from it.
        View visibleView = forwardDirection ? closestChildBeforeCenter : closestChildAfterCenter;
        if (visibleView == null) {
            return RecyclerView.NO_POSITION;
        }
        int visiblePosition = layoutManager.getPosition(visibleView);

        int latestItemCount = layoutManager.getItemCount();
        // A scroll vector pointing to negative coordinates means the layout is reversed
        boolean reverseLayout = false;
        if ((layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            RecyclerView.SmoothScroller.ScrollVectorProvider vectorProvider = (RecyclerView.SmoothScroller.ScrollVectorProvider) layoutManager;
            PointF v = vectorProvider.computeScrollVectorForPosition(latestItemCount - 1);
            if (v != null && (v.x < 0f || v.y < 0f)) {
                reverseLayout = true;
            }
        }
        // Forward in a normal layout gives +1 and forward in a reversed layout gives -1; e.g.
        // visible position 7, forward, not reversed gives 8.
        int snapToPosition = visiblePosition + (reverseLayout == forwardDirection ? -1 : 1);

        // Targets outside 0 to itemCount-1 yield NO_POSITION rather than an out-of-range index.
        if (snapToPosition < 0 || snapToPosition >= itemCount) {
            return RecyclerView.NO_POSITION;
        }
        return snapToPosition;

    }

    public final OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        // Rebuilt whenever a different layout manager is passed in, so a cached helper never
        // measures against a stale layout manager.
        if (verticalHelper == null || verticalHelper.layoutManager != layoutManager) {
            verticalHelper = new VerticalOrientationHelper(layoutManager);
        }
        return verticalHelper;
    }

    public final OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        // Same caching as getVerticalHelper, for the horizontal axis.
        if (horizontalHelper == null || horizontalHelper.layoutManager != layoutManager) {
            horizontalHelper = new LinearOrientationHelper(layoutManager);
        }
        return horizontalHelper;
    }
}
