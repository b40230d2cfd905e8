/*
 * Calls View's transforms to global and local coordinates. After the first NoSuchMethodError for
 * either one, that call is turned off for the rest of the process through a static flag, and
 * output is left unchanged from then on.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.view.View;

public class MatrixTransformHelper extends ViewMatrixTransformer {

    /**
     * Static and unsynchronized, so the flags are shared by every instance; once set to false they
     * are never reset.
     */
    public static boolean localMatrixSupported = true;
    public static boolean globalMatrixSupported = true;

    @SuppressLint("NewApi")
    @Override
    public void transformMatrixToGlobal(View view, Matrix output) {
        if (globalMatrixSupported) {
            try {
                view.transformMatrixToGlobal(output);
            } catch (NoSuchMethodError e) {
                globalMatrixSupported = false;
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void transformMatrixToLocal(View view, Matrix output) {
        if (localMatrixSupported) {
            try {
                view.transformMatrixToLocal(output);
            } catch (NoSuchMethodError e) {
                localMatrixSupported = false;
            }
        }
    }

}
