/*
 * Edits a notification group's text-correction settings: a switch that turns correction on, three
 * option checkboxes and a list of find/replace entries kept in a SortedList-backed RecyclerView
 * adapter. onActivityCreated finds the views and builds the adapter, then onStart calls
 * updateControls(true) to copy the hosting activity's group flags and entries into them. Toggling
 * the switch writes the flag back to the group and re-derives which controls are enabled. A blank
 * row with id -1 is appended for new input; rows swap between edit, done and delete buttons as
 * focus moves, saving updates or removes entries in place, and deleting offers undo through a
 * Snackbar. onDestroy detaches listeners and drops view and adapter references.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.NotificationEditActivity;

import java.lang.ref.WeakReference;
import java.text.Collator;

/**
 * Listens only to the correction switch; the checkboxes get no listener here, so their checked
 * state is set on start but not written back by this class.
 */
public final class NotificationEditFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    public int themeColor;
    /**
     * Group id used for every blank row the fragment creates; -1 when no arguments or no such
     * argument were passed.
     */
    public long groupEntryId;
    /**
     * Host activity that holds the group being edited and its entries; the cast in
     * onActivityCreated fails with ClassCastException if the fragment is attached to any other
     * activity type.
     */
    public NotificationEditActivity activity;
    public SwitchMaterial correctionSwitch;
    public MaterialCheckBox titleCheckBox;
    public MaterialCheckBox contentCheckBox;
    public MaterialCheckBox regexCheckBox;
    public RecyclerView entryList;
    public CorrectionEntryAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        themeColor = UiUtils.getWindowBackgroundColor(getActivity(), getSharedPrefs());
        if (getArguments() != null) {
            groupEntryId = getArguments().getLong("hu.selronia.mibandage.extra.ARGUMENT_GROUP_ENTRY_ID", -1L);
        } else {
            groupEntryId = -1L;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_edit, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (NotificationEditActivity) getActivity();

        correctionSwitch = getView().findViewById(R.id.activity_notification_correction);

        titleCheckBox = getView().findViewById(R.id.activity_notification_correction_title);
        contentCheckBox = getView().findViewById(R.id.activity_notification_correction_content);
        regexCheckBox = getView().findViewById(R.id.activity_notification_correction_use_regex);
        // Appends " (", the regex string and ")" to the existing label; if the label has n
        // characters, the span below runs from n to the end, so only the appended suffix gets the
        // regex text appearance, and text later inserted at the end also picks it up because the
        // span is end-inclusive.
        String regexCheckBoxText = regexCheckBox.getText() + " (" + getString(R.string.regex) + ")";
        SpannableString spannableString = new SpannableString(regexCheckBoxText);
        spannableString.setSpan(
                new TextAppearanceSpan(getContext(), R.style.TextAppearance_Regex),
                regexCheckBox.getText().length(),
                regexCheckBoxText.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        regexCheckBox.setText(spannableString);

        entryList = getView().findViewById(R.id.activity_notification_correction_entries);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Items are laid out from the bottom; since empty-find entries sort last, the blank input
        // row sits at the bottom of the list.
        layoutManager.setStackFromEnd(true);
        entryList.setLayoutManager(layoutManager);
        entryList.setItemViewCacheSize(14);
        entryList.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(entryList.getContext(), layoutManager.getOrientation());
        entryList.addItemDecoration(dividerItemDecoration);
        entryList.setNestedScrollingEnabled(false);
        adapter = new CorrectionEntryAdapter(this);
        entryList.setAdapter(adapter);

        // Registered before onStart, so the setChecked in updateControls(true) fires
        // onCheckedChanged whenever the stored flag differs from the switch's current state, which
        // writes the same value back and calls updateControls(false).
        correctionSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        updateControls(true);
    }

    /**
     * With initial true, also copies the group's flags into the switch and checkboxes and reloads
     * the entry list; with false, only re-derives enablement and rebinds rows.
     */
    public void updateControls(boolean initial) {
        NotificationGroupEntry groupEntry = activity.group;
        // When the group is not monitored every control is disabled regardless of the correction
        // flag; otherwise the switch is enabled and the rest follow the correction flag.
        if (groupEntry.isMonitoring()) {
            boolean checked = groupEntry.isCorrection();
            correctionSwitch.setEnabled(true);
            titleCheckBox.setEnabled(checked);
            contentCheckBox.setEnabled(checked);
            regexCheckBox.setEnabled(checked);
            // Disabling the RecyclerView does not disable its rows; rows read the switch state in
            // onBindViewHolder, which is why the non-initial path rebinds them all.
            entryList.setEnabled(checked);
        } else {
            correctionSwitch.setEnabled(false);
            titleCheckBox.setEnabled(false);
            contentCheckBox.setEnabled(false);
            regexCheckBox.setEnabled(false);
            entryList.setEnabled(false);
        }

        if (initial) {
            correctionSwitch.setChecked(groupEntry.isCorrection());
            titleCheckBox.setChecked(groupEntry.isCorrectionTitle());
            contentCheckBox.setChecked(groupEntry.isCorrectionContent());
            regexCheckBox.setChecked(groupEntry.isCorrectionRegex());
            // Reload the entries and append an empty one for new input
            adapter.entries.beginBatchedUpdates();
            // Clearing first matters because onStart runs on every return to the fragment and a
            // new blank row object is added each time; items are matched by identity, so without
            // the clear each start would add another blank row.
            adapter.entries.clear();
            adapter.entries.addAll(adapter.fragment.get().activity.entries);
            adapter.entries.endBatchedUpdates();
            SortedList<CorrectionEntry> entries = adapter.entries;
            // Blank row: id -1 marks it as not yet stored, and with empty find and replace the
            // comparator places it after every other entry.
            CorrectionEntry emptyEntry = new CorrectionEntry(-1L, adapter.fragment.get().groupEntryId, "", "");
            entries.add(emptyEntry);
        } else {
            // Rebinds visible rows so their edit fields and buttons pick up the new switch state.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (button.getId() == R.id.activity_notification_correction) {
            activity.group.setCorrection(button.isChecked());
            updateControls(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detached before the fields are nulled so a late checked change cannot reach
        // updateControls with null views.
        correctionSwitch.setOnCheckedChangeListener(null);
        correctionSwitch = null;
        titleCheckBox = null;
        contentCheckBox = null;
        regexCheckBox = null;
        activity = null;
        if (adapter != null) {
            adapter.fragment = null;
            adapter.entries.clear();
            adapter.entries = null;
            adapter.collator = null;
            adapter = null;
        }
        // Only rows currently attached as children of the list are visited; their buttons and
        // title field lose their listeners so the holders stop referring back to the adapter.
        int length = entryList.getChildCount();
        for (int i = 0; i < length; i++) {
            View view = entryList.getChildAt(i);
            CorrectionEntryAdapter.CorrectionEntryHolder holder = (CorrectionEntryAdapter.CorrectionEntryHolder)
                    entryList.getChildViewHolder(view);
            holder.itemView.setOnClickListener(null);
            holder.titleEdit.setOnFocusChangeListener(null);
            holder.titleEdit.setOnEditorActionListener(null);
            holder.titleEdit = null;
            holder.editButton.setOnClickListener(null);
            holder.editButton = null;
            holder.deleteButton.setOnClickListener(null);
            holder.deleteButton = null;
        }
        entryList = null;
    }

    /**
     * Adapter over a SortedList of correction entries; its SortedList callback turns each insert,
     * remove, move and change into the matching RecyclerView notification.
     */
    public static class CorrectionEntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Held weakly so the adapter does not keep the fragment alive; every fragment.get() below
         * relies on the fragment still existing while rows are bound or clicked.
         */
        public WeakReference<NotificationEditFragment> fragment;
        public SortedList<CorrectionEntry> entries;
        /**
         * Locale-sensitive comparison from the default locale, used for both find and replace
         * ordering.
         */
        public Collator collator = Collator.getInstance();
        /**
         * Adapter position of the row that last gained focus, or -1 when none; saveEntry resets it
         * to -1.
         */
        public int lastFocusedPosition = -1;

        public CorrectionEntryAdapter(NotificationEditFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
            entries = new SortedList<>(CorrectionEntry.class, new SortedList.Callback<CorrectionEntry>() {

                // Entries with a title come first, then entries with content; the rest is sorted by title and content
                @Override
                public int compare(CorrectionEntry o1, CorrectionEntry o2) {
                    // Both finds empty: a non-empty replacement sorts first, e.g. an entry with
                    // find "" and replace "a" against the blank row returns -1; two blank rows
                    // compare their equal empty replacements and give 0.
                    if (o1.getFind().isEmpty() && o2.getFind().isEmpty()) {
                        if (o1.getReplace().isEmpty() && !o2.getReplace().isEmpty()) {
                            return 1;
                        } else if (!o1.getReplace().isEmpty() && o2.getReplace().isEmpty()) {
                            return -1;
                        } else {
                            return collator.compare(o1.getReplace(), o2.getReplace());
                        }
                    }
                    // One find empty: the entry with a find comes first, e.g. find "b" against
                    // find "" returns -1 from the next check.
                    if (o1.getFind().isEmpty() && !o2.getFind().isEmpty()) {
                        return 1;
                    }
                    if (!o1.getFind().isEmpty() && o2.getFind().isEmpty()) {
                        return -1;
                    }
                    // Both finds set: order by find, falling back to replacement only on a tie,
                    // e.g. two entries with find "x" are ordered by their replacements.
                    int result = collator.compare(o1.getFind(), o2.getFind());
                    if (result == 0) {
                        return collator.compare(o1.getReplace(), o2.getReplace());
                    } else {
                        return result;
                    }
                }

                @Override
                public void onChanged(int position, int count) {
                    // A null payload makes RecyclerView do a full rebind of the changed rows.
                    CorrectionEntryAdapter.this.notifyItemRangeChanged(position, count, null);
                }

                @Override
                public boolean areItemsTheSame(CorrectionEntry item1, CorrectionEntry item2) {
                    // Identity comparison, so two entry objects with identical text are still
                    // separate rows; undo re-adds the same removed object.
                    return item1 == item2;
                }

                @Override
                public boolean areContentsTheSame(CorrectionEntry oldItem, CorrectionEntry newItem) {
                    // Replacement may be null on either side and is compared null-safely; find is
                    // dereferenced directly, so a null find would throw here.
                    return oldItem.getId() == newItem.getId()
                            && oldItem.getGroupId() == newItem.getGroupId()
                            && oldItem.getFind().equals(newItem.getFind())
                            && ((oldItem.getReplace() == null && newItem.getReplace() == null)
                            || (oldItem.getReplace() != null && oldItem.getReplace().equals(newItem.getReplace())));
                }

                @Override
                public void onRemoved(int position, int count) {
                    CorrectionEntryAdapter.this.notifyItemRangeRemoved(position, count);
                }

                @Override
                public void onInserted(int position, int count) {
                    CorrectionEntryAdapter.this.notifyItemRangeInserted(position, count);
                }

                @Override
                public void onMoved(int fromPosition, int toPosition) {
                    CorrectionEntryAdapter.this.notifyItemMoved(fromPosition, toPosition);
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutUtils.inflate(
                    parent,
                    R.layout.activity_notification_correction_entry,
                    parent,
                    false);
            return new CorrectionEntryHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            CorrectionEntryHolder correctionEntryHolder = (CorrectionEntryHolder) holder;

            // Row controls follow only whether the correction switch is checked, matching the
            // checkboxes' enabled rule while monitoring is on.
            boolean enable = fragment.get().correctionSwitch.isChecked();
            correctionEntryHolder.titleEdit.setEnabled(enable);
            // Backgrounds are cleared on every bind so a recycled row shows plain fields;
            // onFocusChange clears them again when a row loses focus.
            correctionEntryHolder.titleEdit.setBackground(null);
            correctionEntryHolder.contentEdit.setEnabled(enable);
            correctionEntryHolder.contentEdit.setBackground(null);
            correctionEntryHolder.editButton.setEnabled(enable);
            correctionEntryHolder.deleteButton.setEnabled(enable);

            // Text is rewritten on every bind because holders are recycled between entries.
            CorrectionEntry entry = entries.get(position);
            correctionEntryHolder.titleEdit.setText(entry.getFind());
            correctionEntryHolder.contentEdit.setText(entry.getReplace());

            // Id -1 marks the empty entry used for new input
            if (entry.getId() == -1L) {
                correctionEntryHolder.doneButton.setVisibility(View.INVISIBLE);
                correctionEntryHolder.deleteButton.setVisibility(View.INVISIBLE);
                correctionEntryHolder.editButton.setVisibility(View.VISIBLE);
                if (correctionEntryHolder.contentEdit.getHint() == null) {
                    correctionEntryHolder.contentEdit.setHint(fragment.get().getString(R.string.hint_named_title));
                }
            } else {
                // For stored entries an empty replacement shows no hint, so an entry that deletes
                // text does not look like it still needs input.
                if (correctionEntryHolder.contentEdit.getText().toString().isEmpty()) {
                    correctionEntryHolder.contentEdit.setHint(null);
                }
                correctionEntryHolder.editButton.setVisibility(View.INVISIBLE);
                correctionEntryHolder.doneButton.setVisibility(View.INVISIBLE);
                correctionEntryHolder.deleteButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // Entries are nulled in onDestroy, so the count falls back to 0 for a destroyed
            // fragment.
            return entries != null ? entries.size() : 0;
        }

        /**
         * Inner class so it can reach the adapter's entries, fragment and lastFocusedPosition;
         * both edit fields report focus and editor actions here, and all three buttons plus the
         * row itself report clicks.
         */
        public class CorrectionEntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnFocusChangeListener,
                TextView.OnEditorActionListener {

            public TextInputEditText titleEdit;
            public TextInputEditText contentEdit;
            public AppCompatImageButton doneButton;
            public AppCompatImageButton deleteButton;
            public AppCompatImageButton editButton;

            public CorrectionEntryHolder(View view) {
                super(view);
                titleEdit = view.findViewById(R.id.activity_notification_correction_entry_title);
                titleEdit.setOnFocusChangeListener(this);
                titleEdit.setOnEditorActionListener(this);
                contentEdit = view.findViewById(R.id.activity_notification_correction_entry_content);
                contentEdit.setOnFocusChangeListener(this);
                contentEdit.setOnEditorActionListener(this);
                doneButton = view.findViewById(R.id.activity_notification_correction_entry_done);
                doneButton.setOnClickListener(this);
                deleteButton = view.findViewById(R.id.activity_notification_correction_entry_delete);
                deleteButton.setOnClickListener(this);
                editButton = view.findViewById(R.id.activity_notification_correction_entry_edit);
                editButton.setOnClickListener(this);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    // Focusing the title field triggers onFocusChange, which swaps the row to show
                    // the done button; the keyboard is then requested explicitly for that field.
                    case R.id.activity_notification_correction_entry_edit:
                        titleEdit.requestFocus();
                        InputMethodManager inputMethodManager = (InputMethodManager)
                                fragment.get().activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(titleEdit, 0);
                        titleEdit.requestFocus();
                        break;
                    case R.id.activity_notification_correction_entry_delete:
                        // getAdapterPosition returns -1 while the row is being removed or the
                        // layout is pending, so clicks in that window are ignored.
                        if (getAdapterPosition() > -1) {
                            // The removed object is kept so undo can put back the same instance.
                            final CorrectionEntry removedEntry = entries.get(getAdapterPosition());
                            entries.removeItemAt(getAdapterPosition());
                            final Snackbar snackbar = Snackbar.make(
                                    fragment.get().getView(),
                                    R.string.message_deleted,
                                    0
                            );
                            snackbar
                                    .setAction(R.string.undo, new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            snackbar.dismiss();
                                            // Re-adding inserts at the entry's sorted position,
                                            // which need not be its old index, so the list scrolls
                                            // to wherever indexOf finds it.
                                            entries.add(removedEntry);
                                            fragment.get().entryList.scrollToPosition(entries.indexOf(removedEntry));
                                        }
                                    });
                            snackbar.show();
                        }
                        break;
                    case R.id.activity_notification_correction_entry_done:
                        // Saves using whichever view holds focus; saveEntry accepts null and then
                        // skips hiding the keyboard.
                        saveEntry(fragment.get().activity.getCurrentFocus());
                }
            }

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME Done action saves and consumes the event; any other action returns
                // false so default handling runs.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    if (getAdapterPosition() > -1) {
                        saveEntry(v);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (getAdapterPosition() > -1) {
                    if (hasFocus) {
                        // The bound check guards against a stale position after rows were removed;
                        // reapplying the same entry at the old position makes the SortedList
                        // re-sort and rebind that row, which restores its edit or delete button.
                        if (lastFocusedPosition != -1 && lastFocusedPosition < getItemCount()) {
                            if (getAdapterPosition() != lastFocusedPosition) {
                                CorrectionEntry removedEntry = entries.get(lastFocusedPosition);
                                entries.updateItemAt(lastFocusedPosition, removedEntry);
                            }
                        }
                        // Moving focus between the title and content of the same row skips this
                        // setup, so the cursor is not moved again.
                        if (lastFocusedPosition != getAdapterPosition()) {
                            UiUtils.moveCursorToEnd(titleEdit);
                            UiUtils.moveCursorToEnd(contentEdit);
                            if (contentEdit.getText().toString().isEmpty()) {
                                contentEdit.setHint(fragment.get().getString(R.string.hint_named_title));
                            }
                            deleteButton.setVisibility(View.INVISIBLE);
                            editButton.setVisibility(View.INVISIBLE);
                            doneButton.setVisibility(View.VISIBLE);
                        }
                        lastFocusedPosition = getAdapterPosition();
                    } else {
                        // Backgrounds are cleared only when this row is not the focused one and
                        // neither of its fields still holds focus.
                        if (lastFocusedPosition != getAdapterPosition() && !(titleEdit.isFocused() || contentEdit.isFocused())) {
                            titleEdit.setBackground(null);
                            contentEdit.setBackground(null);
                        }
                    }
                }
            }

            /**
             * Hides the keyboard and drops focus, then acts on the row's current position: an
             * empty title removes a stored entry or just rebinds the blank row, and a non-empty
             * title writes both fields into the entry and re-sorts it.
             */
            public final void saveEntry(View view) {
                lastFocusedPosition = -1;
                if (view != null) {
                    Context context = view.getContext();
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    view.clearFocus();
                }

                int position = getAdapterPosition();
                if (position > -1) {
                    CorrectionEntry entry = entries.get(position);
                    long id = entry.getId();
                    String title = titleEdit.getText().toString();
                    String content = contentEdit.getText().toString();
                    if (title.isEmpty()) {
                        if (id != -1L) {
                            // A stored entry whose title was cleared is removed outright, with no
                            // undo offered.
                            entries.removeItemAt(position);
                        } else {
                            // The blank row stays but is rebound, which restores its edit button
                            // and hint.
                            entries.updateItemAt(position, entry);
                        }
                    } else {
                        boolean isNewEntry = id == -1L;
                        entry.setFind(title);
                        entry.setReplace(content);
                        if (isNewEntry) {
                            // A row made from the blank row gets id 0: it is a real entry now,
                            // which saveFormToGroup keeps, and it is stored with a new id.
                            entry.setId(0L);
                        }
                        // Updating in place re-sorts the entry by its new text; e.g. the blank row
                        // saved with find "cat" moves ahead of the empty-find rows.
                        entries.updateItemAt(position, entry);
                        // Once the blank row has become a real entry, a fresh blank row is
                        // appended so there is again a row for new input.
                        if (isNewEntry) {
                            CorrectionEntry emptyEntry = new CorrectionEntry(-1L, fragment.get().groupEntryId, "", "");
                            entries.add(emptyEntry);
                        }
                    }
                }
            }
        }
    }
}
