/*
 * Keeps Material's hide-on-scroll sliding for the bottom bar and adds Snackbar placement on top of
 * it. Whenever CoordinatorLayout asks about a dependency, a SnackbarLayout with CoordinatorLayout
 * params is anchored to the top of the bottom navigation bar by its id. The answer is always
 * false, so no dependent-view callbacks follow, and layout is left to the superclass and
 * CoordinatorLayout.
 */
package hu.selronia.mibandage.uimanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;

public class BottomNavigationSnackbarHideBottomViewOnScrollBehavior extends HideBottomViewOnScrollBehavior {
    public BottomNavigationSnackbarHideBottomViewOnScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        // The parent behavior is typed on View, so the child is checked to be a
        // BottomNavigationView before its id is used as the anchor.
        if (child instanceof BottomNavigationView && dependency instanceof Snackbar.SnackbarLayout) {
            BottomNavigationView bottomNavigationView = (BottomNavigationView) child;

            Snackbar.SnackbarLayout snackbarContainer = (Snackbar.SnackbarLayout) dependency;
            if (snackbarContainer.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
                CoordinatorLayout.LayoutParams layoutParamsParams = (CoordinatorLayout.LayoutParams)snackbarContainer.getLayoutParams();
                layoutParamsParams.anchorGravity = Gravity.TOP;
                layoutParamsParams.gravity = Gravity.TOP;
                layoutParamsParams.setAnchorId(bottomNavigationView.getId());

                // Setting the params again lets the snackbar's new anchor and gravity take effect
                // on its next layout.
                snackbarContainer.setLayoutParams(layoutParamsParams);
            }
        }
        return false;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // The superclass still runs its layout-time work; returning false tells CoordinatorLayout
        // to lay the child out itself.
        super.onLayoutChild(parent, child, layoutDirection);
        return false;
    }
}
