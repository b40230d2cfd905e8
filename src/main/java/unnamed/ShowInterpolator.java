package unnamed;

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * Interpolator of a panel entering the screen: arrives at full speed and settles slowly.
 */
public final class ShowInterpolator extends LinearOutSlowInInterpolator {
}
