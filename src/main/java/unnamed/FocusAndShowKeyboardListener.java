/*
 * Handles a click on a replacement row. It passes that Replacement's from and to strings to l on
 * the view model's fromText and toText. It then focuses the edit text, asks the input method to
 * show the soft keyboard and selects all of the text.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class FocusAndShowKeyboardListener implements View.OnClickListener {


    public final ItemSelectionHolder owner;

    public FocusAndShowKeyboardListener(ItemSelectionHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        ItemSelectionHolder holder = this.owner;
        // The view's position inside container is used as the adapter position, so both must keep
        // their items in the same order.
        int indexOfChild = holder.fragment.binding.container.indexOfChild(v);
        CharReplacementFragment.Replacement replacement = holder.fragment.replacementAdapter.getItem(indexOfChild);
        holder.fragment.viewModel.fromText.l(replacement.from);
        holder.fragment.viewModel.toText.l(replacement.to);
        holder.fragment.binding.editText.requestFocus();
        ((InputMethodManager) holder.fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(holder.fragment.binding.editText, 1);
        holder.fragment.binding.editText.selectAll();
    }

}
