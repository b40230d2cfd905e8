/*
 * Binds the root FrameLayout of fragment_main and nothing else. A single dirty bit marks a rebind
 * as pending, and executeBindings clears it without binding any views.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of the layout fragment_main. No code reads a view of it or sets a variable, so it binds
 * only the root.
 */
public class FragmentMainBinding extends ViewDataBinding {

    public long mDirtyFlags = -1;

    public final FrameLayout mRoot;

    public FragmentMainBinding(DataBindingComponent bindingComponent, View root) {
        // An array size of 1 with no id map fills only slot 0, the root.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, null, null));
    }

    private FragmentMainBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 0 local fields and no child views to ViewDataBinding.
        super(bindingComponent, root, 0);
        mRoot = (FrameLayout) bindings[0];
        // Clears the root's tag, then tags the root with this binding so the binding can be found
        // from the view.
        mRoot.setTag(null);
        setRootTag(root);
        synchronized(this) {
            // Marking the bit dirty keeps hasPendingBindings true until the scheduled
            // executeBindings clears it.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public void executeBindings() {
        // Only clears the dirty bit, since there are no variables or child views to bind.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Sets the same bit as the constructor and schedules another no-op rebind.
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
            // Any nonzero value counts as pending, including -1 before construction completes.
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
