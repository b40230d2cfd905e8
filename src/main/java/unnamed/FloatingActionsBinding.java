/*
 * Data-binding class for a layout whose root ConstraintLayout holds two floating action buttons,
 * two text views, an image view and a chip. The constructor maps the view tree once, passes the
 * child views to the parent binding and marks itself dirty to schedule a first rebind. The layout
 * declares no variables and no observed fields, so executeBindings only clears the dirty flag and
 * writes nothing to the views.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textview.MaterialTextView;

public class FloatingActionsBinding extends FindDeviceBinding {
    /**
     * Maps each view id to its slot in the bindings array; the slots run from 1 to 6 because slot
     * 0 holds the root.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    public long mDirtyFlags = -1;

    public final androidx.constraintlayout.widget.ConstraintLayout mRoot;

    static {
        sViewsWithIds.put(2131296927, 1);
        sViewsWithIds.put(2131296926, 2);
        sViewsWithIds.put(2131296928, 3);
        sViewsWithIds.put(2131296730, 4);
        sViewsWithIds.put(2131296732, 5);
        sViewsWithIds.put(2131297073, 6);
    }

    public FloatingActionsBinding(DataBindingComponent bindingComponent, View root) {
        // Seven slots cover the root plus the six views with ids, and the null argument means the
        // layout has no included layouts.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }

    private FloatingActionsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
              , (FloatingActionButton) bindings[4]
              , (FloatingActionButton) bindings[5]
              , (MaterialTextView) bindings[2]
              , (AppCompatImageView) bindings[1]
              , (MaterialTextView) bindings[3]
              , (Chip) bindings[6]
        );
        mRoot = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        mRoot.setTag(null);
        setRootTag(root);
        synchronized(this) {
            // Setting bit 0 keeps hasPendingBindings returning true until the scheduled rebind
            // runs executeBindings and resets the flags to 0.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public void invalidateAll() {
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
            if(mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
