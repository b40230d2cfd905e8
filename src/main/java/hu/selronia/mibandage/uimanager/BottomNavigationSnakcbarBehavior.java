/*
 * A CoordinatorLayout behavior for a BottomNavigationView that moves any Snackbar above that view
 * whenever the coordinator asks whether the view depends on a sibling; the dependency answer
 * itself comes from the base behavior.
 */
package hu.selronia.mibandage.uimanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;

public class BottomNavigationSnakcbarBehavior extends CoordinatorLayout.Behavior {

    /**
     * This constructor signature lets the behavior be declared from XML layout attributes.
     */
    public BottomNavigationSnakcbarBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // Places the snackbar above the bottom navigation view.
    private static void anchorSnackbarToView(BottomNavigationView bottomNavigationView, Snackbar.SnackbarLayout snackbar) {
        // Only coordinator params carry anchor fields; other params leave the snackbar where it
        // is.
        if (snackbar.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbar.getLayoutParams();
            params.setAnchorId(bottomNavigationView.getId());
            params.anchorGravity = Gravity.TOP;
            params.gravity = Gravity.TOP;
            snackbar.setLayoutParams(params);
        }
    }

    private boolean checkSnackbarDependency(CoordinatorLayout parent, BottomNavigationView bottomNavigationView, View dependency) {
        if (dependency instanceof Snackbar.SnackbarLayout)
            anchorSnackbarToView(bottomNavigationView, (Snackbar.SnackbarLayout) dependency);
        // Anchoring happens as a side effect of the query; the returned value is the base
        // behavior's.
        return super.layoutDependsOn(parent, bottomNavigationView, dependency);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // The cast requires the behavior to be attached to a BottomNavigationView; any other child
        // throws ClassCastException.
        return checkSnackbarDependency(parent, (BottomNavigationView) child, dependency);
    }

}
