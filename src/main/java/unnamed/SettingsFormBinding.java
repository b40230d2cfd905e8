/*
 * Data binding base for a scrollable settings form. It holds typed references to the layout's
 * switches, chip group, text inputs with their layouts, icon, title and divider-like views, plus
 * two bound variables, a DeviceModel and a TextSettingsViewModel. Concrete subclasses supply
 * setDevice and setViewModel, while getDevice simply returns the device field.
 */
package unnamed;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

public abstract class SettingsFormBinding extends ViewDataBinding {
    public static final int DEFAULT_VALUE = 0;
    public final NestedScrollView scrollView;
    public final SwitchMaterial notifySwitch;
    public final ChipGroup chipGroup;
    public final View divider;
    public final TextInputEditText nameInput;
    public final TextInputLayout nameLayout;
    public final TextInputEditText timeInput;
    public final Chip chip;
    public final AppCompatImageView icon;
    public final TextInputLayout timeLayout;
    public final MaterialTextView title;
    public final SwitchMaterial vibrateSwitch;
    public final TextInputEditText valueInput;
    public final TextInputLayout valueLayout;
    public final SwitchMaterial enabledSwitch;
    public final View separator;
    public final SwitchMaterial repeatSwitch;
    public final View spacer;
    public final TextInputEditText noteInput;
    public final View footer;
    public final TextInputLayout noteLayout;
    public final SwitchMaterial alarmSwitch;
    public final View header;
    public TextSettingsViewModel viewModel;
    /**
     * Neither variable is set by the constructor, so getDevice returns null until something
     * assigns device.
     */
    public DeviceModel device;

    /**
     * Views arrive in one fixed order and are stored by position. The root ConstraintLayout, the
     * second AppCompatImageView and five of the six MaterialTextViews (all except
     * materialTextView2, which becomes title) are accepted but not kept. Many arguments share a
     * type, so reordering them at a call site silently binds the wrong view to a field.
     */
    public SettingsFormBinding(Object obj, View view, int i, ConstraintLayout constraintLayout, NestedScrollView nestedScrollView, MaterialTextView materialTextView, SwitchMaterial switchMaterial, ChipGroup chipGroup, View view2, TextInputEditText textInputEditText, TextInputLayout textInputLayout, TextInputEditText textInputEditText2, Chip chip, AppCompatImageView appCompatImageView, TextInputLayout textInputLayout2, MaterialTextView materialTextView2, SwitchMaterial switchMaterial2, TextInputEditText textInputEditText3, TextInputLayout textInputLayout3, MaterialTextView materialTextView3, SwitchMaterial switchMaterial3, View view3, MaterialTextView materialTextView4, SwitchMaterial switchMaterial4, View view4, MaterialTextView materialTextView5, AppCompatImageView appCompatImageView2, TextInputEditText textInputEditText4, View view5, TextInputLayout textInputLayout4, SwitchMaterial switchMaterial5, View view6, MaterialTextView materialTextView6) {
        // ViewDataBinding takes the binding component, the root view and the count of locally
        // observed fields, in that order.
        super(obj, view, i);
        this.scrollView = nestedScrollView;
        this.notifySwitch = switchMaterial;
        this.chipGroup = chipGroup;
        this.divider = view2;
        this.nameInput = textInputEditText;
        this.nameLayout = textInputLayout;
        this.timeInput = textInputEditText2;
        this.chip = chip;
        this.icon = appCompatImageView;
        this.timeLayout = textInputLayout2;
        this.title = materialTextView2;
        this.vibrateSwitch = switchMaterial2;
        this.valueInput = textInputEditText3;
        this.valueLayout = textInputLayout3;
        this.enabledSwitch = switchMaterial3;
        this.separator = view3;
        this.repeatSwitch = switchMaterial4;
        this.spacer = view4;
        this.noteInput = textInputEditText4;
        this.footer = view5;
        this.noteLayout = textInputLayout4;
        this.alarmSwitch = switchMaterial5;
        this.header = view6;
    }

    public abstract void setDevice(DeviceModel deviceModel);

    /**
     * The band model bound to the layout.
     */
    public DeviceModel getDevice() {
        return device;
    }

    public abstract void setViewModel(TextSettingsViewModel textSettingsViewModel);
}
