/*
 * Snaps RecyclerView items into place. Attaching registers a scroll listener and this object as
 * the fling listener, and detaches them from any earlier view. Whenever scrolling goes idle after
 * real movement, and once right after attaching, snapToTargetExistingView asks the subclass for a
 * snap view and its distance and smooth-scrolls by that distance. Subclasses supply the view
 * choice, the distance and the target position.
 */
package unnamed;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class zj extends RecyclerView.OnFlingListener
{
	public RecyclerView a_3;
	public Scroller a;

	public final RecyclerView.OnScrollListener a_4 = new RecyclerView.OnScrollListener()
	{
		// Set once the view has moved, so that the idle state snaps only after a scroll
		public boolean a = false;

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState)
		{
			// Inside this listener, a is the boolean declared above; it hides the Scroller field.
			// A snap runs only after real movement, and the flag is reset first.
			if(newState == RecyclerView.SCROLL_STATE_IDLE && a)
			{
				a = false;
				snapToTargetExistingView();
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy)
		{
			if(dx != 0 || dy != 0)
			{
				a = true;
			}
		}
	};

	public void attachToRecyclerView(RecyclerView recyclerView)
	{
		// If we are already attached to the RecyclerView, no need to proceed.
		if(this.a_3 == recyclerView)
		{
			return;
		}

		// Cleanup an old RecyclerView.
		if(this.a_3 != null)
		{
			List<RecyclerView.OnScrollListener> scrollListeners = this.a_3.mScrollListeners;
			if(scrollListeners != null)
			{
				scrollListeners.remove(a_4);
			}

			this.a_3.setOnFlingListener(null);
		}

		// Start the new RecyclerView.
		this.a_3 = recyclerView;

		if(this.a_3 != null)
		{
			if(this.a_3.getOnFlingListener() != null)
			{
				throw new IllegalStateException("An instance of OnFlingListener already set.");
			}

			this.a_3.addOnScrollListener(a_4);

			this.a_3.setOnFlingListener(this);

			// Create a smooth Scroller from this recyclerView context
			a = new Scroller(this.a_3.getContext(), new DecelerateInterpolator());

			// Snaps once right away so the current layout is aligned without waiting for a scroll.
			snapToTargetExistingView();
		}
	}

	public abstract int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView);

	public abstract View findSnapView(RecyclerView.LayoutManager layoutManager);

	public abstract int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY);

	public RecyclerView.SmoothScroller createScroller(RecyclerView.LayoutManager layoutManager)
	{
		// Returns null unless the layout manager is a ScrollVectorProvider. Otherwise it builds an
		// ak with the attached view's context.
		if(!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider))
		{
			return null;
		}
		return new ak(this, a_3.getContext());
	}

	/**
	 * Returns without scrolling when there is no attached view, layout manager or snap view. It
	 * also skips the scroll when the distance is zero on both axes.
	 */
	public void snapToTargetExistingView()
	{
		if(a_3 == null)
		{
			return;
		}

		RecyclerView.LayoutManager layoutManager = a_3.getLayoutManager();
		if(layoutManager == null)
		{
			return;
		}

		View snapView = findSnapView(layoutManager);
		if(snapView == null)
		{
			return;
		}

		int[] snapDistance = calculateDistanceToFinalSnap(layoutManager, snapView);
		if(snapDistance[0] != 0 || snapDistance[1] != 0)
		{
			a_3.smoothScrollBy(snapDistance[0], snapDistance[1], null, Integer.MIN_VALUE, false);
		}
	}
}
