/*
 * Smooth scroller for ItemSnapHelper. Once the target view is laid out, it asks the helper for the
 * remaining distance to the snap position and covers that in one decelerating scroll.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SnapScroller extends LinearScroller {

	public final ItemSnapHelper snapHelper;

	public SnapScroller(ItemSnapHelper snapHelper, Context context) {
		super(context);
		this.snapHelper = snapHelper;
	}

	@Override
	public void onTargetFound(View targetView, RecyclerView.x state, RecyclerView.w.a action) {

		ItemSnapHelper helper = snapHelper;
		RecyclerView recyclerView = helper.recyclerView;
		// A helper that is not attached to a RecyclerView has no layout manager to measure
		// against, so no scroll is set.
		if (recyclerView == null) {
			return;
		}

		int[] snapDistances = helper.calculateDistanceToFinalSnap(recyclerView.getLayoutManager(), targetView);
		final int dx = snapDistances[0];
		final int dy = snapDistances[1];
		// The longer axis sets the duration. A time of zero leaves the action untouched, so no
		// extra scroll is queued.
		int time = calculateTimeForDeceleration(Math.max(Math.abs(dx), Math.abs(dy)));
		if (time > 0) {
			action.b(dx, dy, time, decelerateInterpolator);
		}
	}

	@Override
	public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
		// 100 ms per inch: at 400 dpi each pixel takes 0.25 ms.
		return 100f / displayMetrics.densityDpi;
	}
}
