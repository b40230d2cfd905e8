/*
 * Holds, as final fields, the views of the find-band dialog that a subclass locates in the
 * inflated layout and passes to the constructor. The component, root and local field count go
 * straight to ViewDataBinding, which keeps the binding's own state.
 */
package unnamed;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textview.MaterialTextView;

/**
 * Binding of the find-band dialog layout, fragment_device_search_dialog: the views
 * FindDeviceDialogFragment works with. FloatingActionsBinding binds them.
 */
public abstract class FindDeviceBinding extends ViewDataBinding {

    public final FloatingActionButton vibrateButton;
    public final FloatingActionButton vibrateFindButton;
    public final MaterialTextView rssiContainer;
    public final AppCompatImageView signalImage;
    public final MaterialTextView rssiText;
    public final Chip alertCallButton;

    /**
     * Each view is stored exactly as it is passed and nothing checks for null, so a view that the
     * subclass could not find stays null in its field. The fields are final, so the views cannot
     * be replaced after construction.
     */
    protected FindDeviceBinding(DataBindingComponent bindingComponent, View root,
                                int localFieldCount, FloatingActionButton vibrateButton,
                                FloatingActionButton vibrateFindButton,
                                MaterialTextView rssiContainer, AppCompatImageView signalImage,
                                MaterialTextView rssiText, Chip alertCallButton) {
        super(bindingComponent, root, localFieldCount);
        this.vibrateButton = vibrateButton;
        this.vibrateFindButton = vibrateFindButton;
        this.rssiContainer = rssiContainer;
        this.signalImage = signalImage;
        this.rssiText = rssiText;
        this.alertCallButton = alertCallButton;
    }
}
