/*
 * Fragment that shows the stored current weather and up to four following daily forecasts, and
 * falls back to a placeholder when no data can be shown. onActivityCreated looks up the views and
 * hooks pull-to-refresh and the provider button. onRefresh checks the settings, location
 * permissions and connectivity before starting a weather refresh. finishRefresh and onResume both
 * redraw through setViews, which reads the local weather database. setViews fills the screen or
 * shows the placeholder. The provider button opens the chosen provider's site in a browser.
 * onDestroy drops the view references and cancels a running reveal animation.
 */
package unnamed;

import android.Manifest;
import android.animation.AnimatorSet;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textview.MaterialTextView;

import androidx.core.content.ContextCompat;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.WeatherActivity;

import java.util.List;
import java.util.Locale;

public final class WeatherFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Alternatives: setViews makes one visible and hides the other.
     */
    public View contentView;
    public View placeholderView;
    public SwipeRefreshLayout swipeRefresh;

    /**
     * Assigned outside the shown code. onDestroy cancels it only while it is started.
     */
    public AnimatorSet animatorSet;

    /**
     * The only view that has this fragment as its click listener. setViews sets its logo and its
     * visibility.
     */
    public AppCompatImageButton providerButton;

    public AppCompatImageView currentIcon;
    public MaterialTextView locationName;
    public MaterialTextView currentTemp;
    public View forecastLayout;
    public MaterialTextView todayMin;
    public MaterialTextView todayMax;
    public MaterialTextView descriptionText;
    /**
     * Four forecast slots, each with a time, an icon, a min text and a max text. Slot n shows
     * forecasts entry n, and entry 0 is today.
     */
    public MaterialTextView hour1Time;
    public MaterialTextView hour2Time;
    public MaterialTextView hour3Time;
    public MaterialTextView hour4Time;
    public AppCompatImageView hour1Icon;
    public AppCompatImageView hour2Icon;
    public AppCompatImageView hour3Icon;
    public AppCompatImageView hour4Icon;
    /**
     * One divider per slot. Each is shown or hidden together with its slot's time and icon.
     */
    public View forecastDivider1;
    public View forecastDivider2;
    public View forecastDivider3;
    public View forecastDivider4;
    public MaterialTextView hour1Min;
    public MaterialTextView hour1Max;
    public MaterialTextView hour2Min;
    public MaterialTextView hour2Max;
    public MaterialTextView hour3Min;
    public MaterialTextView hour3Max;
    public MaterialTextView hour4Min;
    public MaterialTextView hour4Max;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_weather, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView has already returned the layout. All
        // lookups below rely on that.
        swipeRefresh = getView().findViewById(R.id.swiperefresh);
        // Spinner colors come from UiUtils, and the background depends on the shared preferences.
        swipeRefresh.setColorSchemeColors(UiUtils.getRefreshColors(getContext()));
        swipeRefresh.setProgressBackgroundColorSchemeColor(UiUtils.getRefreshBackground(getContext(), getSharedPrefs()));
        swipeRefresh.setOnRefreshListener(this);

        contentView = getView().findViewById(R.id.content_container);
        placeholderView = getView().findViewById(R.id.placeholder_container);
        currentIcon = getView().findViewById(R.id.current_weather_icon);
        locationName = getView().findViewById(R.id.location_name);
        currentTemp = getView().findViewById(R.id.current_temperature);
        forecastLayout = getView().findViewById(R.id.forecast);
        todayMin = getView().findViewById(R.id.today_min);
        todayMax = getView().findViewById(R.id.today_max);
        descriptionText = getView().findViewById(R.id.weather_description);
        hour1Time = getView().findViewById(R.id.hour1_time);
        hour2Time = getView().findViewById(R.id.hour2_time);
        hour3Time = getView().findViewById(R.id.hour3_time);
        hour4Time = getView().findViewById(R.id.hour4_time);
        hour1Icon = getView().findViewById(R.id.hour1_icon);
        hour2Icon = getView().findViewById(R.id.hour2_icon);
        hour3Icon = getView().findViewById(R.id.hour3_icon);
        hour4Icon = getView().findViewById(R.id.hour4_icon);
        forecastDivider1 = getView().findViewById(R.id.forecast_divider1);
        forecastDivider2 = getView().findViewById(R.id.forecast_divider2);
        forecastDivider3 = getView().findViewById(R.id.forecast_divider3);
        forecastDivider4 = getView().findViewById(R.id.forecast_divider4);
        hour1Min = getView().findViewById(R.id.hour1_min);
        hour2Min = getView().findViewById(R.id.hour2_min);
        hour3Min = getView().findViewById(R.id.hour3_min);
        hour4Min = getView().findViewById(R.id.hour4_min);
        hour1Max = getView().findViewById(R.id.hour1_max);
        hour2Max = getView().findViewById(R.id.hour2_max);
        hour3Max = getView().findViewById(R.id.hour3_max);
        hour4Max = getView().findViewById(R.id.hour4_max);
        providerButton = getView().findViewById(R.id.weather_provider);
        // Only this button is wired to onClick, so onClick handles only the provider button.
        providerButton.setOnClickListener(this);
    }

    @Override
    public void onRefresh() {
        // The refresh needs weather turned on and a city name set. Otherwise the spinner stops at
        // once and nothing is fetched.
        if (getSettings().getWeather() && getSettings().getWeatherCityName() != null) {
            // Both coarse and fine location must be granted. If either one is missing, the spinner
            // stops and both are requested together.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                swipeRefresh.setRefreshing(false);
                // The request code is 1. The refresh is not retried here, so the user has to pull
                // again after granting.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                // When the connection check passes, the spinner is left running. finishRefresh
                // later turns it off and redraws.
                if (MiBandageUtils.checkInternetConnection(getActivity(), true)) {
                    UiUtils.refreshWeather(getContext(), getSettings(), false);
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Builds a web URI for the provider stored in the settings and opens it in a browser without
     * keeping history.
     */
    @Override
    public void onClick(View v) {
        Uri uri = null;
        switch (getSettings().getWeatherProvider()) {
            case "DARK_SKY":
                // The coordinates are formatted with four decimals in Locale.ENGLISH, so the
                // separator is always a dot. For example, latitude 47.49791 becomes "47.4979". The
                // path is forecast/lat,lon.
                uri = new Uri.Builder().scheme("https").authority("darksky.net")
                    .path("forecast").appendPath(
                        String.format(Locale.ENGLISH, "%.4f", getSettings().getWeatherLatitude())
                            + ","
                            + String.format(Locale.ENGLISH, "%.4f", getSettings().getWeatherLongitude())).build();
                break;
            case "OPEN_WEATHER_MAP":
                uri = new Uri.Builder().scheme("https").authority("openweathermap.org").build();
                break;
            case "ACCU_WEATHER":
                uri = new Uri.Builder().scheme("https").authority("accuweather.com").build();
                break;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The browser opens in a new task that stays out of recents and is not kept in history
        // once left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
            | Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MiBandageApp.logError("WeatherFragment.onClick()", e);
        }
    }

    /**
     * Clears all view references so they do not outlive the view. swipeRefresh is used here
     * without a null check, so it must still be set when this runs.
     */
    @Override
    public void onDestroy() {
        contentView = null;
        placeholderView = null;
        currentIcon = null;
        locationName = null;
        currentTemp = null;
        forecastLayout = null;
        todayMin = null;
        todayMax = null;
        descriptionText = null;
        hour1Time = null;
        hour2Time = null;
        hour3Time = null;
        hour4Time = null;
        hour1Icon = null;
        hour2Icon = null;
        hour3Icon = null;
        hour4Icon = null;
        forecastDivider1 = null;
        forecastDivider2 = null;
        forecastDivider3 = null;
        forecastDivider4 = null;
        hour1Min = null;
        hour2Min = null;
        hour3Min = null;
        hour4Min = null;
        hour1Max = null;
        hour2Max = null;
        hour3Max = null;
        hour4Max = null;
        // Detaches this fragment as the refresh listener before the reference is dropped.
        swipeRefresh.setOnRefreshListener(null);
        swipeRefresh = null;
        // The animator is canceled and cleared only if it has started. A set that was created but
        // never started is kept.
        if (animatorSet != null && animatorSet.isStarted()) {
            animatorSet.cancel();
            animatorSet = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity is cast to both MainActivity2 and WeatherActivity, so the host must be both
        // types.
        if (((MainActivity2) getActivity()).isActive() && !getActivity().isDestroyed()) {
            // The flag is cleared before setViews, so a location request causes one redraw on the
            // next resume.
            if (((WeatherActivity) getActivity()).locationRequested) {
                ((WeatherActivity) getActivity()).locationRequested = false;
                setViews();
            }
        }
    }

    /**
     * Acts only while a pull refresh is showing. It stops the spinner and redraws, and any other
     * call does nothing.
     */
    public void finishRefresh() {
        if (!getActivity().isDestroyed() && !getActivity().isFinishing()
            && swipeRefresh != null
            && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
            setViews();
        }
    }

    /**
     * Redraws from the database. The guard returns early unless the fragment is resumed, not being
     * removed, and its activity exists and is neither destroyed nor finishing.
     */
    public void setViews() {
        if (!isResumed() || isRemoving() || getActivity() == null
            || getActivity().isDestroyed()
            || getActivity().isFinishing()) {
            return;
        }
        final MiBandPreferences settings = getSettings();
        // contentView is null after onDestroy, so a destroyed fragment with settings enabled still
        // reaches the placeholder lines below.
        if (contentView != null
            && settings != null
            && settings.getWeather() && settings.getWeatherCityName() != null) {
            // The forecast, the placeholder and the button are hidden while the data is read. The
            // success path makes only the content container visible again.
            forecastLayout.setVisibility(View.INVISIBLE);
            placeholderView.setVisibility(View.INVISIBLE);
            providerButton.setVisibility(View.INVISIBLE);
            // try-with-resources closes the database on every path, including the early return
            // below.
            try (WeatherDatabase db = new WeatherDatabase(getContext())) {
                WeatherEntry current = db.getCurrentWeather();
                List<WeatherEntry> forecasts = db.getDailyForecasts();
                // Content needs both the current entry and at least one daily forecast. If either
                // is missing, the code falls through to the placeholder.
                if (current != null && !forecasts.isEmpty()) {
                    contentView.setVisibility(View.VISIBLE);
                    locationName.setText(current.getCityName());
                    currentIcon.setImageResource(WeatherIcons.getIcon(current.getWeatherId(), current.getHour()));
                    currentTemp.setText(Math.round(current.getTemperatureCurrent()) + "°");
                    // Entry 0 supplies today's min and max, and the temperatures are rounded. For
                    // example, 12.5 gives "13°".
                    todayMin.setText(Math.round(forecasts.get(0).getTemperatureMin()) + "°");
                    todayMax.setText(Math.round(forecasts.get(0).getTemperatureMax()) + "°");
                    String description = current.getConditionDescription();
                    // Upper-cases the first letter only, so "light rain" becomes "Light rain". An
                    // empty description throws here, and the catch then leads to the placeholder.
                    description = description.substring(0, 1).toUpperCase() + description.substring(1);
                    descriptionText.setText(description);

                    // At most five entries are used: entry 0 for today and entries 1 to 4 for the
                    // slots. With 3 entries, slots 1 and 2 are shown and slots 3 and 4 are hidden.
                    int num = forecasts.size() > 5 ? 5 : forecasts.size();
                    // Only the time, icon and divider views change visibility here. The min and
                    // max texts keep whatever visibility they had.
                    switch (num) {
                        case 0:
                        case 1:
                            hour1Time.setVisibility(View.GONE);
                            hour2Time.setVisibility(View.GONE);
                            hour3Time.setVisibility(View.GONE);
                            hour4Time.setVisibility(View.GONE);
                            hour1Icon.setVisibility(View.GONE);
                            hour2Icon.setVisibility(View.GONE);
                            hour3Icon.setVisibility(View.GONE);
                            hour4Icon.setVisibility(View.GONE);
                            forecastDivider1.setVisibility(View.GONE);
                            forecastDivider2.setVisibility(View.GONE);
                            forecastDivider3.setVisibility(View.GONE);
                            forecastDivider4.setVisibility(View.GONE);
                            break;
                        case 2:
                            hour1Time.setVisibility(View.VISIBLE);
                            hour2Time.setVisibility(View.GONE);
                            hour3Time.setVisibility(View.GONE);
                            hour4Time.setVisibility(View.GONE);
                            hour1Icon.setVisibility(View.VISIBLE);
                            hour2Icon.setVisibility(View.GONE);
                            hour3Icon.setVisibility(View.GONE);
                            hour4Icon.setVisibility(View.GONE);
                            forecastDivider1.setVisibility(View.VISIBLE);
                            forecastDivider2.setVisibility(View.GONE);
                            forecastDivider3.setVisibility(View.GONE);
                            forecastDivider4.setVisibility(View.GONE);
                            break;
                        case 3:
                            hour1Time.setVisibility(View.VISIBLE);
                            hour2Time.setVisibility(View.VISIBLE);
                            hour3Time.setVisibility(View.GONE);
                            hour4Time.setVisibility(View.GONE);
                            hour1Icon.setVisibility(View.VISIBLE);
                            hour2Icon.setVisibility(View.VISIBLE);
                            hour3Icon.setVisibility(View.GONE);
                            hour4Icon.setVisibility(View.GONE);
                            forecastDivider1.setVisibility(View.VISIBLE);
                            forecastDivider2.setVisibility(View.VISIBLE);
                            forecastDivider3.setVisibility(View.GONE);
                            forecastDivider4.setVisibility(View.GONE);
                            break;
                        case 4:
                            hour1Time.setVisibility(View.VISIBLE);
                            hour2Time.setVisibility(View.VISIBLE);
                            hour3Time.setVisibility(View.VISIBLE);
                            hour4Time.setVisibility(View.GONE);
                            hour1Icon.setVisibility(View.VISIBLE);
                            hour2Icon.setVisibility(View.VISIBLE);
                            hour3Icon.setVisibility(View.VISIBLE);
                            hour4Icon.setVisibility(View.GONE);
                            forecastDivider1.setVisibility(View.VISIBLE);
                            forecastDivider2.setVisibility(View.VISIBLE);
                            forecastDivider3.setVisibility(View.VISIBLE);
                            forecastDivider4.setVisibility(View.GONE);
                            break;
                        case 5:
                            hour1Time.setVisibility(View.VISIBLE);
                            hour2Time.setVisibility(View.VISIBLE);
                            hour3Time.setVisibility(View.VISIBLE);
                            hour4Time.setVisibility(View.VISIBLE);
                            hour1Icon.setVisibility(View.VISIBLE);
                            hour2Icon.setVisibility(View.VISIBLE);
                            hour3Icon.setVisibility(View.VISIBLE);
                            hour4Icon.setVisibility(View.VISIBLE);
                            forecastDivider1.setVisibility(View.VISIBLE);
                            forecastDivider2.setVisibility(View.VISIBLE);
                            forecastDivider3.setVisibility(View.VISIBLE);
                            forecastDivider4.setVisibility(View.VISIBLE);
                            break;
                    }

                    // Starts at 1 because entry 0 is already shown as today. Index i fills slot i,
                    // and num caps it at 4.
                    for (int i = 1; i < num; i++) {
                        WeatherEntry c = forecasts.get(i);
                        switch (i) {
                            case 1:
                                // Shows the entry's date as an abbreviated weekday and date in the
                                // device locale.
                                hour1Time.setText(DateUtils.formatDateTime(getContext(), c.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_WEEKDAY));
                                // Every slot's icon uses the averaged weather id with a fixed hour
                                // of 12, not an hour taken from the entry.
                                hour1Icon.setImageResource(WeatherIcons.getIcon(c.getWeatherAvgId(), 12));
                                hour1Min.setText(Math.round(c.getTemperatureMin()) + "°");
                                hour1Max.setText(Math.round(c.getTemperatureMax()) + "°");
                                break;
                            case 2:
                                hour2Time.setText(DateUtils.formatDateTime(getContext(), c.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_WEEKDAY));
                                hour2Icon.setImageResource(WeatherIcons.getIcon(c.getWeatherAvgId(), 12));
                                hour2Min.setText(Math.round(c.getTemperatureMin()) + "°");
                                hour2Max.setText(Math.round(c.getTemperatureMax()) + "°");
                                break;
                            case 3:
                                hour3Time.setText(DateUtils.formatDateTime(getContext(), c.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_WEEKDAY));
                                hour3Icon.setImageResource(WeatherIcons.getIcon(c.getWeatherAvgId(), 12));
                                hour3Min.setText(Math.round(c.getTemperatureMin()) + "°");
                                hour3Max.setText(Math.round(c.getTemperatureMax()) + "°");
                                break;
                            case 4:
                                hour4Time.setText(DateUtils.formatDateTime(getContext(), c.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_WEEKDAY));
                                hour4Icon.setImageResource(WeatherIcons.getIcon(c.getWeatherAvgId(), 12));
                                hour4Min.setText(Math.round(c.getTemperatureMin()) + "°");
                                hour4Max.setText(Math.round(c.getTemperatureMax()) + "°");
                                break;
                        }
                    }

                    // This local lookup shadows the field, which points to the same view found in
                    // onActivityCreated.
                    AppCompatImageButton providerButton = getView().findViewById(R.id.weather_provider);
                    // Sets the provider logo. A provider value matching no case keeps the existing
                    // image.
                    switch (getSettings().getWeatherProvider()) {
                        case "OPEN_WEATHER_MAP":
                            providerButton.setImageResource(R.drawable.open_weather_map_logo_icon);
                            break;
                        case "DARK_SKY":
                            providerButton.setImageResource(R.drawable.ic_dark_sky_logo);
                            break;
                        case "ACCU_WEATHER":
                            providerButton.setImageResource(R.drawable.ic_accuweather_logo);
                            break;
                    }

                    if (currentIcon != null) {
                        // The reveal runnable gets this fragment and runs 200 ms later on the
                        // icon's handler.
                        currentIcon.postDelayed(new RevealAnimationRunnable(this), 200L);
                    }
                    // Returning here skips the placeholder lines, and the database is still closed
                    // by the try block.
                    return;
                }
            } catch (Exception e) {
                // Any failure while reading or drawing is logged and then falls through to the
                // placeholder.
                MiBandageApp.logError("WeatherFragment.setViews()", e);
            }
        }
        // Reached when a check fails, data is missing or an exception was caught: the placeholder
        // says there is no weather.
        contentView.setVisibility(View.GONE);
        placeholderView.setVisibility(View.VISIBLE);
        providerButton.setVisibility(View.GONE);
    }
}
