/*
 * Implements the base class's view hooks with View's transition-specific methods. Alpha and
 * visibility go to the transition alpha and transition visibility, which are kept apart from the
 * values set by setAlpha and setVisibility. Bounds are set in one call, and matrices are mapped
 * between local and global coordinates.
 */
package unnamed;

import android.graphics.Matrix;
import android.view.View;

public class TransitionViewUtils extends TransitionViewUtilsBase {
    @Override
    public float getAlpha(View v) {
        return v.getTransitionAlpha();
    }

    @Override
    public void setBounds(View v, int left, int top, int right, int bottom) {
        v.setLeftTopRightBottom(left, top, right, bottom);
    }

    @Override
    public void setAlpha(View v, float alpha) {
        v.setTransitionAlpha(alpha);
    }

    @Override
    public void setVisibility(View view, int visibility) {
        view.setTransitionVisibility(visibility);
    }

    @Override
    public void transformToGlobal(View v, Matrix matrix) {
        v.transformMatrixToGlobal(matrix);
    }

    @Override
    public void transformToLocal(View v, Matrix matrix) {
        v.transformMatrixToLocal(matrix);
    }
}
