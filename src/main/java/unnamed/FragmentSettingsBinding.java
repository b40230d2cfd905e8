/*
 * Binds a settings form to a TextSettingsViewModel and a DeviceModel in both directions. Each
 * LiveData field owns one bit in mDirtyFlags. Change callbacks set that bit and request a rebind.
 * executeBindings then takes and clears the bits under the lock, reads only the fields whose bits
 * are set, re-registers itself as observer of each LiveData it reads, and pushes the values into
 * widgets. The inverse listeners carry widget edits back into the same LiveData fields. Bit 0x800
 * forces every branch, and it is the only case in which those listeners are attached.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.R;

public class FragmentSettingsBinding extends SettingsFormBinding {

    /**
     * Maps resource ids of views that have no binding expression to their slot in the 30-entry
     * bindings array. Slots 19 to 29 are filled this way, and mapBindings fills the remaining
     * slots from the layout itself.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.header, 19);
        sViewsWithIds.put(R.id.name_icon, 20);
        sViewsWithIds.put(R.id.notify_help_text, 21);
        sViewsWithIds.put(R.id.notify_prefix_toggle, 22);
        sViewsWithIds.put(R.id.notify_prefix_title_divider, 23);
        sViewsWithIds.put(R.id.notify_prefix_title_text, 24);
        sViewsWithIds.put(R.id.option_divider, 25);
        sViewsWithIds.put(R.id.option_help_text, 26);
        sViewsWithIds.put(R.id.option_title_divider, 27);
        sViewsWithIds.put(R.id.option_title_text, 28);
        sViewsWithIds.put(R.id.emoji_divider, 29);
    }
    // listeners
    public InverseBindingListener mSwitchListener = new InverseBindingListener() {
        // Runs when notifySwitch changes, but only once executeBindings has attached it. The
        // binding's viewModel is read at call time, so a model set later is picked up without
        // re-attaching.
        @Override
        public void onChange() {
            // Inverse of viewModel.characterReplacementEnabled
            boolean checked = notifySwitch.isChecked();
            TextSettingsViewModel viewModel = FragmentSettingsBinding.this.viewModel;
            if (viewModel != null) {
                MutableLiveData<Boolean> characterReplacementEnabled = viewModel.characterReplacementEnabled;
                if (characterReplacementEnabled != null) {
                    characterReplacementEnabled.setValue(checked);
                }
            }
        }
    };
    /**
     * The listeners below follow the same pattern. Each reads one widget and writes one
     * MutableLiveData, and does nothing if either the view model or the field is null.
     */
    public InverseBindingListener mNameListener = new InverseBindingListener() {
        // Fires on every text change of nameInput through the TextWatcher installed in
        // executeBindings, and writes the whole current string, including an empty one.
        @Override
        public void onChange() {
            // Inverse of viewModel.inputText
            String text = TextViewBindingAdapter.getTextString(nameInput);
            TextSettingsViewModel viewModel = FragmentSettingsBinding.this.viewModel;
            if (viewModel != null) {
                MutableLiveData<String> inputText = viewModel.inputText;
                if (inputText != null) {
                    inputText.setValue(text);
                }
            }
        }
    };
    /**
     * Writes timeInput's text to outputText. outputText's bit 0x4 is part of mask 0xc06, so each
     * such edit also re-evaluates whether chip is enabled.
     */
    public InverseBindingListener mSubtitleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.outputText
            String text = TextViewBindingAdapter.getTextString(timeInput);
            TextSettingsViewModel viewModel = FragmentSettingsBinding.this.viewModel;
            if (viewModel != null) {
                MutableLiveData<String> outputText = viewModel.outputText;
                if (outputText != null) {
                    outputText.setValue(text);
                }
            }
        }
    };
    /**
     * Writes vibrateSwitch's state to conversionEnabled, whose rebind then shows or hides
     * valueLayout.
     */
    public InverseBindingListener mOptionListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.conversionEnabled
            boolean checked = vibrateSwitch.isChecked();
            TextSettingsViewModel viewModel = FragmentSettingsBinding.this.viewModel;
            if (viewModel != null) {
                MutableLiveData<Boolean> conversionEnabled = viewModel.conversionEnabled;
                if (conversionEnabled != null) {
                    conversionEnabled.setValue(checked);
                }
            }
        }
    };
    /**
     * Writes valueInput's text to languageCode, which is pushed back only into valueInput.
     */
    public InverseBindingListener mTitleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.languageCode
            String text = TextViewBindingAdapter.getTextString(valueInput);
            TextSettingsViewModel viewModel = FragmentSettingsBinding.this.viewModel;
            if (viewModel != null) {
                MutableLiveData<String> languageCode = viewModel.languageCode;
                if (languageCode != null) {
                    languageCode.setValue(text);
                }
            }
        }
    };
    /**
     * The three switch listeners from here on pair enabledSwitch with emojiEnabled, repeatSwitch
     * with emoticonEnabled, and alarmSwitch with uppercaseEnabled. Each of those values sets only
     * its own switch back.
     */
    public InverseBindingListener mDeviceToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.emojiEnabled
            boolean checked = enabledSwitch.isChecked();
            TextSettingsViewModel viewModel = FragmentSettingsBinding.this.viewModel;
            if (viewModel != null) {
                MutableLiveData<Boolean> emojiEnabled = viewModel.emojiEnabled;
                if (emojiEnabled != null) {
                    emojiEnabled.setValue(checked);
                }
            }
        }
    };
    public InverseBindingListener mPowerListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.emoticonEnabled
            boolean checked = repeatSwitch.isChecked();
            TextSettingsViewModel viewModel = FragmentSettingsBinding.this.viewModel;
            if (viewModel != null) {
                MutableLiveData<Boolean> emoticonEnabled = viewModel.emoticonEnabled;
                if (emoticonEnabled != null) {
                    emoticonEnabled.setValue(checked);
                }
            }
        }
    };
    public InverseBindingListener mEnableListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.uppercaseEnabled
            boolean checked = alarmSwitch.isChecked();
            TextSettingsViewModel viewModel = FragmentSettingsBinding.this.viewModel;
            if (viewModel != null) {
                MutableLiveData<Boolean> uppercaseEnabled = viewModel.uppercaseEnabled;
                if (uppercaseEnabled != null) {
                    uppercaseEnabled.setValue(checked);
                }
            }
        }
    };
    /**
     * Pending-change bits: 0x1 to 0x100 are the nine LiveData fields in registration order 0 to 8,
     * 0x200 is device, 0x400 is viewModel, and 0x800 means rebind everything. The field starts at
     * -1 until the constructor narrows it to 0x800. Bits 0x1000 and higher are set only on the
     * local copy inside executeBindings.
     */
    public long mDirtyFlags = -1L;

    /**
     * Collects the 30 view slots from the inflated root and hands them to the private constructor.
     */
    public FragmentSettingsBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 30, null, sViewsWithIds));
    }

    private FragmentSettingsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 9 passed to the superclass is the number of observed fields, matching local ids 0 to
        // 8 used by onFieldChange and updateLiveDataRegistration. The cast order must match the
        // superclass parameters one for one.
        super(bindingComponent, root, 9
                , (ConstraintLayout) bindings[19]
                , (NestedScrollView) bindings[0]
                , (MaterialTextView) bindings[21]
                , (SwitchMaterial) bindings[10]
                , (ChipGroup) bindings[12]
                , (View) bindings[29]
                , (TextInputEditText) bindings[14]
                , (TextInputLayout) bindings[13]
                , (TextInputEditText) bindings[17]
                , (Chip) bindings[18]
                , (AppCompatImageView) bindings[15]
                , (TextInputLayout) bindings[16]
                , (MaterialTextView) bindings[11]
                , (SwitchMaterial) bindings[1]
                , (TextInputEditText) bindings[3]
                , (TextInputLayout) bindings[2]
                , (MaterialTextView) bindings[22]
                , (SwitchMaterial) bindings[5]
                , (View) bindings[25]
                , (MaterialTextView) bindings[26]
                , (SwitchMaterial) bindings[4]
                , (View) bindings[23]
                , (MaterialTextView) bindings[24]
                , (AppCompatImageView) bindings[20]
                , (TextInputEditText) bindings[9]
                , (View) bindings[7]
                , (TextInputLayout) bindings[8]
                , (SwitchMaterial) bindings[6]
                , (View) bindings[27]
                , (MaterialTextView) bindings[28]
        );
        // Resets the tag of each bound view to null before setRootTag attaches this binding to the
        // root. Views taken through sViewsWithIds are not in this list.
        this.scrollView.setTag(null);
        this.notifySwitch.setTag(null);
        this.chipGroup.setTag(null);
        this.nameInput.setTag(null);
        this.nameLayout.setTag(null);
        this.timeInput.setTag(null);
        this.chip.setTag(null);
        this.icon.setTag(null);
        this.timeLayout.setTag(null);
        this.title.setTag(null);
        this.vibrateSwitch.setTag(null);
        this.valueInput.setTag(null);
        this.valueLayout.setTag(null);
        this.enabledSwitch.setTag(null);
        this.repeatSwitch.setTag(null);
        this.noteInput.setTag(null);
        this.footer.setTag(null);
        this.noteLayout.setTag(null);
        this.alarmSwitch.setTag(null);
        setRootTag(root);
        // Replaces the initial -1 with only the full-rebind bit, then schedules the first
        // executeBindings.
        synchronized (this) {
            mDirtyFlags = 0x800L;
        }
        requestRebind();
    }

    @Override
    public void invalidateAll() {
        // Overwrites the pending bits instead of OR-ing into them. Nothing is lost, because every
        // mask tested in executeBindings includes 0x800.
        synchronized (this) {
            mDirtyFlags = 0x800L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit counts, including a device or viewModel change that has not been applied
            // yet.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the index passed to updateLiveDataRegistration in executeBindings, so
        // case n sets bit 1 << n. An unknown id returns false and marks nothing.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelCharacterReplacementEnabled((MutableLiveData) object, fieldId);
            case 1 :
                return onChangeViewModelInputText((MutableLiveData) object, fieldId);
            case 2 :
                return onChangeViewModelOutputText((MutableLiveData) object, fieldId);
            case 3 :
                return onChangeViewModelEmoticonEnabled((MutableLiveData) object, fieldId);
            case 4 :
                return onChangeViewModelEmojiEnabled((MutableLiveData) object, fieldId);
            case 5 :
                return onChangeViewModelUppercaseEnabled((MutableLiveData) object, fieldId);
            case 6 :
                return onChangeViewModelNumericSetting((MutableLiveData) object, fieldId);
            case 7 :
                return onChangeViewModelConversionEnabled((MutableLiveData) object, fieldId);
            case 8 :
                return onChangeViewModelLanguageCode((MutableLiveData) object, fieldId);
        }
        return false;
    }
    /**
     * This handler and the eight after it differ only in their bit, from 0x1 here up to 0x100 for
     * languageCode. Only fieldId 0 marks the field dirty; any other id returns false.
     */
    private boolean onChangeViewModelCharacterReplacementEnabled(MutableLiveData ViewModelCharacterReplacementEnabled, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelInputText(MutableLiveData ViewModelInputText, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelOutputText(MutableLiveData ViewModelOutputText, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelEmoticonEnabled(MutableLiveData ViewModelEmoticonEnabled, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelEmojiEnabled(MutableLiveData ViewModelEmojiEnabled, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelUppercaseEnabled(MutableLiveData ViewModelUppercaseEnabled, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelNumericSetting(MutableLiveData ViewModelNumericSetting, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelConversionEnabled(MutableLiveData ViewModelConversionEnabled, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelLanguageCode(MutableLiveData ViewModelLanguageCode, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // 1 is the device variable and 2 the viewModel, as notifyPropertyChanged reports them.
        boolean variableSet = true;
        // Returns false for any other id, so a caller can tell this layout has no such variable.
        if (1 == variableId) {
            setDevice((DeviceModel) variable);
        } else if (2 == variableId) {
            setViewModel((TextSettingsViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setDevice(DeviceModel Device) {
        // Only footer and noteLayout depend on device, through mask 0xa00.
        this.device = Device;
        synchronized(this) {
            mDirtyFlags |= 0x200L;
        }
        notifyPropertyChanged(1);
        requestRebind();
    }
    @Override
    public void setViewModel(TextSettingsViewModel TextSettingsViewModel) {
        // Bit 0x400 is in every viewModel mask. So a new model causes all nine LiveData fields to
        // be re-read, and moves each observer registration to the new model's objects.
        this.viewModel = TextSettingsViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x400L;
        }
        notifyPropertyChanged(2);
        requestRebind();
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes and clears the pending bits under the lock. Changes that arrive during the
            // rest of this method set fresh bits and lead to another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        DeviceModel device = this.device;
        TextSettingsViewModel viewModel = this.viewModel;

        // Defaults for branches that are skipped. The widget updates below test the same masks, so
        // a skipped value is not written to its widget.
        int deviceSupportIconTextViewGONEViewVISIBLE = 0;
        boolean viewModelCharacterReplacementEnabled = false;
        int viewModelCharacterReplacementEnabledViewVISIBLEViewGONE = 0;
        String viewModelInputText = null;
        boolean viewModelInputTextNotEmpty = false;
        MutableLiveData<String> viewModelOutputText1 = null;
        String viewModelOutputText = null;
        boolean viewModelEmoticonEnabled = false;
        boolean viewModelEmojiEnabled = false;
        boolean viewModelUppercaseEnabled = false;
        String viewModelNumericSettingText = null;
        boolean viewModelConversionEnabled = false;
        int viewModelConversionEnabledViewVISIBLEViewGONE = 0;
        String viewModelLanguageCode = null;

        // Mask 0xa00 is device or full rebind, and a null device counts as not supporting icon
        // text. Example: if isSupportIconText() returns true, deviceNotSupportIconText is false
        // and the value is View.GONE. If it returns false, or device is null, the value is
        // View.VISIBLE.
        if ((dirtyFlags & 0xa00L) != 0) {
            // read !device.isSupportIconText()
            boolean deviceNotSupportIconText = !(device != null ? device.isSupportIconText() : false);
            if ((dirtyFlags & 0xa00L) != 0) {
                if (deviceNotSupportIconText) {
                    dirtyFlags |= 0x80000L;
                } else {
                    dirtyFlags |= 0x40000L;
                }
            }
            // read device.isSupportIconText() ? View.GONE : View.VISIBLE
            deviceSupportIconTextViewGONEViewVISIBLE = deviceNotSupportIconText ? View.VISIBLE : View.GONE;
        }
        // Mask 0xdff covers the nine field bits, viewModel and full rebind, but not device. A
        // device-only change therefore skips every LiveData read.
        if ((dirtyFlags & 0xdffL) != 0) {
            if ((dirtyFlags & 0xc01L) != 0) {
                // read viewModel.characterReplacementEnabled
                MutableLiveData<Boolean> viewModelCharacterReplacementEnabled1 = viewModel != null ? viewModel.characterReplacementEnabled : null;
                // Registering again on every pass moves the observer to the current model's
                // LiveData, and a null model clears slot 0. safeUnbox turns a null value into
                // false.
                updateLiveDataRegistration(0, viewModelCharacterReplacementEnabled1);
                viewModelCharacterReplacementEnabled = ViewDataBinding.safeUnbox(viewModelCharacterReplacementEnabled1 != null ? viewModelCharacterReplacementEnabled1.getValue() : null);
                if ((dirtyFlags & 0xc01L) != 0) {
                    if (viewModelCharacterReplacementEnabled) {
                        dirtyFlags |= 0x20000L;
                    } else {
                        dirtyFlags |= 0x10000L;
                    }
                }
                viewModelCharacterReplacementEnabledViewVISIBLEViewGONE = viewModelCharacterReplacementEnabled ? View.VISIBLE : View.GONE;
            }
            // Mask 0xc06 holds the outputText bit 0x4 as well as inputText's 0x2, so a change to
            // either text re-evaluates the chip state below.
            if ((dirtyFlags & 0xc06L) != 0) {
                // read viewModel.inputText
                MutableLiveData<String> viewModelInputText1 = viewModel != null ? viewModel.inputText : null;
                updateLiveDataRegistration(1, viewModelInputText1);
                viewModelInputText = viewModelInputText1 != null ? viewModelInputText1.getValue() : null;
                // read !viewModel.inputText.getValue().isEmpty()
                viewModelInputTextNotEmpty = !(viewModelInputText != null ? viewModelInputText.isEmpty() : false);
                if ((dirtyFlags & 0xc06L) != 0) {
                    if (viewModelInputTextNotEmpty) {
                        dirtyFlags |= 0x8000L;
                    } else {
                        dirtyFlags |= 0x4000L;
                    }
                }
            }
            // Runs only when outputText, viewModel or full rebind is dirty. Otherwise the chip
            // branch below fetches outputText itself.
            if ((dirtyFlags & 0xc04L) != 0) {
                // read viewModel.outputText
                viewModelOutputText1 = viewModel != null ? viewModel.outputText : null;
                updateLiveDataRegistration(2, viewModelOutputText1);
                viewModelOutputText = viewModelOutputText1 != null ? viewModelOutputText1.getValue() : null;
            }
            if ((dirtyFlags & 0xc08L) != 0) {
                // read viewModel.emoticonEnabled
                MutableLiveData<Boolean> viewModelEmoticonEnabled1 = viewModel != null ? viewModel.emoticonEnabled : null;
                updateLiveDataRegistration(3, viewModelEmoticonEnabled1);
                viewModelEmoticonEnabled = ViewDataBinding.safeUnbox(viewModelEmoticonEnabled1 != null ? viewModelEmoticonEnabled1.getValue() : null);
            }
            if ((dirtyFlags & 0xc10L) != 0) {
                // read viewModel.emojiEnabled
                MutableLiveData<Boolean> viewModelEmojiEnabled1 = viewModel != null ? viewModel.emojiEnabled : null;
                updateLiveDataRegistration(4, viewModelEmojiEnabled1);
                viewModelEmojiEnabled = ViewDataBinding.safeUnbox(viewModelEmojiEnabled1 != null ? viewModelEmojiEnabled1.getValue() : null);
            }
            if ((dirtyFlags & 0xc20L) != 0) {
                // read viewModel.uppercaseEnabled
                MutableLiveData<Boolean> viewModelUppercaseEnabled1 = viewModel != null ? viewModel.uppercaseEnabled : null;
                updateLiveDataRegistration(5, viewModelUppercaseEnabled1);
                viewModelUppercaseEnabled = ViewDataBinding.safeUnbox(viewModelUppercaseEnabled1 != null ? viewModelUppercaseEnabled1.getValue() : null);
            }
            if ((dirtyFlags & 0xc40L) != 0) {
                // read viewModel.numericSetting
                MutableLiveData<Integer> viewModelNumericSetting1 = viewModel != null ? viewModel.numericSetting : null;
                updateLiveDataRegistration(6, viewModelNumericSetting1);
                Integer viewModelNumericSetting = viewModelNumericSetting1 != null ? viewModelNumericSetting1.getValue() : null;
                // Rebuilds the displayed text from a string resource, with the integer as its
                // format argument, each time this field or the model changes.
                viewModelNumericSettingText = noteInput.getResources().getString(2131821214, viewModelNumericSetting);
            }
            if ((dirtyFlags & 0xc80L) != 0) {
                // read viewModel.conversionEnabled
                MutableLiveData<Boolean> viewModelConversionEnabled1 = viewModel != null ? viewModel.conversionEnabled : null;
                updateLiveDataRegistration(7, viewModelConversionEnabled1);
                viewModelConversionEnabled = ViewDataBinding.safeUnbox(viewModelConversionEnabled1 != null ? viewModelConversionEnabled1.getValue() : null);
                if ((dirtyFlags & 0xc80L) != 0) {
                    if (viewModelConversionEnabled) {
                        dirtyFlags |= 0x2000L;
                    } else {
                        dirtyFlags |= 0x1000L;
                    }
                }
                viewModelConversionEnabledViewVISIBLEViewGONE = viewModelConversionEnabled ? View.VISIBLE : View.GONE;
            }
            // Mask 0xd00 is languageCode's 0x100 together with viewModel and full rebind.
            if ((dirtyFlags & 0xd00L) != 0) {
                // read viewModel.languageCode
                MutableLiveData<String> viewModelLanguageCode1 = viewModel != null ? viewModel.languageCode : null;
                updateLiveDataRegistration(8, viewModelLanguageCode1);
                viewModelLanguageCode = viewModelLanguageCode1 != null ? viewModelLanguageCode1.getValue() : null;
            }
        }

        boolean chipEnabled;
        // Bit 0x8000 was set above only when the 0xc06 branch ran and inputText is non-empty, so
        // outputText is read only when it can matter. It is fetched again because the 0xc04 branch
        // may have been skipped. For example, if only inputText changed, dirtyFlags is 0x2 and
        // viewModelOutputText is still null here. As with inputText, a null output counts as
        // non-empty.
        if ((dirtyFlags & 0x8000L) != 0) {
            // read !viewModel.outputText.getValue().isEmpty()
            if (viewModel != null) {
                viewModelOutputText1 = viewModel.outputText;
            }
            updateLiveDataRegistration(2, viewModelOutputText1);
            if (viewModelOutputText1 != null) {
                viewModelOutputText = viewModelOutputText1.getValue();
            }
            chipEnabled = !(viewModelOutputText != null ? viewModelOutputText.isEmpty() : false);
        } else {
            chipEnabled = false;
        }
        // Examples: input "abc" with output "" sets 0x8000, then chipEnabled = !"".isEmpty() =
        // false. Input "abc" with output "x" gives true. Input "" never sets 0x8000, so the result
        // is false.
        long inputTextFlags = dirtyFlags & 0xc06L;
        // the chip is enabled only when both the input and the output text are non-empty
        if (inputTextFlags == 0 || !viewModelInputTextNotEmpty) {
            chipEnabled = false;
        }

        // The whole text-replacement section follows characterReplacementEnabled. It sets the
        // switch, the enabled state of both layouts and the title, and the visibility of the chip
        // group, layouts, chip and icon.
        if ((dirtyFlags & 0xc01L) != 0) {
            CompoundButtonBindingAdapter.setChecked(notifySwitch, viewModelCharacterReplacementEnabled);
            this.chipGroup.setVisibility(viewModelCharacterReplacementEnabledViewVISIBLEViewGONE);
            this.nameLayout.setEnabled(viewModelCharacterReplacementEnabled);
            this.nameLayout.setVisibility(viewModelCharacterReplacementEnabledViewVISIBLEViewGONE);
            this.chip.setVisibility(viewModelCharacterReplacementEnabledViewVISIBLEViewGONE);
            this.icon.setVisibility(viewModelCharacterReplacementEnabledViewVISIBLEViewGONE);
            this.timeLayout.setEnabled(viewModelCharacterReplacementEnabled);
            this.timeLayout.setVisibility(viewModelCharacterReplacementEnabledViewVISIBLEViewGONE);
            this.title.setEnabled(viewModelCharacterReplacementEnabled);
        }
        // Listeners are attached only on a full rebind, and later passes leave them in place. A
        // code-driven update that changes a widget can also fire its listener, which writes the
        // value back to the LiveData it came from.
        if ((dirtyFlags & 0x800L) != 0) {
            CompoundButtonBindingAdapter.setListeners(notifySwitch, null, mSwitchListener);
            TextViewBindingAdapter.setTextWatcher(nameInput, null, null, null, mNameListener);
            TextViewBindingAdapter.setTextWatcher(timeInput, null, null, null, mSubtitleListener);
            CompoundButtonBindingAdapter.setListeners(vibrateSwitch, null, mOptionListener);
            TextViewBindingAdapter.setTextWatcher(valueInput, null, null, null, mTitleListener);
            CompoundButtonBindingAdapter.setListeners(enabledSwitch, null, mDeviceToggleListener);
            CompoundButtonBindingAdapter.setListeners(repeatSwitch, null, mPowerListener);
            CompoundButtonBindingAdapter.setListeners(alarmSwitch, null, mEnableListener);
        }
        if ((dirtyFlags & 0xc02L) != 0) {
            TextViewBindingAdapter.setText(nameInput, viewModelInputText);
        }
        if ((dirtyFlags & 0xc04L) != 0) {
            TextViewBindingAdapter.setText(timeInput, viewModelOutputText);
        }
        // The chip is updated only when a text, the model or everything changed, so a rebind for
        // another field keeps its enabled state.
        if (inputTextFlags != 0) {
            this.chip.setEnabled(chipEnabled);
        }
        if ((dirtyFlags & 0xc80L) != 0) {
            CompoundButtonBindingAdapter.setChecked(vibrateSwitch, viewModelConversionEnabled);
            this.valueLayout.setVisibility(viewModelConversionEnabledViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xd00L) != 0) {
            TextViewBindingAdapter.setText(valueInput, viewModelLanguageCode);
        }
        if ((dirtyFlags & 0xc10L) != 0) {
            CompoundButtonBindingAdapter.setChecked(enabledSwitch, viewModelEmojiEnabled);
        }
        if ((dirtyFlags & 0xc08L) != 0) {
            CompoundButtonBindingAdapter.setChecked(repeatSwitch, viewModelEmoticonEnabled);
        }
        if ((dirtyFlags & 0xc40L) != 0) {
            this.noteInput.setText(viewModelNumericSettingText);
        }
        // footer and noteLayout are shown only when the device lacks icon text support or is null.
        if ((dirtyFlags & 0xa00L) != 0) {
            this.footer.setVisibility(deviceSupportIconTextViewGONEViewVISIBLE);
            this.noteLayout.setVisibility(deviceSupportIconTextViewGONEViewVISIBLE);
        }
        if ((dirtyFlags & 0xc20L) != 0) {
            CompoundButtonBindingAdapter.setChecked(alarmSwitch, viewModelUppercaseEnabled);
        }
    }
}
