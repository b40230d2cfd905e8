/*
 * Shows a settings screen where the user picks between two authentication modes with a pair of
 * switches (miFitSwitch and standaloneSwitch), edits profile values, and, for models whose
 * isPrivateAuthKey() is true, manages a collapsible auth key panel whose help links come from
 * Firebase Remote Config. Each profile field and the auth key field opens a dialog with a request
 * code from 1 to 7, and onActivityResult stores the returned value in the settings. For codes 1 to
 * 6 it then pushes a batch of intents to MiBandIntentService through sendSettingsIntents, which
 * ends by redrawing through updateViews. startAuthentication registers an AuthResultReceiver,
 * shows the activity's progress UI and resets the auth prefs; the receiver records the outcome and
 * redraws. bandType is read from the arguments in onCreate and is needed by onActivityCreated,
 * updateViews and the receiver.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.MiBandSettingActivity;
import hu.selronia.mibandage.ui.dialog.MiBandDatePickerDialogFragment;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public final class AuthSettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    public AppCompatImageView statusIcon;
    public SwitchMaterial miFitSwitch;

    public AppCompatImageView standaloneIcon;
    public SwitchMaterial standaloneSwitch;

    public TextInputEditText nicknameEdit;
    public TextInputEditText genderEdit;
    public TextInputEditText birthdayEdit;
    public TextInputEditText heightEdit;
    public TextInputEditText weightEdit;
    public TextInputEditText wearLocationEdit;

    /**
     * Earliest wall-clock time in ms at which a throttled click may act again; each accepted click
     * moves it 1200 ms past now, and because the dialog cases and the start button all share it, a
     * second tap on any of them within that window is ignored.
     */
    public long lastClickTime;
    public int themeMode;
    /**
     * Locale short date format of the hosting activity, created in onCreate and used by
     * updateViews to render the stored birthday; it is null until onCreate has run.
     */
    public DateFormat dateFormat;
    /**
     * Model taken from the fragment arguments; it decides whether the auth key panel exists, which
     * remote config key is read, which touch functions get defaults after success, and whether a
     * failed auth falls back to MI_FIT. It is cleared in onDestroy.
     */
    public DeviceModel bandType;

    public ConstraintLayout authLayout;
    public ConstraintLayout authKeySection;
    public MaterialTextView authKeyDescription;
    public AppCompatButton authKeyToggleButton;
    public MaterialTextView authKeyNote;
    public MaterialTextView authLinkText;
    public TextInputLayout authKeyInputLayout;
    public TextInputEditText authKeyEdit;
    public MaterialButton startAuthButton;

    /**
     * Set to "MI_FIT" or "STANDALONE" just before a switch asks the activity to start a fetch,
     * recording which mode the user requested.
     */
    public String authMode;

    /**
     * Inflates without attaching to the container; every view field stays null until
     * onActivityCreated looks the views up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auth, container, false);
    }

    /**
     * Binds all views, builds the switch labels, and sets up the auth key panel; it reads
     * bandType, so onCreate must already have filled it from the arguments.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs before the views are bound so a date picker restored together with the saved state
        // is reconnected to the activity's fragment manager first.
        MiBandDatePickerDialogFragment.reattachObserver(savedInstanceState, getActivity().getSupportFragmentManager());

        statusIcon = getView().findViewById(R.id.miFitIcon);
        miFitSwitch = getView().findViewById(R.id.miFitSwitch);
        // The listener stays attached for user taps; updateViews removes it while it sets the
        // checked state itself, so those calls do not reach onCheckedChanged.
        miFitSwitch.setOnCheckedChangeListener(this);

        // The switch label depends on which companion packages are installed, since
        // getLaunchIntentForPackage returns null for an absent package. With both packages,
        // resource 2131820602 and resource 2131820601 are joined by "/". With only the first
        // package the icon is swapped and 2131820601 stands alone. Without the first package,
        // 2131820602 is used whatever the second check would give.
        String miFitState;
        if (getContext().getPackageManager().getLaunchIntentForPackage("com.huami.watch.hmwatchmanager") != null) {
            String prefix;
            if (getContext().getPackageManager().getLaunchIntentForPackage("com.xiaomi.hm.health") != null) {
                prefix = getString(2131820602) + "/";
            } else {
                statusIcon.setImageResource(R.drawable.ic_domain_amazfit_band);
                prefix = "";
            }
            miFitState = LayoutUtils.newBuilder(prefix).append(getString(2131820601)).toString();
        } else {
            miFitState = getString(2131820602);
        }
        miFitSwitch.setText(getString(R.string.general_settings_mifit_auth, miFitState));

        ((MaterialTextView) getView().findViewById(R.id.miFitAuth)).setText(getString(R.string.general_settings_mifit_auth_summary, bandType));

        standaloneIcon = getView().findViewById(R.id.standaloneIcon);
        standaloneSwitch = getView().findViewById(R.id.standaloneSwitch);
        standaloneSwitch.setOnCheckedChangeListener(this);

        ((MaterialTextView) getView().findViewById(R.id.standaloneAuth)).setText(getString(R.string.general_settings_standalone_auth_summary, bandType));

        nicknameEdit = getView().findViewById(R.id.nicknameEdit);
        nicknameEdit.setOnClickListener(this);
        genderEdit = getView().findViewById(R.id.genderEdit);
        genderEdit.setOnClickListener(this);
        birthdayEdit = getView().findViewById(R.id.birthdayEdit);
        birthdayEdit.setOnClickListener(this);
        heightEdit = getView().findViewById(R.id.heightEdit);
        heightEdit.setOnClickListener(this);
        weightEdit = getView().findViewById(R.id.weightEdit);
        weightEdit.setOnClickListener(this);
        wearLocationEdit = getView().findViewById(R.id.wearLocationEdit);
        wearLocationEdit.setOnClickListener(this);

        authKeySection = getView().findViewById(R.id.auth_key_section);
        authLayout = getView().findViewById(R.id.auth_layout);
        authKeyDescription = getView().findViewById(R.id.auth_key_description);
        authKeyToggleButton = getView().findViewById(R.id.auth_key_toggle_button);
        authKeyNote = getView().findViewById(R.id.auth_key_note);
        authLinkText = getView().findViewById(R.id.auth_link_text);
        // Without LinkMovementMethod the anchors set later from the remote config would render but
        // not respond to taps.
        authLinkText.setMovementMethod(LinkMovementMethod.getInstance());
        authKeyInputLayout = getView().findViewById(R.id.auth_key_input_layout);
        authKeyEdit = getView().findViewById(R.id.auth_key_edit);
        startAuthButton = getView().findViewById(R.id.start_auth_button);

        // Only models whose isPrivateAuthKey() is true get the auth key panel; every other model
        // hides the whole authLayout in the else branch.
        if (bandType.isPrivateAuthKey()) {
            // isMiFitAuth() true means the panel is disabled. The auth key section is visible only
            // when that mode is off and pref_auth_authenticated is already true.
            boolean bandManagerAuth = getSettings().isMiFitAuth();
            boolean initialized = getSettings().getAuthAuthenticated();

            authLayout.setVisibility(View.VISIBLE);
            authLayout.setEnabled(!bandManagerAuth);

            authKeySection.setVisibility((!bandManagerAuth && initialized) ? View.VISIBLE : View.GONE);

            // The state drawable swaps the arrow according to the toggle's selected state, so
            // flipping setSelected in onClick also flips the icon.
            authKeyToggleButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                    UiUtils.createStateDrawable(getContext(), R.drawable.ic_expand_less_dark, R.drawable.ic_expand_more_dark),
                    null);
            authKeyToggleButton.setOnClickListener(this);

            // force the auth key panel open while no auth key is set or the band is not authenticated
            if (!bandManagerAuth) {
                // pref_auth_key_open defaults to true. It is forced back to true when no band MAC
                // is found or the band is not yet authenticated, so a panel the user had collapsed
                // opens again while a key is still needed.
                String mac = BandConnection.findBandMac(getSettings(), getSharedPrefs());
                if ((mac == null || mac.isEmpty() || !initialized) &&
                        !getSharedPrefs().getBoolean("pref_auth_key_open", true)) {
                    getSharedPrefs().edit().putBoolean("pref_auth_key_open", true).apply();
                }
            }

            // The selected state mirrors the stored pref, and every collapsible view below takes
            // its visibility from it; the auth_key_toggle_button case in onClick toggles the same
            // five views, so a view added to one list must be added to the other.
            authKeyToggleButton.setSelected(getSharedPrefs().getBoolean("pref_auth_key_open", true));
            authKeyDescription.setVisibility(authKeyToggleButton.isSelected() ? View.VISIBLE : View.GONE);
            authKeyDescription.setEnabled(!bandManagerAuth);

            // The note string is formatted with bandType and then parsed as HTML with flags 0, the
            // legacy mode, so markup inside the resource is rendered.
            authKeyNote.setText(HtmlCompat.fromHtml(getString(R.string.pref_authentication_key_manual_group_note, bandType), 0));
            authKeyNote.setEnabled(!bandManagerAuth);
            authKeyNote.setVisibility(authKeyToggleButton.isSelected() ? View.VISIBLE : View.GONE);

            authLinkText.setVisibility(authKeyToggleButton.isSelected() ? View.VISIBLE : View.GONE);

            authKeyInputLayout.setVisibility(authKeyToggleButton.isSelected() ? View.VISIBLE : View.GONE);
            authKeyInputLayout.setEnabled(!bandManagerAuth);

            startAuthButton.setVisibility(authKeyToggleButton.isSelected() ? View.VISIBLE : View.GONE);
            startAuthButton.setOnClickListener(this);

            // Uses the same enabling rule as updateViews: isMiFitAuth off, a non-empty MAC, and no
            // error on the input layout. On first bind the error flag is whatever the layout holds
            // before updateViews has validated anything.
            String mac = BandConnection.findBandMac(getSettings(), getSharedPrefs());
            startAuthButton.setEnabled(!bandManagerAuth && mac != null && !mac.isEmpty() && !authKeyInputLayout.isErrorEnabled());

            // remote config key and default links, chosen by the band type's ordinal
            String configItem;
            String defaultValue = "Free my band;https://www.freemyband.com/2019/08/mi-band-4-auth-key.html";
            switch (bandType.ordinal()) {
                case 5:
                    configItem = "auth_key_mi_band_4";
                    break;
                case 6:
                case 7:
                    configItem = "auth_key_mi_band_5";
                    break;
                case 11:
                    configItem = "auth_key_amazfit_bip_lite";
                    defaultValue = "Free my band;https://www.freemyband.com";
                    break;
                case 12:
                case 13:
                    configItem = "auth_key_amazfit_bip_s";
                    defaultValue = "Free my band;https://www.freemyband.com/2019/08/amazfit-gtr-auth-key.html";
                    break;
                case 14:
                    configItem = "auth_key_amazfit_gts";
                    defaultValue = "Free my band;https://www.freemyband.com/2019/08/amazfit-gtr-auth-key.html";
                    break;
                case 15:
                case 16:
                    configItem = "auth_key_amazfit_gtr";
                    defaultValue = "Free my band;https://www.freemyband.com/2019/08/amazfit-gtr-auth-key.html";
                    break;
                case 17:
                    configItem = "auth_key_amazfit_trex";
                    defaultValue = "Free my band;https://www.freemyband.com/2019/08/amazfit-gtr-auth-key.html";
                    break;
                case 18:
                    configItem = "auth_key_amazfit_verge_lite";
                    defaultValue = "Free my band;https://www.freemyband.com/2019/08/amazfit-verge-lite-auth-key.html";
                    break;
                default:
                    configItem = "";
                    defaultValue = "";
                    break;
            }
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            // The minimum fetch interval is TimeUnit.HOURS.toSeconds(24), which is 86400 seconds,
            // so a network fetch happens at most once a day and earlier results are served from
            // the cache in between.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(TimeUnit.HOURS.toSeconds(24))
                    .build();
            remoteConfig.setConfigSettingsAsync(configSettings);
            HashMap<String, Object> configItemMap = new HashMap<>();
            configItemMap.put(configItem, defaultValue);
            remoteConfig.setDefaultsAsync(configItemMap);
            // fetchAndActivate is not awaited, so getString on the next line returns whatever is
            // active at that moment; that can be an earlier fetch, the default registered just
            // above, or an empty string.
            remoteConfig.fetchAndActivate();
            String remoteConfigValue = remoteConfig.getString(configItem);
            // "[|]" is a regex character class that matches a literal pipe, because a bare "|"
            // would be alternation. For example, "A;u1|B;u2" gives two parts, and each becomes
            // "<br><a href=\"u1\">A</a><br>" and so on. Parts that do not split into exactly two
            // fields on ";" are skipped. An empty config value yields one empty part, which leaves
            // the text empty.
            String[] linkParts = remoteConfigValue.split("[|]");
            if (linkParts != null && linkParts.length > 0) {
                String value = "";
                for (String linkPart : linkParts) {
                    String[] singleLink = linkPart.split(";");
                    if (singleLink != null && singleLink.length == 2) {
                        value = LayoutUtils.concat(LayoutUtils.concatBuilder(value, "<br><a href=\"")
                                .append(singleLink[1]).append("\">"), singleLink[0], "</a><br>");
                    }
                }
                authLinkText.setText(HtmlCompat.fromHtml(value, 0));
            }

            // auth key manual section
            authKeyEdit.setOnClickListener(this);
        } else {
            authLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The model arrives as a Serializable extra. Without arguments bandType stays null.
        if (getArguments() != null) {
            bandType = (DeviceModel) getArguments().getSerializable("hu.selronia.mibandage.extra.MI_BAND_TYPE");
        }

        themeMode = UiUtils.getAccentColor(getContext());
        dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropped once the fragment is destroyed; a receiver that still holds this fragment
        // through its WeakReference only acts while the fragment is resumed.
        bandType = null;
    }

    /**
     * Any result code other than RESULT_CANCELED counts as success. Request codes 1 to 7 match
     * those passed to the dialogs in onClick. Code 100, from the Bluetooth enable request, and any
     * other code fall to default and are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 1:
                    String nickname = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                    getSettings().setString("pref_user_nickname", nickname);
                    sendSettingsIntents();
                    break;
                case 2:
                    String gender = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                    getSettings().setString("pref_user_gender", gender);
                    sendSettingsIntents();
                    break;
                case 3:
                    // The date picker returns its value as a long in the extras, and
                    // Bundle.getLong yields 0 when the key is missing. updateViews feeds it to
                    // Calendar.setTimeInMillis, so it is treated as epoch milliseconds.
                    long birthday = data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_DATE_PICKER_VALUE");
                    getSettings().setLong("pref_user_birthday", birthday);
                    sendSettingsIntents();
                    break;
                case 4:
                    String height = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                    // The dialog returns the number as text. Integer.parseInt throws
                    // NumberFormatException on text that is not an int, and the same applies to
                    // weight below.
                    getSettings().setInt("pref_user_height", Integer.parseInt(height));
                    sendSettingsIntents();
                    break;
                case 5:
                    String weight = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                    getSettings().setInt("pref_user_weight", Integer.parseInt(weight));
                    sendSettingsIntents();
                    break;
                case 6:
                    String wearLocation = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                    getSettings().setString("pref_user_wear_location", wearLocation);
                    sendSettingsIntents();
                    break;
                case 7: {
                    // Keeps only the text after the last ";" so a pasted "mac;key" pair is reduced
                    // to the key. For example, "X;0a1b" becomes "0a1b", while "0a1b" with no ";"
                    // is kept whole.
                    String authKeyNew = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                    String[] keyParts = authKeyNew.split(";");
                    authKeyNew = keyParts.length > 1 ? keyParts[keyParts.length - 1] : keyParts[0];
                    // set the new auth key (assigned to the current device mac address)
                    MiBandPreferences pref = getSettings();
                    SharedPreferences prefs = getSharedPrefs();
                    // pref_auth_key holds comma-separated "mac;key" entries, and the new key is
                    // stored against the MAC currently in pref_mi_band_mac_address.
                    String mac = prefs.getString("pref_mi_band_mac_address", null);
                    String authKeyValue = pref.getAuthKey();
                    if (authKeyValue != null && !authKeyValue.isEmpty()) {
                        String[] strs = authKeyValue.split(",");
                        boolean found = false;
                        // Only one entry is rewritten: the first whose MAC matches, or the first
                        // entry with no ";" (which is claimed for this MAC), after which the loop
                        // breaks. For example, with "M1;k1,M2;k2", MAC M2 and key k3, the result
                        // is "M1;k1,M2;k3".
                        for (int i = 0; i < strs.length; i++) {
                            String[] keyPart = strs[i].split(";");
                            if (keyPart.length > 1) {
                                if (!keyPart[0].equals(mac)) {
                                    continue;
                                }
                                strs[i] = LayoutUtils.concat(LayoutUtils.newBuilder(mac), ";", authKeyNew);
                                found = true;
                            } else {
                                // an entry without mac address is taken over by the current device
                                strs[i] = LayoutUtils.concat(LayoutUtils.newBuilder(mac), ";", authKeyNew);
                                found = true;
                            }
                            break;
                        }
                        String devicesStr = TextUtils.join(",", strs);
                        // When no entry was rewritten, the pair is appended after a comma. For
                        // example, "M1;k1" with MAC M2 and key k3 becomes "M1;k1,M2;k3".
                        if (!found) {
                            devicesStr = LayoutUtils.newBuilder(devicesStr)
                                    .append(devicesStr.isEmpty() ? "" : ",")
                                    .append(mac).append(";").append(authKeyNew).toString();
                        }
                        pref.setString("pref_auth_key", devicesStr);
                    } else {
                        pref.setString("pref_auth_key", mac + ";" + authKeyNew);
                    }
                    // A key change only redraws the panel; unlike the profile fields it does not
                    // call sendSettingsIntents.
                    updateViews(true);
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // When an adapter exists but is off, the toggle is reverted and the system enable dialog
        // is opened with request code 100. CompoundButton does not dispatch again while it is
        // already dispatching, so the revert does not loop back here. A device with no adapter
        // skips this check.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            compoundButton.setChecked(!checked);
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 100);
            return;
        }

        // The two switches act as a pair. Unchecking either one is always undone, so the mode
        // changes only by checking the other switch, and only when isMiFitAuth() says that mode is
        // not already active. The switch is left checked here; updateViews later sets both
        // switches from the stored mode.
        boolean state = getSettings().isMiFitAuth();
        switch (compoundButton.getId()) {
            case R.id.miFitSwitch: {
                if (checked) {
                    if (!state) {
                        authMode = "MI_FIT";
                        ((MiBandSettingActivity) getActivity()).startFetchIfReady(true);
                    }
                } else {
                    compoundButton.setChecked(!checked);
                }
                break;
            }
            case R.id.standaloneSwitch: {
                if (checked) {
                    if (state) {
                        authMode = "STANDALONE";
                        ((MiBandSettingActivity) getActivity()).startFetchIfReady(true);
                    }
                } else {
                    compoundButton.setChecked(!checked);
                }
                break;
            }
        }
    }

    @Override
    public void onPause() {
        // The receiver is unregistered here, so an auth result that arrives while paused is not
        // delivered. The keep-screen-on flag added by startAuthentication is cleared here as well.
        super.onPause();

        if (authResultReceiver != null) {
            getContext().unregisterReceiver(authResultReceiver);
            authResultReceiver = null;
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posts DeferredInitRunnable after the platform's short animation time, in ms, so it runs
        // once the view has been laid out rather than during onStart.
        getView().postDelayed(new DeferredInitRunnable(this), getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    /**
     * Does nothing unless refreshView is true and settings are available. It sets both switches
     * from isMiFitAuth(), fills every profile field from the stored values, and then decides which
     * fields and auth controls are enabled.
     */
    public void updateViews(boolean refreshView) {
        MiBandPreferences pref = getSettings();
        if (pref != null && refreshView) {
            boolean state = pref.isMiFitAuth();
            // The listeners are detached while setChecked runs and reattached afterwards, so this
            // sync does not trigger onCheckedChanged and start a fetch.
            miFitSwitch.setOnCheckedChangeListener(null);
            standaloneSwitch.setOnCheckedChangeListener(null);
            miFitSwitch.setChecked(state);
            statusIcon.setSelected(state);
            standaloneSwitch.setChecked(!state);
            standaloneIcon.setSelected(!state);
            miFitSwitch.setOnCheckedChangeListener(this);
            standaloneSwitch.setOnCheckedChangeListener(this);

            String nickname = pref.getUserNickname();
            if (nickname != null && !nickname.isEmpty()) {
                nicknameEdit.setText(nickname);
            } else {
                nicknameEdit.setText(" ");
            }
            // The stored gender is one of the userGenders values, and the text shown is the entry
            // at the same index in userGenders_translations, so the two arrays must stay aligned.
            // When nothing matches, the field keeps its previous text. Wear location below works
            // the same way.
            String gender = pref.getUserGender();
            String[] genders = getResources().getStringArray(R.array.userGenders);
            for (int i = 0; i < genders.length; i++) {
                if (!gender.equals(genders[i])) {
                    continue;
                }

                genderEdit.setText(getResources().getStringArray(R.array.userGenders_translations)[i]);
                break;
            }
            long birthdayTimestamp = pref.getUserBirthday();
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTimeInMillis(birthdayTimestamp);
            // Field 11 is Calendar.HOUR_OF_DAY, set to its minimum of 0. SECOND (13) and
            // MILLISECOND (14) are passed to LayoutUtils.resetFields. Only the date part is then
            // formatted.
            calendar.set(11, calendar.getActualMinimum(11));
            LayoutUtils.resetFields(calendar, 13, 13, 14, 14);
            birthdayEdit.setText(dateFormat.format(calendar.getTime()));
            // heightCut is the length of the number text, so the 0.8 size span covers only the
            // space and the unit after it. For example, a number text of length 3 puts the span
            // from index 3 to the end. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
            // out of the span.
            String heightStr = getString(R.string.userHeightWeight, pref.getUserHeight());
            int heightCut = heightStr.length();
            SpannableString heightText = new SpannableString(LayoutUtils.concatBuilder(heightStr, " ")
                    .append(getString(R.string.userHeight_unit)).toString());
            heightText.setSpan(new RelativeSizeSpan(0.8f), heightCut, heightText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            heightEdit.setText(heightText);
            String weightStr = getString(R.string.userHeightWeight, pref.getUserWeight());
            int weightCut = weightStr.length();
            SpannableString weightText = new SpannableString(LayoutUtils.concatBuilder(weightStr, " ")
                    .append(getString(R.string.userWeight_unit)).toString());
            weightText.setSpan(new RelativeSizeSpan(0.8f), weightCut, weightText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            weightEdit.setText(weightText);
            String wear_location = pref.getUserWearLocation();
            String[] wear_locations = getResources().getStringArray(R.array.userWearLocations);
            for (int i = 0; i < wear_locations.length; i++) {
                if (!wear_location.equals(wear_locations[i])) {
                    continue;
                }

                wearLocationEdit.setText(getResources().getStringArray(R.array.userWearLocations_translations)[i]);
                break;
            }

            // disable user settings
            if (!bandType.isPrivateAuthKey()) {
                nicknameEdit.setEnabled(!state);
                genderEdit.setEnabled(!state);
                birthdayEdit.setEnabled(!state);
                heightEdit.setEnabled(!state);
                weightEdit.setEnabled(!state);
                wearLocationEdit.setEnabled(!state);
            } else {
                boolean authenticated = pref.getAuthAuthenticated();
                nicknameEdit.setEnabled(!state && authenticated);
                genderEdit.setEnabled(!state && authenticated);
                birthdayEdit.setEnabled(!state && authenticated);
                heightEdit.setEnabled(!state && authenticated);
                weightEdit.setEnabled(!state && authenticated);
                wearLocationEdit.setEnabled(!state && authenticated);

                // auth key settings
                authKeySection.setVisibility((!state && authenticated) ? View.VISIBLE : View.GONE);
                authLayout.setEnabled(!state);
                authKeyDescription.setEnabled(!state);
                authKeyNote.setEnabled(!state);
                authKeyInputLayout.setEnabled(!state);
                String mac = BandConnection.findBandMac(getSettings(), getSharedPrefs());
                // The field shows the MAC from findBandMac, or a single space when there is none.
                authKeyEdit.setText((mac != null && !mac.isEmpty()) ? mac : " ");
                if (!state) {
                    // Validates the text now in authKeyEdit. Fewer than 32 characters sets the
                    // length error, an odd count sets the format error, and anything else clears
                    // the error: 32 passes and 33 fails on format. The error flag then gates
                    // startAuthButton below, and it is cleared whenever isMiFitAuth mode is on.
                    String macEdited = authKeyEdit.getText().toString();
                    if (macEdited.isEmpty() || macEdited.length() < 32) {
                        authKeyInputLayout.setErrorEnabled(true);
                        authKeyInputLayout.setError(getString(R.string.pref_authentication_key_manual_wrong_length_error));
                    } else if (macEdited.length() % 2 != 0) {
                        authKeyInputLayout.setErrorEnabled(true);
                        authKeyInputLayout.setError(getString(R.string.pref_authentication_key_manual_wrong_format_error));
                    } else {
                        authKeyInputLayout.setErrorEnabled(false);
                        authKeyInputLayout.setError(null);
                    }
                } else {
                    authKeyInputLayout.setErrorEnabled(false);
                    authKeyInputLayout.setError(null);
                }
                startAuthButton.setEnabled(!state && mac != null && !mac.isEmpty() && !authKeyInputLayout.isErrorEnabled());
            }
        }
    }

    /**
     * Sends thirteen explicit intents to MiBandIntentService, each a separate action: user info,
     * wear location, language, distance unit, 24 h time, date, lock screen, lift wrist, idle
     * alert, night mode, display menu, silent menu, and time/alarm sync. It then notifies
     * AndroidBroadcastReceiver and redraws. It is called after every profile change from
     * onActivityResult.
     */
    public final void sendSettingsIntents() {
        Intent userInfoIntent = new Intent("hu.selronia.mibandage.action.USER_INFO");
        // The component is built from the runtime package name plus ".MiBandIntentService", so the
        // intent resolves only while the service class keeps that name under the app's package.
        userInfoIntent.setClassName(getContext().getPackageName(), getContext().getPackageName() + ".MiBandIntentService");
        MiBandIntentService.startServiceOrForeground(getContext(), userInfoIntent, false);

        Intent wearLocationIntent = new Intent("hu.selronia.mibandage.action.WEAR_LOCATION");
        wearLocationIntent.setClassName(getContext().getPackageName(), getContext().getPackageName() + ".MiBandIntentService");
        MiBandIntentService.startServiceOrForeground(getContext(), wearLocationIntent, false);

        Intent languageIntent = new Intent("hu.selronia.mibandage.action.LANGUAGE");
        // Only the language intent carries an extra, LANGUAGE_SET_ALWAYS set to true.
        languageIntent.putExtra("hu.selronia.mibandage.extra.LANGUAGE_SET_ALWAYS", true);
        languageIntent.setClassName(getContext().getPackageName(), getContext().getPackageName() + ".MiBandIntentService");
        MiBandIntentService.startServiceOrForeground(getContext(), languageIntent, false);

        Intent distanceUnitIntent = new Intent("hu.selronia.mibandage.action.MI_BAND_DISTANCE_UNIT");
        distanceUnitIntent.setClassName(getContext().getPackageName(), getContext().getPackageName() + ".MiBandIntentService");
        MiBandIntentService.startServiceOrForeground(getContext(), distanceUnitIntent, false);

        Intent time24hIntent = new Intent("hu.selronia.mibandage.action.MI_BAND_TIME24H");
        time24hIntent.setClassName(getContext().getPackageName(), getContext().getPackageName() + ".MiBandIntentService");
        MiBandIntentService.startServiceOrForeground(getContext(), time24hIntent, false);

        Intent dateIntent = new Intent("hu.selronia.mibandage.action.MI_BAND_DATE");
        dateIntent.setClassName(getContext().getPackageName(), getContext().getPackageName() + ".MiBandIntentService");
        MiBandIntentService.startServiceOrForeground(getContext(), dateIntent, false);

        Intent lockScreenIntent = new Intent("hu.selronia.mibandage.action.MI_BAND_LOCK_SCREEN");
        lockScreenIntent.setClassName(getContext().getPackageName(), getContext().getPackageName() + ".MiBandIntentService");
        MiBandIntentService.startServiceOrForeground(getContext(), lockScreenIntent, false);

        Intent liftWristIntent = new Intent("hu.selronia.mibandage.action.MI_BAND_LIFT_WRIST");
        liftWristIntent.setClassName(getContext().getPackageName(), getContext().getPackageName() + ".MiBandIntentService");
        MiBandIntentService.startServiceOrForeground(getContext(), liftWristIntent, false);

        Intent idleAlertIntent = new Intent("hu.selronia.mibandage.action.MI_BAND_IDLE_ALERT");
        idleAlertIntent.setClassName(getContext().getPackageName(), getContext().getPackageName() + ".MiBandIntentService");
        MiBandIntentService.startServiceOrForeground(getContext(), idleAlertIntent, false);

        Intent nightModeIntent = new Intent("hu.selronia.mibandage.action.MI_BAND_NIGHT_MODE");
        nightModeIntent.setClassName(getContext().getPackageName(), getContext().getPackageName() + ".MiBandIntentService");
        MiBandIntentService.startServiceOrForeground(getContext(), nightModeIntent, false);

        Intent displayMenuIntent = new Intent("hu.selronia.mibandage.action.MI_BAND_DISPLAY_MENU_AND_SHORTCUT");
        displayMenuIntent.setClassName(getContext().getPackageName(), getContext().getPackageName() + ".MiBandIntentService");
        MiBandIntentService.startServiceOrForeground(getContext(), displayMenuIntent, false);

        Intent silentMenuIntent = new Intent("hu.selronia.mibandage.action.MI_BAND_DISPLAY_SILENT_MENU");
        silentMenuIntent.setClassName(getContext().getPackageName(), getContext().getPackageName() + ".MiBandIntentService");
        MiBandIntentService.startServiceOrForeground(getContext(), silentMenuIntent, false);

        Intent timeAlarmSyncIntent = new Intent("hu.selronia.mibandage.action.TIME_ALARM_SYNC");
        timeAlarmSyncIntent.setClassName(getContext().getPackageName(), getContext().getPackageName() + ".MiBandIntentService");
        MiBandIntentService.startServiceOrForeground(getContext(), timeAlarmSyncIntent, false);

        // notify the app's broadcast receiver
        Intent broadcastReceiverIntent = new Intent(getContext(), AndroidBroadcastReceiver.class);
        broadcastReceiverIntent.setAction("hu.selronia.mibandage.action.APP_SET_BROADCAST_RECEIVER");
        broadcastReceiverIntent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(broadcastReceiverIntent);

        // update ui
        updateViews(true);
    }

    /**
     * Non-null exactly while the receiver is registered. startAuthentication registers it once,
     * and onPause or the first handled result unregisters it and sets it back to null.
     */
    public AuthResultReceiver authResultReceiver;
    /**
     * Holds the fragment through a WeakReference, so a registration still pending does not keep a
     * destroyed fragment in memory.
     */
    public static class AuthResultReceiver extends BroadcastReceiver {
      public final WeakReference<AuthSettingsFragment> fragmentRef;

      public AuthResultReceiver(AuthSettingsFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
      }

      @Override
      public void onReceive(Context context, Intent intent) {
        if ("hu.selronia.mibandage.action.AUTH_RESULT".equals(intent.getAction())) {
          AuthSettingsFragment fragment = fragmentRef.get();
          // A result is acted on only while the fragment is resumed, not being removed, and still
          // has a view, because the code below touches views, the activity and a Snackbar.
          if (fragment != null && fragment.isResumed() && !fragment.isRemoving() && fragmentRef.get().getView() != null) {
              // Unregistering first means each startAuthentication handles at most one result.
              if (fragment.authResultReceiver != null) {
                  fragment.getContext().unregisterReceiver(fragment.authResultReceiver);
                  fragment.authResultReceiver = null;
              }

              ((MiBandSettingActivity) fragment.getActivity()).hideFetchProgress();

              MiBandPreferences pref = fragment.getSettings();
              // A missing extra reads as false, so it is handled as a failure.
              boolean success = intent.getBooleanExtra("hu.selronia.mibandage.extra.AUTH_SUCCESS ", false);
              // On success the mode becomes STANDALONE and is marked authenticated. Each menu
              // function the model supports gets "FUNCTION" only when no value is stored yet, so
              // earlier user choices are kept. The connection is then closed and a state-on
              // broadcast is sent.
              if (success) {
                  pref.setString("pref_auth", "STANDALONE");
                  pref.setBoolean("pref_auth_authenticated", true);
                  if (fragment.bandType.isSupportMenuFindDevice() && pref.getTouchDeviceLocationFunctionPress() == null) {
                      pref.setString("pref_touch_device_location_function_press", "FUNCTION");
                  }
                  if (fragment.bandType.isSupportMenuSilent() && pref.getTouchCallMuteToggleFunctionPress() == null) {
                      pref.setString("pref_touch_call_mute_toggle_function_press", "FUNCTION");
                  }
                  if (fragment.bandType.isSupportMenuMusic() && pref.getTouchMusicFunctionPress() == null) {
                      pref.setString("pref_touch_music_function_press", "FUNCTION");
                  }
                  // update ui
                  fragment.updateViews(true);

                  Snackbar.make(fragment.getView(), fragment.getString(R.string.auth_success, fragment.bandType.toString()), Snackbar.LENGTH_LONG).show();

                  AndroidBroadcastReceiver.sendConnectionCloseBroadcast(MiBandageApp.instance);
                  AndroidBroadcastReceiver.sendStateOnBroadcast(MiBandageApp.instance, null, null, null, true, false);
              } else {
                  // On failure, models without a private key fall back to MI_FIT, marked
                  // authenticated, and reconnect. Private key models keep the STANDALONE,
                  // unauthenticated state written by startAuthentication, which keeps their
                  // profile fields disabled in updateViews.
                  if (!fragment.bandType.isPrivateAuthKey()) {
                      pref.setString("pref_auth", "MI_FIT");
                      pref.setBoolean("pref_auth_authenticated", true);
                      AndroidBroadcastReceiver.sendConnectionCloseBroadcast(MiBandageApp.instance);
                      AndroidBroadcastReceiver.sendStateOnBroadcast(MiBandageApp.instance, null, null, null, true, false);
                  }
                  // update ui
                  fragment.updateViews(true);

                  Snackbar.make(fragment.getView(), fragment.getString(R.string.auth_failure, fragment.bandType.toString()), Snackbar.LENGTH_LONG).show();
              }
              // Removes the keep-screen-on flag that startAuthentication added, once a result has
              // been handled.
              fragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          }
        }
      }
    }

    /**
     * Starts a standalone auth. It registers the result receiver once (an already registered one
     * is reused), keeps the screen on, shows the activity's progress UI, then resets the auth
     * prefs and restarts the connection.
     */
    public void startAuthentication() {
        if (authResultReceiver == null) {
            authResultReceiver = new AuthResultReceiver(this);
            getContext().registerReceiver(authResultReceiver,
                    new IntentFilter("hu.selronia.mibandage.action.AUTH_RESULT"));
        }

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // short pause before the progress ui is shown
        try {
            // Blocks the calling thread for 100 ms before the progress UI appears. An interrupt is
            // only logged, and the method carries on.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Log.e("MiBandage", "onFetchFinished()");
        }
        MiBandSettingActivity activity = ((MiBandSettingActivity) getActivity());
        activity.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.progressLabelLayout).setVisibility(View.GONE);
        activity.statusIcon.setImageResource(R.drawable.ic_mibi_database_sync);
        activity.progressBar.setIndeterminate(true);
        activity.progressBar.setProgress(0);
        activity.progressContainer.setVisibility(View.VISIBLE);
        activity.statusText.setText(activity.getString(R.string.status_authentication_in_progress, activity.miBandType.toString()));
        UiUtils.setViewShown(activity.findViewById(R.id.settings_container), true);
        // Every bottom navigation item is disabled, so the user cannot switch screens while
        // authentication runs.
        for (int i = 0; i < activity.bottomNavigation.getMenu().size(); i++) {
            activity.bottomNavigation.getMenu().getItem(i).setEnabled(false);
        }

        // The prefs are written before the two broadcasts, so anything those broadcasts trigger
        // reads STANDALONE with both the authenticated and succeeded flags false.
        getSettings().setString("pref_auth", "STANDALONE");
        getSettings().setBoolean("pref_auth_authenticated", false);
        getSettings().setBoolean("pref_auth_succeeded", false);
        AndroidBroadcastReceiver.sendConnectionCloseBroadcast(getContext());
        AndroidBroadcastReceiver.sendStateOnBroadcast(MiBandageApp.instance, null, null, null, true, false);
    }

    /**
     * Each dialog case opens only when no dialog of that class is already shown under its
     * simple-name tag, the fragment is resumed and not being removed, the activity is alive, and
     * the shared lastClickTime window has passed. The request codes 1 to 7 must match the cases in
     * onActivityResult.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nicknameEdit: {
                FragmentActivity activity = getActivity();
                if (activity.getSupportFragmentManager()
                        .findFragmentByTag(TextInputDialog.class.getSimpleName()) == null &&
                        isResumed() && !isRemoving() && activity != null &&
                        !activity.isDestroyed() && !activity.isFinishing()) {
                    long nextClickTime = System.currentTimeMillis();
                    if (nextClickTime >= lastClickTime) {
                        String tag = AppLog.TAG;
                        lastClickTime = nextClickTime + 1200L;
                        TextInputDialog dialog = TextInputDialog.newInstanceForView(this, 1, nicknameEdit.getHint().toString(),
                                nicknameEdit, false);
                        dialog.setTitleImage(R.drawable.ic_menu_account);
                        dialog.show(activity.getSupportFragmentManager(), TextInputDialog.class.getSimpleName());
                    }
                }
                break;
            }
            case R.id.genderEdit: {
                FragmentActivity activity = getActivity();
                if (activity.getSupportFragmentManager()
                        .findFragmentByTag(ListPickerSheet.class.getSimpleName()) == null &&
                        isResumed() && !isRemoving() && activity != null &&
                        !activity.isDestroyed() && !activity.isFinishing()) {
                    long now = System.currentTimeMillis();
                    if (now >= lastClickTime) {
                        String tag = AppLog.TAG;
                        lastClickTime = now + 1200L;
                        // The translated labels are shown while the raw values are returned, and
                        // the stored gender is passed so it is preselected.
                        ListPickerSheet dialog = ListPickerSheet.newInstance(this, 2,
                                genderEdit.getHint().toString(), getResources().getStringArray(R.array.userGenders_translations), getResources().getStringArray(R.array.userGenders), getSettings().getUserGender());
                        dialog.setTitleImage(R.drawable.ic_bi_gender_nonbinary);
                        dialog.show(activity.getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                    }
                }
                break;
            }
            case R.id.birthdayEdit: {
                // Unlike the other fields, the birthday picker has no duplicate-tag or
                // lastClickTime guard. Its range is unbounded (Long.MIN_VALUE to Long.MAX_VALUE)
                // and it starts at the stored birthday.
                MiBandDatePickerDialogFragment.showDatePicker(requireActivity().getSupportFragmentManager(), this, 3, null,
                        birthdayEdit.getHint().toString(), Long.MIN_VALUE, Long.MAX_VALUE, getSettings().getUserBirthday(), Boolean.FALSE);
                break;
            }
            case R.id.heightEdit: {
                FragmentActivity activity = getActivity();
                if (activity.getSupportFragmentManager()
                        .findFragmentByTag(NumberPickerDialogFragment.class.getSimpleName()) == null &&
                        isResumed() && !isRemoving() && activity != null &&
                        !activity.isDestroyed() && !activity.isFinishing()) {
                    long now = System.currentTimeMillis();
                    if (now >= lastClickTime) {
                        String tag = AppLog.TAG;
                        lastClickTime = now + 1200L;
                        // Height is picked between 30 and 242, and weight below between 20 and
                        // 242. The display pattern is "%d " followed by the unit string.
                        NumberPickerDialogFragment dialog = NumberPickerDialogFragment.newInstance(this, 4,
                                heightEdit.getHint().toString(), 30, 242, getSettings().getUserHeight(), LayoutUtils.newBuilder("%d ")
                                .append(getString(R.string.userHeight_unit)).toString());
                        dialog.setTitleImage(R.drawable.ic_bi_ruler);
                        dialog.show(activity.getSupportFragmentManager(), NumberPickerDialogFragment.class.getSimpleName());
                    }
                }
                break;
            }
            case R.id.weightEdit: {
                FragmentActivity activity = getActivity();
                if (activity.getSupportFragmentManager()
                        .findFragmentByTag(NumberPickerDialogFragment.class.getSimpleName()) == null &&
                        isResumed() && !isRemoving() && activity != null &&
                        !activity.isDestroyed() && !activity.isFinishing()) {
                    long now = System.currentTimeMillis();
                    if (now >= lastClickTime) {
                        String tag = AppLog.TAG;
                        lastClickTime = now + 1200L;
                        NumberPickerDialogFragment dialog = NumberPickerDialogFragment.newInstance(this, 5,
                                weightEdit.getHint().toString(), 20, 242, getSettings().getUserWeight(), LayoutUtils.newBuilder("%d ")
                                .append(getString(R.string.userWeight_unit)).toString());
                        dialog.setTitleImage(R.drawable.ic_bi_weight);
                        dialog.show(activity.getSupportFragmentManager(), NumberPickerDialogFragment.class.getSimpleName());
                    }
                }
                break;
            }
            case R.id.wearLocationEdit: {
                FragmentActivity activity = getActivity();
                if (activity.getSupportFragmentManager()
                        .findFragmentByTag(ListPickerSheet.class.getSimpleName()) == null &&
                        isResumed() && !isRemoving() && activity != null &&
                        !activity.isDestroyed() && !activity.isFinishing()) {
                    long now = System.currentTimeMillis();
                    if (now >= lastClickTime) {
                        String tag = AppLog.TAG;
                        lastClickTime = now + 1200L;
                        ListPickerSheet dialog = ListPickerSheet.newInstance(this, 6,
                                wearLocationEdit.getHint().toString(), getResources().getStringArray(R.array.userWearLocations_translations),
                                getResources().getStringArray(R.array.userWearLocations), getSettings().getUserWearLocation());
                        dialog.setTitleImage(R.drawable.ic_bi_a_arm);
                        dialog.show(activity.getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                    }
                }
                break;
            }
            case R.id.auth_key_edit: {
                FragmentActivity activity = getActivity();
                if (activity.getSupportFragmentManager()
                        .findFragmentByTag(TextInputDialog.class.getSimpleName()) == null &&
                        isResumed() && !isRemoving() && activity != null &&
                        !activity.isDestroyed() && !activity.isFinishing()) {
                    long now = System.currentTimeMillis();
                    if (now >= lastClickTime) {
                        String tag = AppLog.TAG;
                        lastClickTime = now + 1200L;
                        TextInputDialog dialog = TextInputDialog.newInstanceForView(this, 7,
                                authKeyEdit.getHint().toString(), authKeyEdit, true);
                        dialog.setTitleImage(R.drawable.ic_key_plus);
                        dialog.show(activity.getSupportFragmentManager(), TextInputDialog.class.getSimpleName());
                    }
                }
                break;
            }
            case R.id.auth_key_toggle_button: {
                // The pref receives the negation of the current selected state before the flip, so
                // after both lines the pref and the button agree. The five views toggled here are
                // the same ones onActivityCreated shows or hides.
                getSharedPrefs().edit().putBoolean("pref_auth_key_open", !v.isSelected()).apply();
                v.setSelected(!v.isSelected());
                authKeyDescription.setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
                authKeyNote.setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
                authLinkText.setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
                authKeyInputLayout.setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
                startAuthButton.setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
                break;
            }
            case R.id.start_auth_button: {
                // The start button checks only the shared lastClickTime window; no dialog guard
                // applies, because startAuthentication opens no dialog.
                long now = System.currentTimeMillis();
                if (now >= lastClickTime) {
                    String tag = AppLog.TAG;
                    lastClickTime = now + 1200L;
                    startAuthentication();
                }
                break;
            }
            default:
                break;
        }
    }
}
