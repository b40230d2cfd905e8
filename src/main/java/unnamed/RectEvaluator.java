package unnamed;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

/**
 * Evaluator that interpolates between two {@link Rect} values.
 */
public class RectEvaluator implements TypeEvaluator {

	/**
	 * Returns a new {@link Rect} which is a linear interpolation between rectStart and rectEnd,
	 * based on the given fraction.
	 */
	@Override
	public Object evaluate(float fraction, Object rectStart, Object rectEnd) {

		Rect rectInStart = (Rect) rectStart;
		Rect rectInEnd = (Rect) rectEnd;

		// Calculate linear interpolation of current animation fraction
		int left = rectInStart.left + (int) ((rectInEnd.left - rectInStart.left) * fraction);
		int top = rectInStart.top + (int) ((rectInEnd.top - rectInStart.top) * fraction);
		int right = rectInStart.right + (int) ((rectInEnd.right - rectInStart.right) * fraction);
		int bottom = rectInStart.bottom + (int) ((rectInEnd.bottom - rectInStart.bottom) * fraction);
		// A new Rect every call; e.g. left 0 to 100 at fraction 0.25 gives 25, and the cast
		// truncates toward zero.
		Rect rect = new Rect(left, top, right, bottom);

		return rect;
	}
}
