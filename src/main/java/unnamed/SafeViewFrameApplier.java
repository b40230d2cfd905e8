package unnamed;

import android.annotation.SuppressLint;
import android.view.View;

/**
 * Sets a view's frame through the hidden setLeftTopRightBottom method and stops
 * trying once that method turns out to be missing.
 */
public class SafeViewFrameApplier extends MatrixTransformHelper {
    public static boolean sCanUseLeftTopRightBottom = true;

    @SuppressLint("NewApi")
    @Override
    public void setFrame(View view, int left, int top, int right, int bottom) {
        if (sCanUseLeftTopRightBottom) {
            try {
                view.setLeftTopRightBottom(left, top, right, bottom);
            } catch (NoSuchMethodError e) {
                // Once the method is found missing, the static flag stays false for the process,
                // and later calls leave the frame unchanged.
                sCanUseLeftTopRightBottom = false;
            }
        }
    }
}
