/*
 * Makes a Snackbar in the same CoordinatorLayout appear above the bottom navigation bar instead of
 * over it. When CoordinatorLayout asks whether the bar depends on a view, a SnackbarLayout has its
 * layout params re-anchored to the bar with top gravity. The method always answers false, so the
 * bar never gets dependent-view callbacks; the re-anchoring happens as a side effect of the query.
 */
package hu.selronia.mibandage.uimanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;

public class BottomNavigationSnackbarBehavior extends CoordinatorLayout.Behavior<BottomNavigationView> {
    public BottomNavigationSnackbarBehavior() {
        super();
    }

    public BottomNavigationSnackbarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull BottomNavigationView child, @NonNull View dependency) {
        if (dependency instanceof Snackbar.SnackbarLayout) {
            Snackbar.SnackbarLayout snackbarContainer = (Snackbar.SnackbarLayout) dependency;
            // Only CoordinatorLayout params carry anchor fields; a snackbar with other params is
            // left where it is.
            if (snackbarContainer.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
                CoordinatorLayout.LayoutParams layoutParamsParams = (CoordinatorLayout.LayoutParams)snackbarContainer.getLayoutParams();
                layoutParamsParams.anchorGravity = Gravity.TOP;
                layoutParamsParams.gravity = Gravity.TOP;
                // Anchoring goes by view id, so the bar needs an id for the snackbar to be placed
                // against it.
                layoutParamsParams.setAnchorId(child.getId());

                snackbarContainer.setLayoutParams(layoutParamsParams);
            }
        }
        return false;
    }
}
