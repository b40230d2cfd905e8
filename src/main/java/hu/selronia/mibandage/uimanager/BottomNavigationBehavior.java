/*
 * Slides a BottomNavigationView off the bottom edge and back by animating its vertical
 * translation, driven by nested scroll events from content inside a CoordinatorLayout. The
 * context-and-attributes constructor sets the animation duration, both interpolators and a gesture
 * detector; the no-argument constructor leaves them null or zero. onStartNestedScroll accepts only
 * vertical scrolls, and onNestedScroll chooses between hiding and showing from the consumed
 * vertical distance. The type-aware callbacks pass touch-driven events (type 0) on to the older
 * overloads without a type. Touch events that reach onInterceptTouchEvent are fed to the gesture
 * detector but are never intercepted.
 */
package hu.selronia.mibandage.uimanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Arrays;

import unnamed.HideInterpolator;
import unnamed.ShowInterpolator;

public class BottomNavigationBehavior extends CoordinatorLayout.Behavior<BottomNavigationView> {

    /**
     * Interpolator for the slide-out animation; it is null when the no-argument constructor was
     * used.
     */
    public HideInterpolator hideInterpolator;

    public ShowInterpolator showInterpolator;

    /**
     * Animation length in milliseconds for both directions; it stays 0 with the no-argument
     * constructor, so the slides then finish at once.
     */
    public int animationDuration;

    /**
     * Null with the no-argument constructor, which is why onInterceptTouchEvent checks it before
     * use.
     */
    public GestureDetectorCompat gestureDispatcher;

    public BottomNavigationBehavior() {
        super();
    }

    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Uses the platform's medium animation time so the slide matches the length of system
        // animations.
        animationDuration = context.getResources().getInteger(
                android.R.integer.config_mediumAnimTime);
        hideInterpolator = new HideInterpolator();
        showInterpolator = new ShowInterpolator();

        // Each override defers to SimpleOnGestureListener, whose boolean callbacks return false,
        // so the detector reports no gesture as handled.
        gestureDispatcher = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onContextClick(MotionEvent e) {
                return super.onContextClick(e);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return super.onDown(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public void onShowPress(MotionEvent e) {
                super.onShowPress(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapUp(e);
            }
        });
    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull BottomNavigationView child, @NonNull View target, int type) {
        String childMessage = "onNestedScrollAccepted: " + child;
        String targetMessage = "onNestedScrollAccepted: " + target;

        // Type 0 is a touch-driven nested scroll; stop events from non-touch (fling) scrolling are
        // not forwarded to the older callback.
        if (type == 0) {
            onStopNestedScroll(coordinatorLayout, child, target);
        }
    }

    public boolean isNestedScrollView(@NonNull View targetChild) {
        return targetChild instanceof NestedScrollView;
    }

    public boolean shouldStartNestedScroll(@NonNull BottomNavigationView child, int axes) {
        String message = "onStartNestedScroll: " + child;
        // Axes 2 is the vertical-axis flag, and the check is for equality, so a scroll that
        // reports both axes (value 3) is refused.
        return axes == 2;
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull BottomNavigationView child, @NonNull View dependency) {
        // Declaring a NestedScrollView sibling as a dependency makes CoordinatorLayout route
        // dependent-view callbacks for it; removing that view is ignored below.
        return isNestedScrollView(dependency);
    }

    @Override
    public void onDependentViewRemoved(@NonNull CoordinatorLayout parent, @NonNull BottomNavigationView child, @NonNull View dependency) {
        // do nothing
    }

    @Override
    public void onDetachedFromLayoutParams() {
        // do nothing
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull BottomNavigationView child, @NonNull MotionEvent ev) {
        String message = "onInterceptTouchEvent: " + ev;

        // The detector only sees the event here; the returned false leaves the touch to travel on
        // to the children.
        if (gestureDispatcher != null) {
            gestureDispatcher.onTouchEvent(ev);
        }

        return false;
    }

    @Override
    public boolean onNestedFling(@NonNull CoordinatorLayout coordinatorLayout, @NonNull BottomNavigationView child, @NonNull View target, float velocityX, float velocityY, boolean consumed) {
        String message = "onNestedFling: " + target;

        // Returning false reports the fling as not consumed, so the scrolling view keeps it.
        return false;
    }

    @Override
    public boolean onNestedPreFling(@NonNull CoordinatorLayout coordinatorLayout, @NonNull BottomNavigationView child, @NonNull View target, float velocityX, float velocityY) {
        String message = "onNestedPreFling: " + target;

        // Returning false lets the scrolling view fling normally instead of handing the fling to
        // the bar.
        return false;
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull BottomNavigationView child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        String childMessage = "onNestedPreScroll: " + child;
        String targetMessage = "onNestedPreScroll: " + target;
        Arrays.toString(consumed);

        // Only touch-type pre-scrolls go on to the older overload; the consumed array is passed
        // through unchanged.
        if (type == 0) {
            onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        }
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull BottomNavigationView child, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // Any non-zero consumed vertical distance, up or down, hides the bar; the exact-zero test
        // starts the slide only from the fully shown position, so a slide already running is not
        // restarted. Example: height 56 and translationY 0 animates to 56; a later event with
        // dyConsumed 0 and translationY 56 animates back to 0.
        if (dyConsumed != 0) {
            float translationY = child.getTranslationY();
            if (child.getTranslationY() == 0) {
                child.animate()
                        .setDuration(animationDuration)
                        .setInterpolator(hideInterpolator)
                        .translationY(child.getHeight());
            }
        } else {
            float translationY = child.getTranslationY();
            if (child.getTranslationY() != 0) {
                child.animate()
                        .setDuration(animationDuration)
                        .setInterpolator(showInterpolator)
                        .translationY(0);
            }
        }

        // The animation above runs for every type, but only touch events are forwarded to the
        // overload without a type.
        if (type == 0) {
            onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        }
    }

    @Override
    public void onNestedScrollAccepted(@NonNull CoordinatorLayout coordinatorLayout, @NonNull BottomNavigationView child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        if (type == 0) {
            onNestedScrollAccepted(coordinatorLayout, child, directTargetChild, target, axes);
        }
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull BottomNavigationView child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes, int type) {
        // The event type is ignored here, so non-touch nested scrolls are accepted under the same
        // vertical-only rule.
        return shouldStartNestedScroll(child, nestedScrollAxes);
    }
}
