/*
 * Bottom-sheet editor that collects one text value for a target fragment. Each static factory goes
 * through newInstanceFull, which packs the request code, optional unique id, title, initial text,
 * required flag and input type into the arguments bundle. configureDialog reads them back to fill
 * and set up the field. Pressing Done in the field calls expandSheetDelayed, canExpand blocks that
 * while a required value is empty, and getResultValue returns the current text.
 */
package unnamed;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.Serializable;

import hu.selronia.mibandage.R;

/**
 * Bottom editor dialog for entering a single text value.
 */
public final class TextInputDialog extends BottomEditorDialogFragment implements TextView.OnEditorActionListener {

    public TextInputLayout inputLayout;
    public TextInputEditText editText;

    /**
     * Takes the initial text from the given view and passes -1 so the layout keeps its own input
     * type.
     */
    public static TextInputDialog newInstance(Fragment target, int requestCode, Serializable uniqueId, String title, TextView editText, boolean required){
        return newInstanceFull(target, requestCode, uniqueId, title, null, editText, required, -1);
    }

    /**
     * A non-null TextView wins over the plain CharSequence. Its text is used unless it is null or
     * exactly one space, and both of those become empty text. For example, a view showing " "
     * opens the editor blank.
     */
    public static TextInputDialog newInstanceFull(Fragment target, int requestCode, Serializable uniqueId, String title, @Nullable CharSequence editText, @Nullable TextView text, boolean required, int inputType){
        final TextInputDialog dialog = new TextInputDialog();
        final Bundle args = new Bundle();
        args.putInt("hu.selronia.mibandage.action.REQUEST_CODE", requestCode);
        args.putSerializable("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_UNIQUE_ID", uniqueId);
        args.putCharSequence("hu.selronia.mibandage.extra.ARGUMENT_BOTTOM_EDITOR_TITLE", title);
        final CharSequence value;
        if(text != null){
            value = (text.getText() == null || text.getText().toString().equals(" ") ? SpannableStringBuilder.valueOf("") : text.getText());
        } else {
            value = editText;
        }
        args.putCharSequence("hu.selronia.mibandage.extra.ARGUMENT_TEXT_TEXT", value);
        args.putBoolean("hu.selronia.mibandage.extra.ARGUMENT_TEXT_REQUIRED", required);
        args.putInt("hu.selronia.mibandage.extra.INPUT_TYPE", inputType);
        dialog.setArguments(args);
        // The same request code goes both into the arguments and onto the target-fragment link.
        dialog.setTargetFragment(target, requestCode);
        return dialog;
    }

    public static TextInputDialog newInstanceForView(Fragment target, int requestCode, String title, TextView edittext, boolean required){
        return newInstanceFull(target, requestCode, null, title, null, edittext, required, -1);
    }

    public static TextInputDialog newInstanceForText(Fragment target, int requestCode, String title, CharSequence edittext, boolean required){
        return newInstanceFull(target, requestCode, null, title, edittext, null, required, -1);
    }

    @Override
    public int getLayoutResId(){ return R.layout.fragment_dialog_text; }

    @Override
    public void setupContent(BottomSheetDialog ctx) { }

    @Override
    public void onClick(View v) {
        v.getId();
        super.onClick(v);
    }

    @Override
    public void configureDialog(BottomSheetDialog ctx)
    {
        // The views are looked up in contentView, so that layout must already be in place. These
        // fields stay set until onDestroy clears them.
        inputLayout = contentView.findViewById(R.id.text_input_layout);
        editText = contentView.findViewById(R.id.text_input_edit_text);
        editText.setText(getArguments().getCharSequence("hu.selronia.mibandage.extra.ARGUMENT_TEXT_TEXT"));
        editText.requestFocus();
        editText.setOnEditorActionListener(this);
        // Every factory here stores a value, and -1 means the layout's own input type is left
        // alone.
        final int l = getArguments().getInt("hu.selronia.mibandage.extra.INPUT_TYPE");
        if(l != -1){
            editText.setInputType(l);
        }
    }

    @Override
    public void onDestroy() {
        // Drops the view references so they are not held after the dialog is destroyed.
        inputLayout = null;
        editText = null;
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action from this dialog's own field starts the expand. Returning false
        // leaves the action unconsumed, so normal keyboard handling still runs.
        if(EditorInfo.IME_ACTION_DONE == actionId && v.getId() == R.id.text_input_edit_text){
            expandSheetDelayed();
        }
        return false;
    }

    @Override
    public String getResultValue() {
        // Reads the live field, so it only works while editText is set, before onDestroy.
        return editText.getText().toString();
    }

    @Override
    public boolean canExpand() {
        // An empty required value shows the error on the layout and blocks the expand. A value
        // such as " " is not empty and passes.
        if(getArguments().getBoolean("hu.selronia.mibandage.extra.ARGUMENT_TEXT_REQUIRED")) {
            if (editText.getText().toString().isEmpty()){
                inputLayout.setErrorEnabled(true);
                inputLayout.setError(getString(R.string.error_input_must_not_be_empty));
                return false;
            }
        }
        return true;
    }
}
