/*
 * Handles a tap on a chip in the owning text settings fragment: it copies the chip's label into
 * the fragment's text input, focuses that input and asks the input method manager to show the soft
 * keyboard for it.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.chip.Chip;

public final class ChipClickListener implements View.OnClickListener {
    public final TextSettingsFragment.ItemCallback owner;

    public ChipClickListener(TextSettingsFragment.ItemCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.fragment.textInput.setText(((Chip) view).getText());
        owner.fragment.textInput.requestFocus();
        ((InputMethodManager) owner.fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(owner.fragment.textInput, InputMethodManager.SHOW_IMPLICIT);
    }
}
