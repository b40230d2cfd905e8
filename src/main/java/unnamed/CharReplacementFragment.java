/*
 * Edits the text options the band receives: a language code, a text length of 9 or 18, several
 * on/off switches and a list of character replacements. onCreateView builds a fragment-scoped
 * TextSettingsViewModel and binds it to the layout. onViewCreated then adds two kinds of observer:
 * some copy each LiveData into the widgets, and others store it in the settings. Replacements live
 * in a SortedList ordered by collated source text, and its callback keeps the chip group's
 * children in the same order as the list. Each edit to that list is written back as a JSON array
 * through saveReplacements. The language and length pickers open a dialog or sheet whose result
 * returns to onActivityResult by request code.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.SortedList;

import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.text.Collator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings for the text sent to the band: language, text length and character replacements.
 */
public final class CharReplacementFragment extends BaseFragment implements View.OnClickListener {

    public static final int DEFAULT_VALUE = 0;
    /**
     * Read from the fragment arguments in onCreate and cleared in onDestroy; onActivityResult
     * reads its id for analytics events, so the fragment expects this argument to be set.
     */
    public DeviceModel bandType;

    public SettingsFormBinding binding;
    public TextSettingsViewModel viewModel;
    public int maxLength;
    /**
     * Earliest time, in milliseconds, at which onClick will open another dialog or sheet; each
     * opening moves it 1200 ms past the click.
     */
    public long lastClickTime;
    /**
     * Locale-aware ordering for replacement source texts, used by the SortedList's compare.
     */
    public Collator collator = Collator.getInstance();

    /**
     * One source-to-target replacement pair. Its identity is the source text only: equals ignores
     * the target, so two pairs with the same source count as the same list item.
     */
    public static class Replacement {
        public String from;
        public String to;

        public Replacement(String from, String to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            return o != null && Replacement.class == o.getClass() && from.equals(((Replacement)o).from);
        }
    }
    /**
     * Holds the replacements ordered by collated source text; its callback mirrors inserts, moves
     * and changes onto binding.chipGroup so that chip index i shows list item i.
     */
    public SortedList<Replacement> replacementAdapter = new SortedList<>(Replacement.class, new SortedList.Callback<Replacement>() {
        // Builds the label as source, two spaces, arrow, two spaces, target, and draws a 14 dp
        // icon over the middle. For source "ab" and target "x" the text is "ab  ->  x", and the
        // span covers indices 3 to 6 (space, arrow, space), leaving one plain space on each side.
        @NonNull
        public final SpannableString createChipText(Replacement item) {
            final SpannableString chipText = new SpannableString(item.from + "  ->  " + item.to);
            Drawable dr = AppCompatResources.getDrawable(getContext(), R.drawable.ic_close_black_24dp);
            // ImageSpan can only draw a drawable that has bounds, so both sides are set to 14 dp
            // converted to pixels.
            dr.setBounds(0, 0, (int)UiUtils.dpToPx(14.0F), (int)UiUtils.dpToPx(14.0F));
            // The icon covers the "->" between the two texts
            chipText.setSpan(new ImageSpan(dr, DynamicDrawableSpan.ALIGN_CENTER), item.from.length() + 1,item.from.length() + 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return chipText;
        }

        // Nulls sort after non-null items. Otherwise the collator orders by source text, and a
        // result of 0 makes SortedList go on to check areItemsTheSame.
        @Override
        public int compare(Replacement o1, Replacement o2) {
            if (o1 == null && o2 == null) {
                return -1;
            } else if (o1 == null) {
                return 1;
            } else if (o2 == null) {
                return -1;
            }
            return collator.compare(o1.from, o2.from);
        }

        // Same item means same source text. When this is true, SortedList updates the existing
        // entry in place instead of inserting a second one.
        @Override
        public boolean areItemsTheSame(Replacement oldItem, Replacement newItem) {
            return oldItem.equals(newItem);
        }

        // Contents match only when both source and target are equal, so a new target for an
        // existing source triggers onChanged and refreshes that chip's text.
        @Override
        public boolean areContentsTheSame(Replacement oldItem, Replacement newItem) {
            if (oldItem == null && newItem == null) {
                return true;
            } else if (oldItem == null || newItem == null) {
                return false;
            }
            return oldItem == newItem || (newItem != null && oldItem.from.equals(newItem.from) && oldItem.to.equals(newItem.to));
        }

        // Relabels the chips in the changed range from the current list items.
        @Override
        public void onChanged(int position, int count) {
            for(int i = position; i < position + count; i++) {
                Chip chip = (Chip)binding.chipGroup.getChildAt(i);
                Replacement item = replacementAdapter.get(i);
                chip.setText(createChipText(item));
            }
        }

        // Moves the existing chip view instead of rebuilding it, so its click and close listeners
        // stay attached.
        @Override
        public void onMoved(int fromPosition, int toPosition) {
            final View child = binding.chipGroup.getChildAt(fromPosition);
            binding.chipGroup.removeViewAt(fromPosition);
            binding.chipGroup.addView(child, toPosition);
        }

        @Override
        public void onRemoved(int position, int count) {
            for(int i = position; i < position + count; i++) {
                if(binding.chipGroup.getChildAt(i) != null) {
                    binding.chipGroup.removeViewAt(i);
                }
            }
        }

        // Inflates one chip per new item and inserts it at the same index the item has in the
        // list.
        @Override
        public void onInserted(int position, int count) {
            for (int i = position; i < position + count; i++) {
                Chip chip = (Chip) CheckBox.inflate(getContext(), R.layout.item_chip_entry, null);
                Replacement item = replacementAdapter.get(i);
                chip.setText(createChipText(item));
                // Tapping the chip body only gives it focus; removal goes through the close icon.
                chip.setOnClickListener((v -> chip.requestFocus()));
                chip.setOnCloseIconClickListener((v -> {
                    // The index is looked up at click time because later inserts and removals
                    // shift positions after this chip was created; -1 means the item is already
                    // gone. Saving right after the removal keeps the stored JSON in step with the
                    // chips.
                    int pos = replacementAdapter.indexOf(item);
                    if(pos > -1) {
                        CharReplacementFragment.this.replacementAdapter.removeItemAt(pos);
                        saveReplacements();
                    }
                }));
                binding.chipGroup.addView(chip, i);
            }
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view model is scoped to this fragment and loads its settings before the binding
        // receives it. The binding uses the view lifecycle owner so that LiveData-bound layout
        // expressions update.
        viewModel = new ViewModelProvider(this).get(TextSettingsViewModel.class);
        viewModel.loadSettings();

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_mi_band_setting_text, container, false);
        binding.setLifecycleOwner(getViewLifecycleOwner());
        binding.setViewModel(viewModel);
        return binding.getRoot();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The band type comes from a serialized argument; without arguments it stays null.
            bandType = (DeviceModel) getArguments().getSerializable("hu.selronia.mibandage.extra.MI_BAND_TYPE");
        }
        maxLength = UiUtils.getAccentColor(getContext());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        bandType = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posted on the view, so binding.getDevice() runs on the main thread after the platform's
        // short animation duration.
        getView().postDelayed(() -> {
            binding.getDevice();
        }, getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each UI observer is added only while the LiveData has no observer. The store observers
        // added at the end of this method also count as observers, so these checks must stay
        // before them.
        if(!viewModel.conversionEnabled.hasObservers()) {
            viewModel.conversionEnabled.observe(getViewLifecycleOwner(), it -> {
                boolean showConverter = viewModel.conversionEnabled.getValue();
                binding.valueLayout.setVisibility(showConverter ? View.VISIBLE : View.GONE);
            });
        }

        if(!viewModel.languageCode.hasObservers()) {
            viewModel.languageCode.observe(getViewLifecycleOwner(), it -> {
                // Set only when it differs: the field's two-way binding writes every text change
                // back to languageCode, which would call this observer again without end.
                TextViewBindingAdapter.setText(binding.valueInput, viewModel.languageCode.getValue());
            });
        }

        if(!viewModel.emoticonEnabled.hasObservers()) {
            viewModel.emoticonEnabled.observe(getViewLifecycleOwner(), it -> {
                binding.repeatSwitch.setChecked(viewModel.emoticonEnabled.getValue());
            });
        }

        if(!viewModel.emojiEnabled.hasObservers()) {
            viewModel.emojiEnabled.observe(getViewLifecycleOwner(), it -> {
                binding.enabledSwitch.setChecked(viewModel.emojiEnabled.getValue());
            });
        }

        if(!viewModel.uppercaseEnabled.hasObservers()) {
            viewModel.uppercaseEnabled.observe(getViewLifecycleOwner(), it -> {
                binding.alarmSwitch.setChecked(viewModel.uppercaseEnabled.getValue());
            });
        }

        if(!viewModel.numericSetting.hasObservers()) {
            viewModel.numericSetting.observe(getViewLifecycleOwner(), it -> {
                int suffix = viewModel.numericSetting.getValue();
                binding.noteInput.setText(getString(R.string.times_X, suffix));
            });
        }

        if(!viewModel.characterReplacementEnabled.hasObservers()) {
            viewModel.characterReplacementEnabled.observe(getViewLifecycleOwner(), it -> {
                boolean isCharReplacementChecked = viewModel.characterReplacementEnabled.getValue();
                binding.chipGroup.setVisibility(isCharReplacementChecked ? View.VISIBLE : View.GONE);
            });
        }

        if(!viewModel.replacementText.hasObservers()) {
            viewModel.replacementText.observe(getViewLifecycleOwner(), it -> {
                String groupInput = viewModel.replacementText.getValue();
                // Null or empty means nothing is stored; chips already in the group are left as
                // they are.
                if (groupInput == null || groupInput.isEmpty()) {
                    return;
                }
                // Same format as written by saveReplacements()
                try {
                    // A JSONException at any element stops the loop, so the items added before it
                    // stay in the list.
                    JSONArray jsonArray = new JSONArray(groupInput);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // SortedList.add replaces an entry with the same source, so delivering the
                        // same JSON twice does not duplicate chips.
                        replacementAdapter.add(new Replacement(jsonObject.getString("f"), jsonObject.getString("r")));
                    }
                } catch (JSONException e) {
                    MiBandageApp.logError("MiBandSettingTextFragment.onCharReplacement() ", e);
                }
            });
        }

        // Both fields open pickers through onClick, which dispatches on the clicked view's id.
        binding.valueInput.setOnClickListener(this);
        binding.noteInput.setOnClickListener(this);
        // The add chip and the keyboard's Done action on timeInput both go to addReplacement.
        binding.chip.setOnClickListener(this::addReplacement);
        binding.timeInput.setOnEditorActionListener((v, actionId, event) -> {
            // Returning true consumes Done; other actions fall through to the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addReplacement(v);
                return true;
            }
            return false;
        });
        // Binds the bonded device from the app-wide device state.
        binding.setDevice(MiBandageApp.instance.deviceState.bondedDevice);
        // Each text option is stored as it changes, once the view model holds the stored values.
        viewModel.conversionEnabled.observe(getViewLifecycleOwner(), new TextPrefObserver(this, "pref_text_conversion"));
        viewModel.languageCode.observe(getViewLifecycleOwner(), new TextPrefObserver(this, "pref_text_conversion_excluded"));
        viewModel.emoticonEnabled.observe(getViewLifecycleOwner(), new EmoticonPrefObserver(this));
        viewModel.emojiEnabled.observe(getViewLifecycleOwner(), new TextPrefObserver(this, "pref_text_emoji"));
        viewModel.uppercaseEnabled.observe(getViewLifecycleOwner(), new TextPrefObserver(this, "pref_text_uppercase"));
        viewModel.numericSetting.observe(getViewLifecycleOwner(), new TextLengthListener(this));
        viewModel.characterReplacementEnabled.observe(getViewLifecycleOwner(), new SettingsChangeListener(this));
    }

    /**
     * Without premium only one replacement is allowed: with 0 chips the add goes through, and with
     * 1 or more a snackbar appears and nothing changes. The source text is required, while the
     * target is taken as outputText holds it.
     */
    public final void addReplacement(final View chipView) {
        final boolean isPremiumEnabled = getSettings().isPremium();
        if (!isPremiumEnabled && binding.chipGroup.getChildCount() >= 1) {
            Snackbar.make(getView(), R.string.pref_premium_enabled_snack, Snackbar.LENGTH_LONG).show();
        } else {
            final String from = viewModel.inputText.getValue();
            if (from == null || from.isEmpty()) {
                return;
            }
            final Replacement replacement = new Replacement(from, viewModel.outputText.getValue());

            // If a pair with this source already exists, SortedList replaces it and the chip count
            // stays the same.
            replacementAdapter.add(replacement);
            // Both inputs are cleared, and the keyboard is hidden using the window token of the
            // view that triggered the add, either the chip or the text field.
            viewModel.inputText.setValue(null);
            viewModel.outputText.setValue(null);

            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(chipView.getWindowToken(), 0);
            saveReplacements();

            Bundle params = new Bundle();
            // The analytics event records the pair as source->target.
            params.putString("replace", replacement.from + "->" + replacement.to);
            MiBandageApp.logEvent("mf_char_replacement", params);
        }
    }

    /**
     * Writes the list in its sorted order as a JSON array of objects, with key f for the source
     * and r for the target, the format the replacementText observer reads. An element that fails
     * to serialize is logged and skipped. An empty array removes the preference key instead of
     * storing an empty array.
     */
    public final void saveReplacements() {
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i < replacementAdapter.size(); i++) {
            final Replacement replacement = replacementAdapter.get(i);
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("f", replacement.from);
                jsonObject.put("r", replacement.to);
                jsonArray.put(jsonObject);
            } catch(JSONException e) {
                MiBandageApp.logError("MiBandSettingTextFragment.onSaveCharReplacement() ", e);
            }
        }
        if(jsonArray.length() > 0) {
            getSettings().setString("pref_text_character_replacement_value", jsonArray.toString());
        } else {
            getSettings().removeKey("pref_text_character_replacement_value");
        }
    }

    @Override
    public void onClick(View v) {
        int suffix;
        // Each case opens its picker only if no instance with the same tag is showing and the
        // fragment and activity are live. It also opens at most once per 1200 ms: a click at 10000
        // ms sets lastClickTime to 11200, so a second click at 10500 is ignored.
        switch (v.getId()) {
            case R.id.inputLayout:
                if (getActivity().getSupportFragmentManager().findFragmentByTag(TextInputDialog.class.getSimpleName()) == null
                        && isResumed() && !isRemoving() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                    long clickTime = System.currentTimeMillis();
                    if(clickTime >= lastClickTime) {
                        lastClickTime = clickTime + 1200L;
                        String caption = ((SettingsFormBinding)binding).valueInput.getHint().toString();
                        // Request code 1 routes the entered value back to onActivityResult case 1.
                        TextInputDialog dialog = TextInputDialog.newInstanceForView(this, 1, caption, ((SettingsFormBinding) binding).valueInput, false);
                        dialog.setTitleImage(R.drawable.ic_translate_gradient_56dp);
                        dialog.show(getActivity().getSupportFragmentManager(), TextInputDialog.class.getSimpleName());
                    }
                }
                break;
            case R.id.pickerLayout:
                if (getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName()) == null
                        && isResumed() && !isRemoving() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                    long clickTime = System.currentTimeMillis();
                    if (clickTime >= lastClickTime) {
                        lastClickTime = clickTime + 1200L;
                        suffix = getSettings().getTextLength();
                        // Only 9 and 18 are offered, and the stored length is passed as the
                        // current value. Request code 2 returns the chosen string to
                        // onActivityResult case 2.
                        ListPickerSheet sheet = ListPickerSheet.newInstance(this, 2, binding.noteInput.getHint().toString(), new String[]{
                                getString(R.string.times_X, 9),
                                getString(R.string.times_X, 18),
                        }, new String[]{"9", "18",}, String.valueOf(suffix));
                        sheet.setTitleImage(R.drawable.ic_timer_gradient_56dp);
                        sheet.show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String stringResult;
        // Result code 0 is Activity.RESULT_CANCELED, so a dismissed dialog or sheet changes
        // nothing.
        if (resultCode == 0) return;
        switch (requestCode) {
            case 1:
                stringResult = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                // Read before setValue so the comparison below uses the language from before this
                // change.
                String oldLanguageCode = getSettings().getLanguage();
                // Setting the LiveData fires the observers registered in onViewCreated, including
                // the TextPrefObserver for pref_text_conversion_excluded.
                viewModel.languageCode.setValue(stringResult);
                // Let the service apply the chosen language
                Intent intent = new Intent("hu.selronia.mibandage.action.LANGUAGE");
                intent.putExtra("hu.selronia.mibandage.extra.LANGUAGE_SET_ALWAYS", true);
                // Explicit component: the service class is named by the package name plus
                // .MiBandIntentService.
                intent.setClassName(getContext().getPackageName(), getContext().getPackageName() + ".MiBandIntentService");
                MiBandIntentService.startServiceOrForeground(getContext(), intent, false);
                // Logged only on a real change, with both values non-null and different.
                if(stringResult != null && oldLanguageCode != null && !stringResult.equals(oldLanguageCode)) {
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, bandType.getId() + ": " + stringResult);
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "mi_band.conversion.excluded");
                    MiBandageApp.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                }
                break;
            case 2:
                stringResult = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                // The sheet's values are the strings "9" and "18". The value is parsed to int and
                // pushed into numericSetting, which relabels noteInput and notifies
                // TextLengthListener.
                int previousValue = Integer.parseInt(stringResult);
                viewModel.numericSetting.setValue(previousValue);
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, bandType.getId() + ": " + stringResult);
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "mi_band.text_length");
                MiBandageApp.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                break;
        }
    }
}
