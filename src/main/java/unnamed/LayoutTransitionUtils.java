/*
 * Holds a shared zero-margin, match-parent layout params object and a recursive check for whether
 * any view in a tree is running a layout-change transition; an instance only keeps the linear
 * layout manager it was given.
 */
package unnamed;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class LayoutTransitionUtils {
    public static final ViewGroup.MarginLayoutParams ZERO_MARGINS
            = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    static {
        // The margins are set once in the static initializer, so every caller gets the same
        // object.
        ZERO_MARGINS.setMargins(0, 0, 0, 0);
    }

    public LinearLayoutManager layoutManager;

    public LayoutTransitionUtils(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * This is a depth-first search that returns true as soon as this view or any descendant group
     * has a LayoutTransition whose isChangingLayout is true; a non-group view yields false.
     */
    public static boolean hasChangingLayoutTransition(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            LayoutTransition layoutTransition = parent.getLayoutTransition();
            if (layoutTransition != null && layoutTransition.isChangingLayout()) {
                return true;
            }
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (hasChangingLayoutTransition(parent.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
