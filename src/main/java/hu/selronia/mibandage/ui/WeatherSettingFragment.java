/*
 * Shows and edits the weather settings of the host WeatherActivity: a master switch, two
 * checkboxes, and four read-only text fields that each open a ListPickerSheet. onActivityCreated
 * binds the views, loads the parallel label/value arrays and attaches listeners, and only after
 * that can updateSettingsUi do any work. Picker results come back through onActivityResult, keyed
 * by the request codes 1 to 4 that onClick passes; each result writes a preference, asks the
 * activity to refresh weather and then redraws the fields. An ON_DESTROY lifecycle observer
 * detaches the listeners and clears every view and array reference.
 */
package hu.selronia.mibandage.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.util.Objects;

import unnamed.BaseFragment;
import unnamed.DeviceModel;
import unnamed.ListPickerSheet;
import unnamed.MainActivity2;
import unnamed.MiBandPreferences;
import unnamed.MiBandageUtils;
import unnamed.TemperatureUnit;
import unnamed.UiUtils;

public final class WeatherSettingFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener,
        LifecycleObserver, View.OnClickListener {

    /**
     * Hidden in onActivityCreated for five Amazfit models; its preference is still read and
     * written for them.
     */
    public MaterialCheckBox currentLocationCheckBox;
    public MaterialCheckBox currentTemperatureCheckBox;

    /**
     * Icon for the chosen provider; its alpha drops to the theme's disabledAlpha while the master
     * switch is off.
     */
    public AppCompatImageView providerIcon;
    public TextInputEditText providerEdit;
    /**
     * Paired by index with providerValues and with the icon array built in onClick, so all three
     * must keep the same order.
     */
    public String[] providerNames;
    public String[] providerValues;
    /**
     * Resolved once from the theme's android:disabledAlpha attribute and reused for providerIcon
     * whenever the switch is off.
     */
    public float disabledAlpha;
    public TextInputEditText currentDisplayEdit;
    public String[] currentDisplayNames;
    public String[] currentDisplayValues;
    public TextInputEditText unitEdit;
    public String[] unitNames;
    public String[] unitValues;
    public TextInputEditText forecastEdit;
    public String[] forecastNames;
    public String[] forecastValues;
    public SwitchMaterial weatherSwitch;
    /**
     * Earliest time, in System.currentTimeMillis() units, at which any of the four picker fields
     * may open a sheet again; shared by all four fields.
     */
    public long lastClickTime;

    /**
     * Passes the six weather preference keys to removeKeys in one call; the enable flag, unit,
     * city and coordinate keys are not part of this set.
     */
    public static void listWeatherPrefKeys(MiBandPreferences preferences) {
        preferences.removeKeys(
                "pref_weather_location_auto_update",
                "pref_weather_provider",
                "pref_weather_current_location",
                "pref_weather_current_temperature",
                "pref_weather_current_display",
                "pref_weather_forecast_display"
        );
    }

    /**
     * Syncs every control with the stored settings; it returns early before onActivityCreated has
     * bound providerEdit and again after onDestroyLifecycle clears it.
     */
    public void updateSettingsUi() {
        if (getSettings() == null || providerEdit == null) {
            return;
        }
        providerEdit.setEnabled(weatherSwitch.isChecked());
        currentDisplayEdit.setEnabled(weatherSwitch.isChecked());

        int i;
        // Each lookup below walks a value array and, on the first match, shows the label at the
        // same index; if the stored value is missing from the array, the field keeps its previous
        // text.
        String weatherProvider = getSettings().getWeatherProvider();
        for (i = 0; i < providerValues.length; i++) {
            if (weatherProvider.equals(providerValues[i])) {
                providerEdit.setText(providerNames[i]);
                break;
            }
        }
        // Any provider string other than these three leaves the previous icon in place.
        switch (weatherProvider) {
            case "ACCU_WEATHER":
                providerIcon.setImageResource(R.drawable.ic_accuweather);
                break;
            case "OPEN_WEATHER_MAP":
                providerIcon.setImageResource(R.drawable.ic_openweathermap);
                break;
            case "DARK_SKY":
                providerIcon.setImageResource(R.drawable.ic_darksky);
                break;
        }
        providerIcon.setAlpha(weatherSwitch.isChecked() ? 1f : disabledAlpha);

        // When this check fails, the pro view is shown and the checkboxes, forecast field and unit
        // field stay disabled whatever the switch state is; only the provider and current display
        // fields still follow the switch.
        if (getSettings().checkProbeKey()) {
            currentLocationCheckBox.setEnabled(weatherSwitch.isChecked());
            currentTemperatureCheckBox.setEnabled(weatherSwitch.isChecked());

            forecastEdit.setEnabled(weatherSwitch.isChecked());
            unitEdit.setEnabled(weatherSwitch.isChecked());
        } else {
            View pro = getView().findViewById(R.id.pro);
            if (pro != null) {
                pro.setVisibility(View.VISIBLE);
            }
            currentLocationCheckBox.setEnabled(false);
            currentTemperatureCheckBox.setEnabled(false);

            forecastEdit.setEnabled(false);
            unitEdit.setEnabled(false);
        }

        // The TemperatureUnit enum is matched by name() against currentDisplayValues, so those
        // resource values must equal the enum constant names exactly.
        TemperatureUnit weatherUnit = getSettings().getWeatherUnit();
        for (i = 0; i < currentDisplayValues.length; i++) {
            if (weatherUnit.name().equals(currentDisplayValues[i])) {
                currentDisplayEdit.setText(currentDisplayNames[i]);
                break;
            }
        }

        String weatherCurrentDisplay = getSettings().getWeatherCurrentDisplay();
        for (i = 0; i < unitValues.length; i++) {
            if (weatherCurrentDisplay.equals(unitValues[i])) {
                unitEdit.setText(unitNames[i]);
                break;
            }
        }

        String weatherForecastDisplay = getSettings().getWeatherForecastDisplay();
        for (i = 0; i < forecastValues.length; i++) {
            if (weatherForecastDisplay.equals(forecastValues[i])) {
                forecastEdit.setText(forecastNames[i]);
                break;
            }
        }
    }

    /**
     * Binds views and loads the arrays in the order updateSettingsUi needs; registering the
     * lifecycle observer last means onDestroyLifecycle will later clear everything set up here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        weatherSwitch = getView().findViewById(R.id.weather_switch);
        // The checked state is set before the listener is attached, so loading the saved value
        // does not fire onCheckedChanged and write it back or request an update.
        weatherSwitch.setChecked(getSettings().getWeather());
        weatherSwitch.setOnCheckedChangeListener(this);

        providerIcon = getView().findViewById(R.id.provider_icon);
        providerEdit = getView().findViewById(R.id.provider);
        // Labels are fixed in code while the values come from resources, so the two arrays line up
        // only by position.
        providerNames = new String[] { "OpenWeatherMap", "Dark Sky", "AccuWeather" };
        providerValues = getResources().getStringArray(R.array.weather_provider_values);
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.disabledAlpha, outValue, true);
        disabledAlpha = outValue.getFloat();

        currentDisplayEdit = getView().findViewById(R.id.current_display);
        currentDisplayNames = getResources().getStringArray(R.array.weather_current_display_names);
        currentDisplayValues = getResources().getStringArray(R.array.weather_current_display_values);

        currentLocationCheckBox = getView().findViewById(R.id.current_location);
        currentLocationCheckBox.setChecked(getSettings().getWeatherCurrentLocation());
        currentLocationCheckBox.setOnCheckedChangeListener(this);
        // Skips the check animation that the setChecked call above would otherwise play when the
        // screen opens.
        currentLocationCheckBox.jumpDrawablesToCurrentState();
        // The host activity is cast to WeatherActivity here, so this fragment must only be hosted
        // by one.
        if (((WeatherActivity) getActivity()).weatherSource == DeviceModel.AMAZFIT_GTS
                || ((WeatherActivity) getActivity()).weatherSource == DeviceModel.AMAZFIT_GTR
                || ((WeatherActivity) getActivity()).weatherSource == DeviceModel.AMAZFIT_GTR_L
                || ((WeatherActivity) getActivity()).weatherSource == DeviceModel.AMAZFIT_T_REX
                || ((WeatherActivity) getActivity()).weatherSource == DeviceModel.AMAZFIT_VERGE_L) {
            currentLocationCheckBox.setVisibility(View.GONE);
        }

        currentTemperatureCheckBox = getView().findViewById(R.id.current_temperature);
        currentTemperatureCheckBox.setChecked(getSettings().getWeatherCurrentTemperature());
        currentTemperatureCheckBox.setOnCheckedChangeListener(this);
        currentTemperatureCheckBox.jumpDrawablesToCurrentState();

        unitEdit = getView().findViewById(R.id.unit);
        unitNames = getResources().getStringArray(R.array.weather_unit_names);
        unitValues = getResources().getStringArray(R.array.weather_unit_values);

        forecastEdit = getView().findViewById(R.id.forecast);
        forecastNames = getResources().getStringArray(R.array.weather_forecast_names);
        forecastValues = getResources().getStringArray(R.array.weather_forecast_values);

        providerEdit.setOnClickListener(this);
        currentDisplayEdit.setOnClickListener(this);
        unitEdit.setOnClickListener(this);
        forecastEdit.setOnClickListener(this);

        getLifecycle().addObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_weather, container, false);
    }

    /**
     * Handles values returned by the picker sheets; a resultCode of 0 (Activity.RESULT_CANCELED)
     * is ignored. Code 1 comes from the provider field, 2 from current_display, 3 from unit and 4
     * from forecast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != 0) {
            switch (requestCode) {
                case 1:
                    String provider = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                    Objects.requireNonNull((MainActivity2) getActivity());
                    // Any provider is accepted when premium is set and checkProbeKey passes;
                    // otherwise only OPEN_WEATHER_MAP is accepted, and any other choice shows a
                    // snackbar and leaves the preference unchanged.
                    if ((MainActivity2.premium && getSettings().checkProbeKey())
                            || provider.equals("OPEN_WEATHER_MAP")) {
                        // Nothing is written when the same provider is picked again, so
                        // coordinates are re-saved only on a real change.
                        if (!provider.equals(getSettings().getWeatherProvider())) {
                            getSettings().setString("pref_weather_provider", provider);
                            // Coordinates are re-saved for the new provider only when both are
                            // non-zero, e.g. 47.5/19.0 is re-saved while 0.0/19.0 is treated as no
                            // stored location.
                            if (Float.compare(getSettings().getWeatherLatitude(), 0.0f) != 0
                                    && Float.compare(getSettings().getWeatherLongitude(), 0.0f) != 0) {
                                getWeatherActivity().saveCoordinates(getSettings().getWeatherLatitude(), getSettings().getWeatherLongitude());
                            }
                        }
                    } else {
                        Snackbar.make(getView(), R.string.open_weather_map_locale, Snackbar.LENGTH_LONG).show();
                    }
                    updateSettingsUi();
                    break;
                case 2:
                    String unit = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                    // The value picked on the current_display field is stored under
                    // pref_weather_unit, which is what getWeatherUnit feeds back into
                    // updateSettingsUi.
                    getSettings().setString("pref_weather_unit", unit);
                    WeatherActivity history = getWeatherActivity();
                    // A closing activity gets only the local redraw, with no service start or
                    // fragment refresh.
                    if (history.isDestroyed() || history.isFinishing()) {
                        updateSettingsUi();
                        return;
                    }
                    // With weather enabled and a city known, the data is fetched again; the
                    // language service is started first only for devices that support setting a
                    // language.
                    if (MiBandageApp.getSettings().getWeather()
                            && MiBandageApp.getSettings().getWeatherCityName() != null) {
                        history.locationRequested = true;
                        if (history.weatherSource.isSupportLanguageSet()) {
                            Intent weatherLanguageIntentService = new Intent(history, MiBandIntentService.class);
                            weatherLanguageIntentService.putExtra("hu.selronia.mibandage.extra.LANGUAGE_SET_ALWAYS", true);
                            weatherLanguageIntentService.setAction("hu.selronia.mibandage.action.LANGUAGE");
                            MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, weatherLanguageIntentService, false);
                        }
                        UiUtils.refreshWeather(history, MiBandageApp.getSettings(), false);
                    } else if (history.pagerAdapter != null) {
                        history.pagerAdapter.currentWeatherFragment.setViews();
                        history.pagerAdapter.forecastFragment.updateContent();
                        history.pagerAdapter.settingsFragment.refreshIfVisible();
                    }
                    updateSettingsUi();
                    break;
                case 3:
                    String currentDisplay = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                    getSettings().setString("pref_weather_current_display", currentDisplay);

                    getWeatherActivity().requestWeatherUpdate();
                    updateSettingsUi();
                    break;
                case 4:
                    String forecastDisplay = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                    getSettings().setString("pref_weather_forecast_display", forecastDisplay);

                    getWeatherActivity().requestWeatherUpdate();
                    updateSettingsUi();
                    break;
            }
        }
    }

    /**
     * Each case opens a ListPickerSheet only when none is already attached under the class-name
     * tag and both this fragment and its activity are still alive; this stops stacked sheets from
     * fast repeated taps.
     */
    @Override
    public void onClick(View v) {
        String id;
        long timeStamp;
        switch (v.getId()) {
            case R.id.provider:
                if ((ListPickerSheet) getActivity().getSupportFragmentManager()
                        .findFragmentByTag(ListPickerSheet.class.getSimpleName()) == null && isResumed() && !isRemoving() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                    timeStamp = System.currentTimeMillis();
                    // Each accepted tap blocks the next one for 1200 ms across all four fields: a
                    // tap at 10000 sets lastClickTime to 11200, so a tap at 10500 is dropped and
                    // one at 11200 opens.
                    if (timeStamp >= lastClickTime) {
                        id = MiBandageUtils.tempDir;
                        lastClickTime = timeStamp + 1200L;
                        String weatherProviderValue = getSettings().getWeatherProvider();
                        // Request code 1 routes the result to the provider case in
                        // onActivityResult; the icons follow the order of providerNames.
                        ListPickerSheet.newInstanceWithIcons(this, 1,
                                providerEdit.getHint().toString(),
                                new int[]{
                                        R.drawable.ic_openweathermap,
                                        R.drawable.ic_darksky,
                                        R.drawable.ic_accuweather
                                },
                                providerNames, providerValues, weatherProviderValue)
                                .show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                    }
                }
                break;
            case R.id.current_display:
                if ((ListPickerSheet) getActivity().getSupportFragmentManager()
                        .findFragmentByTag(ListPickerSheet.class.getSimpleName()) == null && isResumed() && !isRemoving() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                    timeStamp = System.currentTimeMillis();
                    if (timeStamp >= lastClickTime) {
                        id = MiBandageUtils.tempDir;
                        lastClickTime = timeStamp + 1200L;
                        // The preselected item is the TemperatureUnit's toString(), which must
                        // equal a currentDisplayValues entry for the sheet to mark it.
                        String weatherCurrentDisplayValue = getSettings().getWeatherUnit().toString();
                        ListPickerSheet.newInstance(this, 2,
                                currentDisplayEdit.getHint().toString(), currentDisplayNames,
                                currentDisplayValues, weatherCurrentDisplayValue)
                                .show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                    }
                }
                break;
            case R.id.unit:
                if ((ListPickerSheet) getActivity().getSupportFragmentManager()
                        .findFragmentByTag(ListPickerSheet.class.getSimpleName()) == null && isResumed() && !isRemoving() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                    timeStamp = System.currentTimeMillis();
                    if (timeStamp >= lastClickTime) {
                        id = MiBandageUtils.tempDir;
                        lastClickTime = timeStamp + 1200L;
                        // The unit field is preselected from the current display preference,
                        // matching how updateSettingsUi fills this field.
                        String weatherUnitValue = getSettings().getWeatherCurrentDisplay();
                        ListPickerSheet.newInstance(this, 3,
                                unitEdit.getHint().toString(), unitNames, unitValues, weatherUnitValue)
                                .show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                    }
                }
                break;
            case R.id.forecast:
                if ((ListPickerSheet) getActivity().getSupportFragmentManager()
                        .findFragmentByTag(ListPickerSheet.class.getSimpleName()) == null && isResumed() && !isRemoving() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                    timeStamp = System.currentTimeMillis();
                    if (timeStamp >= lastClickTime) {
                        id = MiBandageUtils.tempDir;
                        lastClickTime = timeStamp + 1200L;
                        String weatherForecastDisplay = getSettings().getWeatherForecastDisplay();
                        ListPickerSheet.newInstance(this, 4,
                                forecastEdit.getHint().toString(), forecastNames, forecastValues,
                                weatherForecastDisplay)
                                .show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
                    }
                }
                break;
        }
    }

    /**
     * Redraws on every start, which picks up changes made while the fragment was stopped, but only
     * once the host reports isReady.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (((MainActivity2) getActivity()).isReady()
                && !getActivity().isDestroyed()) {
            updateSettingsUi();
        }
    }

    public final WeatherActivity getWeatherActivity() {
        return (WeatherActivity) getActivity();
    }

    /**
     * Lets other fragments of the pager trigger a redraw; it does nothing when the view is gone,
     * the fragment is not resumed, it is being removed or it has no activity.
     */
    public void refreshIfVisible() {
        if (getView() != null && isResumed() && !isRemoving() && getActivity() != null) {
            updateSettingsUi();
        }
    }

    /**
     * Each change is saved at once; the checkboxes also request a weather update so that the
     * device reflects the new choice.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.current_location:
                getSettings().setBoolean("pref_weather_current_location", isChecked);

                getWeatherActivity().requestWeatherUpdate();
                break;
            case R.id.current_temperature:
                getSettings().setBoolean("pref_weather_current_temperature", isChecked);

                getWeatherActivity().requestWeatherUpdate();
                break;
            case R.id.weather_switch:
                getSettings().setBoolean("pref_weather", isChecked);
                // The UI is redrawn before the branch so that dependent controls enable or disable
                // right after the toggle.
                updateSettingsUi();
                if (isChecked) {
                    getWeatherActivity().requestWeatherUpdate();
                } else {
                    // Turning weather off sets locationRequested and removes the stored city,
                    // coordinates and last update time, so a later enable starts with no saved
                    // location.
                    getWeatherActivity().locationRequested = true;
                    getSettings().removeKey("pref_weather_city_id");
                    getSettings().removeKey("pref_weather_city_name");
                    getSettings().removeKey("pref_weather_city_name");
                    getSettings().removeKey("pref_weather_latitude");
                    getSettings().removeKey("pref_weather_longitude");
                    getSettings().removeKey("pref_weather_last_update_time");
                }
                break;
        }
    }

    /**
     * Runs on ON_DESTROY of the fragment's lifecycle; listeners are detached before the references
     * are dropped so that views cannot call back into a torn-down fragment, and the null
     * providerEdit then makes updateSettingsUi a no-op.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroyLifecycle() {
        if (weatherSwitch != null) {
            weatherSwitch.setOnCheckedChangeListener(null);
            weatherSwitch = null;
        }
        providerIcon = null;
        providerEdit = null;
        providerNames = null;
        providerValues = null;
        if (currentLocationCheckBox != null) {
            currentLocationCheckBox.setOnCheckedChangeListener(null);
            currentLocationCheckBox = null;
        }
        if (currentTemperatureCheckBox != null) {
            currentTemperatureCheckBox.setOnCheckedChangeListener(null);
            currentTemperatureCheckBox = null;
        }
        currentDisplayNames = null;
        currentDisplayValues = null;
        currentDisplayEdit = null;
        unitNames = null;
        unitValues = null;
        unitEdit = null;
        forecastNames = null;
        forecastValues = null;
        forecastEdit = null;
    }
}
