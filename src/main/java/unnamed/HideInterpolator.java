package unnamed;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;

/**
 * Interpolator of a panel leaving the screen: starts slowly and leaves at full speed.
 */
public final class HideInterpolator extends FastOutLinearInInterpolator {
}
