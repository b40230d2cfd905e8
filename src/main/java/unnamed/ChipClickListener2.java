/*
 * Handles a tap on a chip by removing the matching replacement from the fragment's adapter, saving
 * the list and showing a snackbar whose action receives the removed replacement.
 */
package unnamed;

import android.view.View;

import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;

public final class ChipClickListener2 implements View.OnClickListener {
    public final ChipGroupFragment.ChipGroupOwner owner;

    public ChipClickListener2(ChipGroupFragment.ChipGroupOwner element) {
        this.owner = element;
    }

    @Override
    public final void onClick(View view) {
        ChipGroupFragment fragment = this.owner.fragment;
        // The chip's position in the group is used as the adapter position, so chips must stay in
        // adapter order; a view that is not a Chip fails the cast.
        int index = fragment.binding.chipGroup.indexOfChild((Chip) view);
        final ChipGroupFragment.Replacement replacement = fragment.replacementAdapter.getItem(index);
        fragment.replacementAdapter.remove(replacement);
        fragment.saveReplacements();
        final Snackbar snackbar = Snackbar.make(fragment.getView(), 2131820842, 0);
        snackbar.setAction(2131820896, new SnackbarAction(fragment, snackbar, replacement));
        snackbar.n();
    }
}
