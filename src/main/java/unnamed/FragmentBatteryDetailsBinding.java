/*
 * Walks the inflated layout once with mapBindings and casts each numbered slot to the view type
 * that BatteryDetailsBinding expects. A single dirty bit then marks a rebind as pending, and
 * executeBindings clears it without binding anything. hasPendingBindings reports true from
 * construction, or from invalidateAll, until the next rebind runs.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.BatteryDetailsChartsView;

/**
 * Binding of the battery details layout, fragment_battery_details: finds the views
 * BatteryDetailsBinding holds. The layout declares no variables, so nothing is bound to them.
 */
public class FragmentBatteryDetailsBinding extends BatteryDetailsBinding {
    /**
     * Maps each child view id to its slot in the bindings array; slot 0 is the root, so the
     * children use slots 1 to 10.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    /**
     * Starts at -1 (all bits set), and the constructor lowers it to bit 0x1. Every read and write
     * is synchronized on this binding, because requestRebind may run executeBindings at a later
     * time.
     */
    public long mDirtyFlags = -1;

    public final LinearLayout mRoot;

    static {
        sViewsWithIds.put(R.id.battery_details_previous, 1);
        sViewsWithIds.put(R.id.battery_details_next, 2);
        sViewsWithIds.put(R.id.battery_details_button, 3);
        sViewsWithIds.put(R.id.battery_details_title, 4);
        sViewsWithIds.put(R.id.battery_details_chart1, 5);
        sViewsWithIds.put(R.id.battery_details_chart2, 6);
        sViewsWithIds.put(R.id.battery_details_chart_scroll, 7);
        sViewsWithIds.put(R.id.battery_details_header, 8);
        sViewsWithIds.put(R.id.recycler_view, 9);
        sViewsWithIds.put(R.id.battery_details_card, 10);
    }

    public FragmentBatteryDetailsBinding(DataBindingComponent bindingComponent, View root) {
        // The array size 11 is one above the highest slot in sViewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 11, null, sViewsWithIds));
    }

    /**
     * The local field count is 0 because the binding observes no fields. A view whose type differs
     * from its cast makes construction throw ClassCastException.
     */
    private FragmentBatteryDetailsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
              , (AppCompatImageView) bindings[1]
              , (AppCompatImageView) bindings[2]
              , (AppCompatImageButton) bindings[3]
              , (MaterialTextView) bindings[4]
              , (BatteryDetailsChartsView) bindings[5]
              , (BatteryDetailsChartsView) bindings[6]
              , (HorizontalScrollView) bindings[7]
              , (ConstraintLayout) bindings[8]
              , (RecyclerView) bindings[9]
              , (MaterialCardView) bindings[10]
        );
        // Slot 0 always holds the root view. Its tag is cleared, and setRootTag then tags the root
        // with this binding, so the binding can be found from the view.
        mRoot = (LinearLayout) bindings[0];
        mRoot.setTag(null);
        setRootTag(root);
        synchronized(this) {
            // Marks the single bit dirty before scheduling, so that hasPendingBindings is true
            // until the scheduled executeBindings clears it.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public void executeBindings() {
        // There is nothing to bind, so executing only clears the dirty bit.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public void invalidateAll() {
        // Sets the same bit as the constructor and schedules another no-op rebind.
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero value counts as pending, including the -1 the field holds before the
            // constructor sets it.
            if(mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No field is observed (local field count 0), so no change can ask for a rebind.
        return false;
    }
}
