/*
 * Edits a notification group's keyword filters through two SortedLists, one for contains keywords
 * and one for not-contains keywords. Each list is kept in Collator order and mirrored into a
 * ChipGroup by its SortedList callbacks, so list indexes and chip indexes stay equal. On start,
 * updateFilterViews sets the controls from the group's flags and populateChips loads both lists
 * from the group's newline-joined text. Keywords come in through an input's Done action or add
 * button, and buildFilterText then writes the whole list back to the group. Contact buttons open a
 * picker whose display name is pasted into the matching input.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.SortedList;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.NotificationEditActivity;

import java.text.Collator;
import java.util.Arrays;

public final class NotificationFilterFragment extends BaseFragment
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Compares keywords by locale-sensitive collation. Both lists' compare callbacks use it, so it
     * decides chip order. onDestroy sets it to null.
     */
    public Collator collator = Collator.getInstance();

    public int filterMode;

    public SwitchMaterial filterSwitch;
    public MaterialCheckBox titleCheckBox;
    public MaterialCheckBox contentCheckBox;
    public MaterialCheckBox regexCheckBox;
    public ChipGroup containsChipGroup;

    public TextInputEditText containsInput;
    public AppCompatImageButton containsContactButton;
    public AppCompatImageButton containsAddButton;
    public ChipGroup notContainsChipGroup;
    public TextInputEditText notContainsInput;
    public AppCompatImageButton notContainsContactButton;
    public AppCompatImageButton notContainsAddButton;
    public NotificationEditActivity editActivity;
    /**
     * Every callback applies a list change to containsChipGroup at the same index. Chips are added
     * only in onInserted, so chip i always shows containsList.get(i), and onClick relies on that.
     */
    public SortedList<String> containsList = new SortedList<>(String.class, new SortedList.Callback<String>() {
        @Override
        public void onInserted(int position, int count) {
            for (int i = position; i < position + count; i++) {
                // Inflates one removable chip for each new item at the matching index. The
                // CONTAINS tag tells onClick which list to remove from. Body clicks and close-icon
                // clicks both end in onClick, which acts only when the chip's id is R.id.chip.
                Chip chip = (Chip) Chip.inflate(getContext(), R.layout.item_chip_removable, null);
                chip.setTag("CONTAINS");
                chip.setText(containsList.get(i));
                chip.setOnClickListener(new ContainsChipClickListener());
                chip.setOnCloseIconClickListener(NotificationFilterFragment.this);
                containsChipGroup.addView(chip, i);
            }
        }

        @Override
        public void onRemoved(int position, int count) {
            for (int i = position; i < position + count; i++) {
                // Where no chip exists at the index, the group is left unchanged instead of
                // throwing.
                if (containsChipGroup.getChildAt(i) != null) {
                    containsChipGroup.removeViewAt(i);
                }
            }
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            // Detaches the chip and adds it back at the new index, so chip order follows the
            // item's new sort position.
            View tagToMove = containsChipGroup.getChildAt(fromPosition);
            containsChipGroup.removeViewAt(fromPosition);
            containsChipGroup.addView(tagToMove, toPosition);
        }

        @Override
        public void onChanged(int position, int count) {
            // Updates the text in place when SortedList replaces an item it matched as the same,
            // so the chip and its listeners are kept.
            for (int i = position; i < position + count; i++) {
                ((Chip) containsChipGroup.getChildAt(i)).setText(containsList.get(i));
            }
        }

        @Override
        public boolean areItemsTheSame(String item1, String item2) {
            // Two keywords count as one item only when the strings are equal. SortedList then
            // replaces the item instead of adding a second one, so loading the same text again
            // adds no new chips.
            return ((String) item1).equals((String) item2);
        }

        @Override
        public boolean areContentsTheSame(String oldObject, String newObject) {
            String oldItem = (String) oldObject;
            String newItem = (String) newObject;
            // Null-safe equality: two nulls match, a single null does not, and otherwise
            // String.equals decides.
            return oldItem == null && newItem == null ? true : oldItem == null && newItem != null || oldItem != null && newItem == null ? false : oldItem.equals(newItem);
        }

        @Override
        public int compare(String first, String second) {
            String o1 = (String) first;
            String o2 = (String) second;
            // Nulls sort after strings: (null, "a") gives 1 and ("a", null) gives -1. Two non-null
            // strings are compared by the collator.
            return o1 == null && o2 == null ? -1 : o1 == null && o2 != null ? 1 : o1 == null || o2 != null ? collator.compare(o1, o2) : -1;
        }
    });
    /**
     * Works the same way as containsList, for the not-contains keywords. Its chips are tagged
     * NOT_CONTAINS and go into notContainsChipGroup.
     */
    public SortedList<String> notContainsList = new SortedList<>(String.class, new SortedList.Callback<String>() {
        @Override
        public void onInserted(int position, int count) {
            for (int i = position; i < position + count; i++) {
                Chip chip = (Chip) Chip.inflate(getContext(), R.layout.item_chip_removable, null);
                chip.setTag("NOT_CONTAINS");
                chip.setText(notContainsList.get(i));
                // Body clicks go through ChipClickListener, which also forwards to onClick.
                chip.setOnClickListener(new ChipClickListener());
                chip.setOnCloseIconClickListener(NotificationFilterFragment.this);
                notContainsChipGroup.addView(chip, i);
            }
        }

        @Override
        public void onRemoved(int position, int count) {
            for (int i = position; i < position + count; i++) {
                if (notContainsChipGroup.getChildAt(i) != null) {
                    notContainsChipGroup.removeViewAt(i);
                }
            }
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            View tagToMove = notContainsChipGroup.getChildAt(fromPosition);
            notContainsChipGroup.removeViewAt(fromPosition);
            notContainsChipGroup.addView(tagToMove, toPosition);
        }

        @Override
        public void onChanged(int position, int count) {
            for (int i = position; i < position + count; i++) {
                ((Chip) notContainsChipGroup.getChildAt(i)).setText(notContainsList.get(i));
            }
        }

        @Override
        public boolean areItemsTheSame(String item1, String item2) {
            return ((String) item1).equals((String) item2);
        }

        @Override
        public boolean areContentsTheSame(String oldObject, String newObject) {
            String oldItem = (String) oldObject;
            String newItem = (String) newObject;
            return oldItem == null && newItem == null ? true : oldItem == null && newItem != null || oldItem != null && newItem == null ? false : oldItem.equals(newItem);
        }

        @Override
        public int compare(String first, String second) {
            String o1 = (String) first;
            String o2 = (String) second;
            return o1 == null && o2 == null ? -1 : o1 == null && o2 != null ? 1 : o1 == null || o2 != null ? collator.compare(o1, o2) : -1;
        }
    });

    /**
     * Every child must be a Chip or the cast throws. Hiding the close icon when disabling also
     * removes the way to delete a keyword while filtering is off.
     */
    public static void setChipGroupEnabled(ViewGroup chipGroup, boolean enabled) {
        for (int i = 0; i < chipGroup.getChildCount(); i++) {
            ((Chip) chipGroup.getChildAt(i)).setEnabled(enabled);
            ((Chip) chipGroup.getChildAt(i)).setCloseIconVisible(enabled);
        }
    }

    public void populateChips(boolean containsFilter) {
        SortedList<String> list;
        String keywords;
        // Reads the group held by the edit activity, so onActivityCreated must already have set
        // editActivity.
        NotificationGroupEntry groupEntry = editActivity.group;
        if (containsFilter) {
            list = containsList;
            keywords = groupEntry.getFilterContainsText();
        } else {
            list = notContainsList;
            keywords = groupEntry.getFilterNotContainsText();
        }
        // Batching makes SortedList send merged callbacks at endBatchedUpdates, so chips are
        // placed once all keywords are sorted.
        list.beginBatchedUpdates();
        if (keywords != null && !keywords.isEmpty()) {
            // Keywords are stored separated by newlines: "work\nhome" gives two chips.
            String[] split = keywords.split("\n");
            // The length check matters because text made only of newlines, such as "\n", splits
            // into zero elements. Nothing is cleared first: existing items stay, and equal ones
            // are replaced.
            if (split.length > 0) {
                list.addAll(Arrays.asList(split));
            }
        }
        list.endBatchedUpdates();
    }

    public void updateFilterViews(boolean updateChips) {
        NotificationGroupEntry groupEntry = editActivity.group;
        // When the group is not monitoring, every control, the switch included, is disabled.
        // Otherwise the switch is enabled and all other controls follow isFilter.
        if (groupEntry.isMonitoring()) {
            boolean isFilterEnabled = groupEntry.isFilter();
            filterSwitch.setEnabled(true);
            titleCheckBox.setEnabled(isFilterEnabled);
            contentCheckBox.setEnabled(isFilterEnabled);
            regexCheckBox.setEnabled(isFilterEnabled);
            containsChipGroup.setEnabled(isFilterEnabled);
            setChipGroupEnabled(containsChipGroup, isFilterEnabled);
            containsInput.setEnabled(isFilterEnabled);
            containsContactButton.setEnabled(isFilterEnabled);
            containsAddButton.setEnabled(isFilterEnabled);
            notContainsChipGroup.setEnabled(isFilterEnabled);
            setChipGroupEnabled(notContainsChipGroup, isFilterEnabled);
            notContainsInput.setEnabled(isFilterEnabled);
            notContainsContactButton.setEnabled(isFilterEnabled);
            notContainsAddButton.setEnabled(isFilterEnabled);
        } else {
            filterSwitch.setEnabled(false);
            titleCheckBox.setEnabled(false);
            contentCheckBox.setEnabled(false);
            regexCheckBox.setEnabled(false);
            containsChipGroup.setEnabled(false);
            setChipGroupEnabled(containsChipGroup, false);
            containsInput.setEnabled(false);
            containsContactButton.setEnabled(false);
            containsAddButton.setEnabled(false);
            notContainsChipGroup.setEnabled(false);
            setChipGroupEnabled(notContainsChipGroup, false);
            notContainsInput.setEnabled(false);
            notContainsContactButton.setEnabled(false);
            notContainsAddButton.setEnabled(false);
        }
        // The checked states always mirror the group. If this changes the switch, its listener
        // runs onCheckedChanged, which repeats the premium check and writes the switch state back
        // to the group.
        filterSwitch.setChecked(groupEntry.isFilter());
        titleCheckBox.setChecked(groupEntry.isFilterTitle());
        contentCheckBox.setChecked(groupEntry.isFilterContent());
        regexCheckBox.setChecked(groupEntry.isFilterRegex());

        // Only onStart reloads the chips. onCheckedChanged passes false because the lists already
        // hold the keywords.
        if (updateChips) {
            populateChips(true);
            populateChips(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host to be a NotificationEditActivity. Its group is the model that
        // every method here reads and writes.
        editActivity = (NotificationEditActivity) getActivity();

        filterSwitch = (SwitchMaterial) getView().findViewById(R.id.filter_toggle);
        titleCheckBox = (MaterialCheckBox) getView().findViewById(R.id.cb_title);
        contentCheckBox = (MaterialCheckBox) getView().findViewById(R.id.cb_message);
        regexCheckBox = (MaterialCheckBox) getView().findViewById(R.id.cb_regex);
        // Appends the advanced label in parentheses and styles only the added part as caption
        // text. The span starts at the original label's length, so a 5-character label gets a span
        // from index 5 to the end.
        String text = regexCheckBox.getText() + " (" + getString(R.string.advanced) + ")";
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new TextAppearanceSpan(getContext(), R.style.TextAppearance_MaterialComponents_Caption), regexCheckBox.getText().length(), text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        regexCheckBox.setText(spannableString);
        containsChipGroup = (ChipGroup) getView().findViewById(R.id.filter_contains_tags);

        containsInput = getView().findViewById(R.id.et_filter_contains);
        containsInput.setOnEditorActionListener(this);
        containsContactButton = getView().findViewById(R.id.btn_filter_contains_contact);
        containsContactButton.setOnClickListener(this);
        containsAddButton = getView().findViewById(R.id.btn_filter_contains_add);
        containsAddButton.setOnClickListener(this);
        notContainsChipGroup = (ChipGroup) getView().findViewById(R.id.filter_not_contains_tags);

        notContainsInput = getView().findViewById(R.id.et_filter_not_contains);
        notContainsInput.setOnEditorActionListener(this);
        notContainsContactButton = getView().findViewById(R.id.btn_filter_not_contains_contact);
        notContainsContactButton.setOnClickListener(this);
        notContainsAddButton = getView().findViewById(R.id.btn_filter_not_contains_add);
        notContainsAddButton.setOnClickListener(this);

        // The switch listener is attached last, after every view is bound, because
        // onCheckedChanged calls updateFilterViews, which touches all of those views.
        filterSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled picker leaves both inputs unchanged.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        NotificationGroupEntry groupEntry = ((NotificationEditActivity) getActivity()).group;
        // Request 2 comes from the contains contact button and request 3 from the not-contains
        // one. Each also needs a returned contact URI.
        if (requestCode == 2 && data != null && data.getData() != null) {
            String[] projection = {ContactsContract.Contacts.DISPLAY_NAME};

            // Queries only the picked contact's display name. Try-with-resources closes the cursor
            // even if reading fails.
            try (Cursor cursor = getContext().getContentResolver()
                    .query(data.getData(), projection, null, null, null)) {
                // If the cursor returned is valid, get the person's name.
                String name = "";
                if (cursor != null && cursor.moveToFirst()) {
                    // Retrieve the person's name.
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    cursor.close();
                }
                // The name replaces the input's current selection, or goes in at the cursor when
                // nothing is selected. It becomes a keyword only after the user confirms with Done
                // or the add button.
                if (name != null && !name.isEmpty()) {
                    containsInput.getEditableText().replace(containsInput.getSelectionStart(), containsInput.getSelectionEnd(), name);
                }

            }
            // After 200 ms, focuses the input again and shows the keyboard that was hidden before
            // the picker opened. This is skipped if the fragment is no longer attached.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (containsInput.requestFocus() && getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(containsInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }, 200);
        } else if (requestCode == 3 && data != null && data.getData() != null) {
            // Same flow as request 2, but the name goes into notContainsInput.
            String[] projection = {ContactsContract.Contacts.DISPLAY_NAME};

            try (Cursor cursor = getContext().getContentResolver()
                    .query(data.getData(), projection, null, null, null)) {
                // If the cursor returned is valid, get the person's name.
                String name = "";
                if (cursor != null && cursor.moveToFirst()) {
                    // Retrieve the person's name.
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    cursor.close();
                }
                if (name != null && !name.isEmpty()) {
                    notContainsInput.getEditableText().replace(notContainsInput.getSelectionStart(), notContainsInput.getSelectionEnd(), name);
                }

            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (notContainsInput.requestFocus() && getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(notContainsInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }, 200);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the filter switch is handled here; checkbox changes are not listened to.
        switch (buttonView.getId()) {
            case R.id.filter_toggle: {
                // Without premium, an error Snackbar is shown and the switch is forced off. That
                // setChecked call runs this method again with false before this call continues.
                if (!getSettings().isPremium()) {
                    Snackbar.make(getView(), R.string.error_premium_required, Snackbar.LENGTH_LONG).show();
                    buttonView.setChecked(false);
                }
                ((NotificationEditActivity) getActivity()).group.setFilter(buttonView.isChecked());
                updateFilterViews(false);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_filter_contains_contact: {
                // With READ_CONTACTS granted, clears focus and hides the keyboard before opening
                // the contact picker.
                if (ContextCompat.checkSelfPermission(editActivity, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    View view = editActivity.getCurrentFocus();
                    if (view != null) {
                        view.clearFocus();
                    }
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editActivity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
                    Intent getContact = new Intent(Intent.ACTION_PICK);
                    getContact.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    // Opens the picker only if some activity can handle the pick intent; otherwise
                    // the tap does nothing. The result comes back in onActivityResult with request
                    // 2.
                    if (getContact.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivityForResult(getContact, 2);
                    }
                } else {
                    // Without the permission, asks for READ_CONTACTS under request code 4 and
                    // returns without opening the picker.
                    String[] permissionsRequestCameraListener = {Manifest.permission.READ_CONTACTS};
                    requestPermissions(permissionsRequestCameraListener, 4);
                    return;
                }
                break;
            }
            case R.id.btn_filter_contains_add: {
                addContainsText();
                break;
            }
            case R.id.btn_filter_not_contains_contact: {
                if (ContextCompat.checkSelfPermission(editActivity, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    View view = editActivity.getCurrentFocus();
                    if (view != null) {
                        view.clearFocus();
                    }
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editActivity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
                    // Start an activity for the user to pick a contact
                    Intent getContact = new Intent(Intent.ACTION_PICK);
                    getContact.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    // Same as the contains button, but with request 3, so the picked name goes
                    // into notContainsInput.
                    if (getContact.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivityForResult(getContact, 3);
                    }
                } else {
                    String[] permissionsRequestCameraListener = {Manifest.permission.READ_CONTACTS};
                    requestPermissions(permissionsRequestCameraListener, 4);
                    return;
                }
                break;
            }
            case R.id.btn_filter_not_contains_add: {
                addNotContainsText();
                break;
            }
            case R.id.chip: {
                // A chip's index in its group equals its keyword's index in the list because the
                // callbacks keep them aligned. Removing the item then removes the chip through
                // onRemoved.
                final Chip chip = (Chip) v;
                String stringToReAdd;
                int indexToReAdd;
                if (chip.getTag().equals("CONTAINS")) {
                    indexToReAdd = containsChipGroup.indexOfChild(chip);
                    stringToReAdd = containsList.get(indexToReAdd);
                    containsList.removeItemAt(indexToReAdd);
                    final Snackbar snackbar = Snackbar.make(getView(), R.string.notification_filter_keyword_removed, Snackbar.LENGTH_LONG);
                    // Undo adds the saved string again, and SortedList puts it back at its sorted
                    // position, so the old index is not needed. The group's filter text is not
                    // changed here; it is rebuilt from the list on the next add.
                    snackbar.setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 3 = manual dismiss event
                            snackbar.dismiss();
                            containsList.add(stringToReAdd);
                        }
                    });
                    snackbar.show();
                } else if (chip.getTag().equals("NOT_CONTAINS")) {
                    // Same remove-and-undo flow for not-contains chips.
                    indexToReAdd = notContainsChipGroup.indexOfChild(chip);
                    stringToReAdd = notContainsList.get(indexToReAdd);
                    notContainsList.removeItemAt(indexToReAdd);
                    final Snackbar snackbar = Snackbar.make(getView(), R.string.notification_filter_keyword_removed, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 3 = manual dismiss event
                            snackbar.dismiss();
                            notContainsList.add(stringToReAdd);
                        }
                    });
                    snackbar.show();
                }
                break;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filterMode = UiUtils.getWindowBackgroundColor(getActivity(), getSharedPrefs());
        if (getArguments() != null) {
            getArguments().getLong("hu.selronia.mibandage.extra.ARGUMENT_GROUP_ENTRY_ID", -1L);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_filter, container, false);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the switch listener before the view fields are set to null, so no checked
        // change reaches onCheckedChanged after that.
        if (filterSwitch != null) {
            filterSwitch.setOnCheckedChangeListener(null);
            filterSwitch = null;
        }
        titleCheckBox = null;
        contentCheckBox = null;
        regexCheckBox = null;
        editActivity = null;
        collator = null;

        containsChipGroup = null;
        if (containsList != null) {
            containsList = null;
        }
        containsList = null;

        containsInput = null;
        containsContactButton = null;
        containsAddButton = null;
        notContainsChipGroup = null;
        if (notContainsList != null) {
            notContainsList = null;
        }
        notContainsList = null;

        notContainsInput = null;
        notContainsContactButton = null;
        notContainsAddButton = null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action adds a keyword. Returning false lets the text view run its own Done
        // handling as well.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            switch (v.getId()) {
                case R.id.et_filter_contains: {
                    addContainsText();
                    break;
                }
                case R.id.et_filter_not_contains: {
                    addNotContainsText();
                    break;
                }

            }

        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, after onActivityCreated has bound the views. It refreshes the
        // controls and reloads both chip lists from the group.
        updateFilterViews(true);
    }

    /**
     * Forwards a body click on a contains chip to the fragment's onClick.
     */
    private class ContainsChipClickListener implements View.OnClickListener {
        private ContainsChipClickListener() {
        }

        public void onClick(View v) {
            NotificationFilterFragment.this.onClick(v);
        }
    }

    /**
     * Forwards a body click on a not-contains chip to the fragment's onClick.
     */
    private class ChipClickListener implements View.OnClickListener {
        private ChipClickListener() {
        }

        public void onClick(View v) {
            NotificationFilterFragment.this.onClick(v);
        }
    }

    /**
     * Adds the whole input text as one keyword and clears the field. The group text is rewritten
     * from the full list even when the input is empty, so an empty tap also saves earlier chip
     * removals.
     */
    public final void addContainsText() {
        SortedList<String> list;
        String keywords = containsInput.getText().toString();
        if (!keywords.isEmpty()) {
            list = containsList;
            list.add(keywords);
            containsInput.getText().clear();
        }

        editActivity.group.setFilterContainsText(buildFilterText(true));
    }

    /**
     * Not-contains version of addContainsText, which saves through setFilterNotContainsText.
     */
    public final void addNotContainsText() {
        SortedList<String> list;
        String keywords = notContainsInput.getText().toString();
        if (!keywords.isEmpty()) {
            list = notContainsList;
            list.add(keywords);
            notContainsInput.getText().clear();
        }

        editActivity.group.setFilterNotContainsText(buildFilterText(false));
    }

    /**
     * Joins the non-empty keywords in sorted order with newlines, the format populateChips splits.
     * ["alpha", "", "beta"] gives "alpha\nbeta", and an empty list gives an empty string.
     */
    public String buildFilterText(boolean containsList) {
        SortedList<String> list;
        if (containsList) {
            list = this.containsList;
        } else {
            list = notContainsList;
        }
        StringBuilder builder = new StringBuilder();
        boolean firstText = true;
        for (int i = 0; i < list.size(); i++) {
            String item = list.get(i);
            if (item != null && !item.isEmpty()) {
                if (!firstText) {
                    builder.append("\n");
                } else {
                    firstText = false;
                }
                builder.append(item);
            }
        }
        return builder.toString();
    }

}
