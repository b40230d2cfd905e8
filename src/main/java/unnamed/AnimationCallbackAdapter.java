/*
 * Bridges the platform Animatable2.AnimationCallback to an AnimatedDrawableCallback: each start or
 * end event for a drawable is passed unchanged to the delegate fixed at construction.
 */
package unnamed;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;

public class AnimationCallbackAdapter extends Animatable2.AnimationCallback
{

    public final AnimatedDrawableCallback delegate;

    public AnimationCallbackAdapter(AnimatedDrawableCallback delegate)
    {
        super();
        this.delegate = delegate;
    }

    @Override
    public void onAnimationEnd(Drawable drawable)
    {
        delegate.onAnimationEnd(drawable);
    }

    @Override
    public void onAnimationStart(Drawable drawable)
    {
        delegate.onAnimationStart(drawable);
    }
}
