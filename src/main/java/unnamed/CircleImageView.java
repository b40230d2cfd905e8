/*
 * ImageView drawn over an oval ShapeDrawable. The oval's fill comes from the SwipeRefreshLayout
 * progress-spinner background attribute, falling back to 0xFFFAFAFA. Its elevation and shadow
 * radius scale with screen density, and its animation start and end callbacks are forwarded to an
 * optional listener.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicInteger;

import hu.selronia.mibandage.R;

/**
 * ImageView with a circular background that forwards its animation callbacks to a listener.
 */
public class CircleImageView extends ImageView {

    /**
     * Optional; when it is null, the animation callbacks run only the ImageView behaviour.
     */
    public Animation.AnimationListener animationListener;
    public int backgroundColor;
    public int shadowRadius;

    public CircleImageView(Context context) {
        super(context);

        float density = getContext().getResources().getDisplayMetrics().density;
        // 3.5 dp in pixels, truncated: at density 2.0 this gives 7.
        shadowRadius = (int) (3.5f * density);

        TypedArray attributes = getContext().obtainStyledAttributes(R.styleable.SwipeRefreshLayout);
        backgroundColor = attributes.getColor(R.styleable.SwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor, 0xFFFAFAFA);
        // The TypedArray is recycled as soon as the color is read, since nothing else is taken
        // from it.
        attributes.recycle();

        ShapeDrawable circle;
        {
            circle = new ShapeDrawable(new OvalShape());
            // Elevation is 4 dp, so 8 pixels at density 2.0.
            setElevation(4f * density);

            circle.getPaint().setColor(backgroundColor);
            setBackground(circle);
        }
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        if (animationListener != null) {
            animationListener.onAnimationEnd(getAnimation());
        }
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        if (animationListener != null) {
            animationListener.onAnimationStart(getAnimation());
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setBackgroundColor(int color) {
        // The color changes only while the background is still a ShapeDrawable; otherwise the call
        // is ignored and backgroundColor keeps its old value.
        if (getBackground() instanceof ShapeDrawable) {
            ((ShapeDrawable) getBackground()).getPaint().setColor(color);
            backgroundColor = color;
        }
    }
}
