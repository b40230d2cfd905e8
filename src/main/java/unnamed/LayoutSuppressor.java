/*
 * Calls ViewGroup.suppressLayout directly on API 29 and newer; on older releases it tries the call
 * until the first NoSuchMethodError, after which the static flag skips every later attempt.
 */
package unnamed;

import android.os.Build;
import android.view.ViewGroup;

public class LayoutSuppressor {
    public static boolean suppressLayoutEnabled = true;

    public static void suppressLayout(ViewGroup g, boolean suppress) {
        if (Build.VERSION.SDK_INT >= 29) {
            g.suppressLayout(suppress);
        } else {
            // Before API 29 the method may be missing; stop trying once it fails
            if (suppressLayoutEnabled) {
                try {
                    g.suppressLayout(suppress);
                } catch (NoSuchMethodError e) {
                    suppressLayoutEnabled = false;
                }
            }
        }
    }
}
