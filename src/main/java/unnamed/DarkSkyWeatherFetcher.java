/*
 * Fetches a weather forecast through a Firebase callable function, turns the returned JSON into
 * WeatherEntry records, stores them in WeatherDatabase, then tells the rest of the app through
 * service intents and a local broadcast. onResponse takes a Volley geocoding reply, saves the
 * first result's locality as the weather city and calls requestForecast with the stored
 * coordinates. requestForecast sends the request, and its Task result reaches onComplete.
 * onComplete builds one current entry, one forecast entry per hourly item and one daily entry per
 * daily item, using the static parse helpers, each of which fills one aspect of an entry from a
 * JSON object.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves both callback families: the Volley listener methods handle the geocoding
 * step and the Task listener handles the forecast reply, so the same notifyUser flag governs the
 * whole chain.
 */
public class DarkSkyWeatherFetcher implements OnCompleteListener<HttpsCallableResult>,
        Response.Listener,
        Response.ErrorListener {

    /**
     * When true, each outcome of onComplete, success or failure, also starts the WEATHER_MESSAGE
     * action on MiBandIntentService.
     */
    public boolean notifyUser;
    public static RequestQueue requestQueue;

    public DarkSkyWeatherFetcher(boolean notifyUser) {
        this.notifyUser = notifyUser;
    }

    /**
     * Copies the stored city id and name onto the entry. A null or empty stored name is replaced
     * by the localized current_location string resource.
     */
    public static void fillLocation(final WeatherEntry entry, final MiBandPreferences preferences) {
        entry.setCityId(preferences.getWeatherCityId());
        String cityName = preferences.getWeatherCityName();
        if (cityName == null || cityName.isEmpty()) {
            cityName = MiBandageApp.instance.getResources().getString(R.string.current_location);
        }
        entry.setCityName(cityName);
    }

    public static void parseCloudCover(final JSONObject json, final WeatherEntry entry) {
        // cloudCover is read as a fraction and scaled to a percentage, for example 0.37 becomes
        // 37. A missing key gives NaN from optDouble, and Math.round of NaN returns 0.
        entry.setCloudsAll(Math.round(Double.valueOf(json.optDouble("cloudCover")).floatValue() * 100.0f));
    }

    public static void parseTemperature(final JSONObject json, final WeatherEntry entry) throws JSONException {
        // Only one temperature is read, so current, max and min all get it. getDouble throws
        // JSONException if the key is missing, which aborts the whole onComplete parse; humidity
        // falls back to 0 when absent.
        float floatValue = Double.valueOf(json.getDouble("temperature")).floatValue();
        entry.setTemperatureCurrent(floatValue);
        entry.setTemperatureMax(floatValue);
        entry.setTemperatureMin(floatValue);
        entry.setHumidity(json.optInt("humidity"));
    }

    public static void parsePrecipitation(final JSONObject json, final WeatherEntry entry, final TemperatureUnit temperatureUnit) throws JSONException {
        // Nothing is set when the intensity compares equal to zero or precipType is missing or
        // empty, so such entries keep whatever WeatherEntry holds by default.
        double optDouble = json.optDouble("precipIntensity");
        if (Double.compare(optDouble, 0.0d) != 0) {
            String precipType = json.optString("precipType");
            if (precipType != null && !precipType.isEmpty()) {
                int type = -1;
                // The string hash only narrows the candidates; a type is set only after equals
                // confirms the exact word, so rain gives 0, snow 1, sleet 2, and anything else
                // stays -1.
                int hashCode = precipType.hashCode();
                if (hashCode != 3492756) {
                    if (hashCode != 3535235) {
                        if (hashCode == 109522651 && precipType.equals("sleet")) {
                            type = 2;
                        }
                    } else if (precipType.equals("snow")) {
                        type = 1;
                    }
                } else if (precipType.equals("rain")) {
                    type = 0;
                }
                // Rain fills the rain fields, while snow and sleet both fill the snow fields.
                // precipProbability is scaled to a whole percent by truncation, for example 0.456
                // becomes 45. An unrecognised type sets no amount but still gets units below.
                if (type == 0) {
                    entry.setRainValue((float) optDouble);
                    entry.setRainProbability((int) (json.getDouble("precipProbability") * 100.0d));
                } else if (type == 1 || type == 2) {
                    entry.setSnowValue((float) optDouble);
                    entry.setSnowProbability((int) (json.getDouble("precipProbability") * 100.0d));
                }
                // Units follow the enum position, not its name: ordinal 0 gives inches, ordinal 1
                // millimetres, and any other ordinal leaves both units unset. Reordering
                // TemperatureUnit would swap them.
                int ordinal = temperatureUnit.ordinal();
                if (ordinal == 0) {
                    entry.setRainUnit("in");
                    entry.setSnowUnit("in");
                } else if (ordinal == 1) {
                    entry.setRainUnit("mm");
                    entry.setSnowUnit("mm");
                }
            }
        }
    }

    public static void parseSunTimes(final JSONObject json, final WeatherEntry entry) {
        // Values are read as seconds and multiplied by 1000 into milliseconds; a missing key
        // yields 0 rather than an exception.
        entry.setSunRise(json.optLong("sunriseTime") * 1000);
        entry.setSunSet(json.optLong("sunsetTime") * 1000);
    }

    public static void parseTime(final JSONObject json, final WeatherEntry entry) throws JSONException {
        // time is read as epoch seconds, for example 1600000000 becomes 1600000000000 ms. The
        // calendar uses the device's default time zone, so the stored date parts are local.
        long timeMillis = json.getLong("time") * 1000;
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        entry.setTime(timeMillis);
        // The numeric arguments are the Calendar field constants YEAR, WEEK_OF_YEAR, MONTH,
        // DAY_OF_MONTH, HOUR_OF_DAY and MINUTE. MONTH is zero-based, hence the +1 so January is
        // stored as 1.
        entry.setYear(calendar.get(1));
        entry.setWeek(calendar.get(3));
        entry.setMonth(calendar.get(2) + 1);
        entry.setDay(calendar.get(5));
        entry.setHour(calendar.get(11));
        entry.setMinute(calendar.get(12));
    }

    public static void parseSummaryIcon(final JSONObject json, final WeatherEntry entry) throws JSONException {
        // The same summary text becomes both the main condition and the description; getString
        // throws if summary or icon is absent.
        entry.setConditionMain(json.getString("summary"));
        entry.setConditionDescription(json.getString("summary"));
        String icon = json.getString("icon");
        int conditionCode;
        // Maps each icon word to a condition code from 0 to 20. Several words share a code: both
        // partly-cloudy variants give 1, and thunderstorm and tornado give 4. Any unlisted icon
        // falls to 0.
        switch (icon) {
            case "super-extreme-rain":
                conditionCode = 11;
                break;
            case "partly-cloudy-night":
            case "partly-cloudy-day":
                conditionCode = 1;
                break;
            case "thunderstorm":
            case "tornado":
                conditionCode = 4;
                break;
            case "cloudy":
                conditionCode = 2;
                break;
            case "extreme-rain":
                conditionCode = 10;
                break;
            case "extreme-snow":
                conditionCode = 17;
                break;
            case "light-rain":
                conditionCode = 7;
                break;
            case "light-snow":
                conditionCode = 14;
                break;
            case "fog":
                conditionCode = 18;
                break;
            case "hail":
                conditionCode = 5;
                break;
            case "rain":
                conditionCode = 8;
                break;
            case "snow":
                conditionCode = 15;
                break;
            case "wind":
                conditionCode = 20;
                break;
            case "sleet":
                conditionCode = 6;
                break;
            case "rain-sun":
                conditionCode = 3;
                break;
            case "snow-sun":
                conditionCode = 13;
                break;
            case "heavy-rain":
                conditionCode = 9;
                break;
            case "heavy-snow":
                conditionCode = 16;
                break;
            case "torrential-extreme-rain":
                conditionCode = 12;
                break;
            case "drizzle":
                conditionCode = 19;
                break;
            default:
                conditionCode = 0;
                break;
        }
        entry.setConditionId(conditionCode);
        // weatherId is the same code narrowed to a byte; codes up to 20 fit unchanged.
        entry.setWeatherId((byte) entry.getConditionId());
    }

    public static void parseWind(final JSONObject json, final WeatherEntry entry) throws JSONException {
        // Both values are required: a missing windBearing or windSpeed throws and aborts the
        // parse.
        entry.setWindDeg((float) json.getDouble("windBearing"));
        entry.setWindSpeed((float) json.getDouble("windSpeed"));
    }

    @Override
    public void onComplete(Task<HttpsCallableResult> task) {
        Object data;
        // data is null both when the call failed and when it succeeded with no payload; both cases
        // take the final else branch.
        if (task.isSuccessful() && task.getResult() != null) {
            data = task.getResult().getData();
        } else {
            data = null;
        }
        if (data != null) {
            // Only a Map payload is parsed. Any other non-null type skips this block: it sends the
            // message intent if requested and the refresh broadcast, but logs nothing.
            if (data instanceof Map) {
                JSONObject response = new JSONObject((Map) task.getResult().getData());
                MiBandPreferences preferences = MiBandageApp.getSettings();
                WeatherDatabase database = null;
                try {
                    // The premium flag is used only in the analytics event below. The update time
                    // is written before parsing starts, so a reply that later fails to parse still
                    // counts as the latest update.
                    boolean premium = preferences.checkProbeKey();
                    preferences.setLong("pref_weather_last_update_time", System.currentTimeMillis());
                    TemperatureUnit temperatureUnit = preferences.getWeatherUnit();
                    database = new WeatherDatabase(MiBandageApp.instance);
                    database.deleteStale();

                    // The current entry is built from the currently object and, unlike forecast
                    // entries, gets no sun times.
                    WeatherEntry current = new WeatherEntry();
                    current.setType(WeatherEntry.EntryType.CURRENT);
                    JSONObject currently = response.getJSONObject("currently");
                    fillLocation(current, preferences);
                    current.setLocationLatitude(preferences.getWeatherLatitude());
                    current.setLocationLongitude(preferences.getWeatherLongitude());
                    parseTemperature(currently, current);
                    parseTime(currently, current);
                    parseSummaryIcon(currently, current);
                    parseCloudCover(currently, current);
                    parseWind(currently, current);
                    parsePrecipitation(currently, current, temperatureUnit);
                    current.setUvIndex(currently.optInt("uvIndex"));
                    database.insertRecord(current);

                    // getJSONObject and getJSONArray throw if hourly or its data array is missing.
                    // That sends control to the catch block after insertRecord has already been
                    // called for the current entry.
                    JSONArray hourlyData = response.getJSONObject("hourly").getJSONArray("data");
                    ArrayList<WeatherEntry> hourly = new ArrayList<>(response.length());
                    for (int i = 0; i < hourlyData.length(); i++) {
                        JSONObject item = hourlyData.getJSONObject(i);
                        WeatherEntry entry = new WeatherEntry();
                        entry.setType(WeatherEntry.EntryType.FORECAST);
                        fillLocation(entry, preferences);
                        entry.setLocationLatitude(preferences.getWeatherLatitude());
                        entry.setLocationLongitude(preferences.getWeatherLongitude());
                        parseTemperature(item, entry);
                        parseTime(item, entry);
                        parseSummaryIcon(item, entry);
                        parseCloudCover(item, entry);
                        parseWind(item, entry);
                        parsePrecipitation(item, entry, temperatureUnit);
                        parseSunTimes(item, entry);
                        entry.setUvIndex(item.optInt("uvIndex"));
                        hourly.add(entry);
                    }
                    // All hourly entries go to the database in one call after the loop, so an item
                    // that fails to parse stops the loop and none of the hourly entries reach
                    // insertAll.
                    database.insertAll(hourly);

                    // Daily entries carry only the date and the sun times.
                    JSONArray dailyData = response.getJSONObject("daily").getJSONArray("data");
                    ArrayList<WeatherEntry> daily = new ArrayList<>(response.length());
                    for (int i = 0; i < dailyData.length(); i++) {
                        JSONObject item = dailyData.getJSONObject(i);
                        WeatherEntry entry = new WeatherEntry();
                        entry.setType(WeatherEntry.EntryType.DAILY);
                        parseTime(item, entry);
                        parseSunTimes(item, entry);
                        daily.add(entry);
                    }
                    database.updateSunTimes(daily);
                    database.deleteByCityName(current.getCityName());

                    Bundle bundle = new Bundle();
                    // The item id joins today's date, formatted by %tF as year-month-day, with the
                    // premium flag.
                    bundle.putString("item_id", "date: " + String.format("%tF", new Date()) + ", premium: " + premium);
                    bundle.putString("content_type", "weather.forecast.ds");
                    MiBandageApp.logEvent("select_content", bundle);

                    // On success the message action starts only if requested, while the WEATHER
                    // action is always started. The refresh action string ends in a space, so a
                    // receiver must register exactly that string to get the broadcast.
                    if (notifyUser) {
                        Intent messageIntent = new Intent(MiBandageApp.instance.getApplicationContext(), MiBandIntentService.class);
                        messageIntent.setAction("hu.selronia.mibandage.action.WEATHER_MESSAGE");
                        MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, messageIntent, false);
                    }
                    Intent weatherIntent = new Intent(MiBandageApp.instance.getApplicationContext(), MiBandIntentService.class);
                    weatherIntent.setAction("hu.selronia.mibandage.action.WEATHER");
                    MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, weatherIntent, false);
                    Intent refreshIntent = new Intent("hu.selronia.mibandage.action.WEATHER_RESULT_REFRESH ");
                    LocalBroadcastManager.getInstance(MiBandageApp.instance.getApplicationContext()).sendBroadcast(refreshIntent);
                } catch (Exception e) {
                    if (notifyUser) {
                        Intent messageIntent = new Intent(MiBandageApp.instance.getApplicationContext(), MiBandIntentService.class);
                        messageIntent.setAction("hu.selronia.mibandage.action.WEATHER_MESSAGE");
                        MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, messageIntent, false);
                    }
                    Intent refreshIntent = new Intent("hu.selronia.mibandage.action.WEATHER_RESULT_REFRESH ");
                    LocalBroadcastManager.getInstance(MiBandageApp.instance.getApplicationContext()).sendBroadcast(refreshIntent);
                    MiBandageApp.logError("DarkSky.onResponse() lat: " + preferences.getWeatherLatitude() + ", long: " + preferences.getWeatherLongitude(), e);
                } finally {
                    // database is still null if the failure came before its construction, so close
                    // is only called on an opened instance.
                    if (database != null) {
                        database.close();
                    }
                }
                return;
            }
            if (notifyUser) {
                Intent messageIntent = new Intent(MiBandageApp.instance.getApplicationContext(), MiBandIntentService.class);
                messageIntent.setAction("hu.selronia.mibandage.action.WEATHER_MESSAGE");
                MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, messageIntent, false);
            }
            Intent refreshIntent = new Intent("hu.selronia.mibandage.action.WEATHER_RESULT_REFRESH ");
            LocalBroadcastManager.getInstance(MiBandageApp.instance.getApplicationContext()).sendBroadcast(refreshIntent);
        } else {
            if (notifyUser) {
                Intent messageIntent = new Intent(MiBandageApp.instance.getApplicationContext(), MiBandIntentService.class);
                messageIntent.setAction("hu.selronia.mibandage.action.WEATHER_MESSAGE");
                MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, messageIntent, false);
            }
            Intent refreshIntent = new Intent("hu.selronia.mibandage.action.WEATHER_RESULT_REFRESH ");
            LocalBroadcastManager.getInstance(MiBandageApp.instance.getApplicationContext()).sendBroadcast(refreshIntent);
            // task.getException() is null when the task succeeded with null data, so that case
            // sends the intents but logs nothing.
            Exception exception = task.getException();
            if (exception != null) {
                MiBandageApp.logError("DarkSky.onComplete()", exception);
            }
        }
    }

    public final void requestForecast(final Context context, final double latitude, final double longitude, final TemperatureUnit temperatureUnit) {
        HashMap hashMap = new HashMap();
        hashMap.put("type", "forecast");
        // Double.MAX_VALUE marks missing coordinates; then neither latitude nor longitude is sent,
        // though only latitude is checked. Coordinates get four decimals in the English locale so
        // the separator is a dot, for example 47.49791 becomes 47.4979.
        if (Double.compare(latitude, Double.MAX_VALUE) != 0) {
            Locale locale = Locale.ENGLISH;
            hashMap.put("latitude", String.format(locale, "%.4f", new Object[]{Double.valueOf(latitude)}));
            hashMap.put("longitude", String.format(locale, "%.4f", new Object[]{Double.valueOf(longitude)}));
        }
        String language = MiBandageApp.getSystemLocale().getLanguage();
        if (language != null) {
            hashMap.put("language", language);
        }
        // Any unit other than METRIC, null included, requests us units.
        hashMap.put("units", temperatureUnit == TemperatureUnit.METRIC ? "si" : "us");
        try {
            // The version is optional: if the package lookup fails, the key is simply omitted.
            hashMap.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception unused) {
        }
        FirebaseFunctions firebaseFunctions = MiBandageApp.getFirebaseFunctions();
        // With no FirebaseFunctions instance nothing is sent and onComplete is not reached, so no
        // refresh broadcast follows.
        if (firebaseFunctions != null) {
            Task authTask = MiBandageApp.getFirebaseAuth();
            if (authTask != null) {
                // With an auth task, the call is chained through DarkSkyContinuation, which
                // receives this fetcher, the functions instance and the parameters.
                authTask.continueWithTask(new DarkSkyContinuation(this, firebaseFunctions, hashMap));
            } else {
                // The result is delivered on the app's shared background executor.
                firebaseFunctions.getHttpsCallable("darkSky").call(hashMap).addOnCompleteListener(ArchTaskExecutor.getIOThreadExecutor(), this);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // A failed geocoding request is only logged; no forecast is requested afterwards.
        MiBandageApp.logError("DarkSky.onErrorResponse()", volleyError);
    }

    @Override
    public void onResponse(Object obj) {
        JSONObject jsonObject = (JSONObject) obj;
        List<Address> addresses = null;
        try {
            // addresses stays null unless status equals OK ignoring case; a missing status throws
            // into the outer catch with the same effect.
            if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
                addresses = new ArrayList<>();
                try {
                    JSONArray results = jsonObject.getJSONArray("results");
                    if (results.length() > 0) {
                        // Only the first result is used.
                        for (int i = 0; i < results.length() && i < 1; i++) {
                            JSONObject result = results.getJSONObject(i);
                            Address address = new Address(Locale.getDefault());
                            JSONArray components = result.getJSONArray("address_components");
                            String streetNumber = "";
                            String route = streetNumber;
                            // Every type of every component is checked, so one component can set
                            // several parts, and a later matching component overwrites an earlier
                            // one.
                            for (int j = 0; j < components.length(); j++) {
                                JSONObject component = components.getJSONObject(j);
                                JSONArray types = component.getJSONArray("types");
                                for (int k = 0; k < types.length(); k++) {
                                    String type = types.getString(k);
                                    if (type.equals("locality")) {
                                        address.setLocality(component.getString("long_name"));
                                    } else if (type.equals("street_number")) {
                                        streetNumber = component.getString("long_name");
                                    } else if (type.equals("route")) {
                                        route = component.getString("long_name");
                                    }
                                }
                            }
                            // Parts default to empty strings, so route Main Street and number 5
                            // give Main Street 5, while a result with neither gives a single
                            // space.
                            address.setAddressLine(0, route + " " + streetNumber);
                            // lat and lng are required; a missing one throws before the address is
                            // added, leaving the list empty.
                            address.setLatitude(result.getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
                            address.setLongitude(result.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
                            addresses.add(address);
                        }
                    }
                } catch (Exception unused) {
                    // The addresses parsed so far are kept.
                }
            }
        } catch (Exception unused) {
        }
        MiBandPreferences preferences = MiBandageApp.getSettings();
        try {
            if (addresses != null && !addresses.isEmpty()) {
                // The first address's locality becomes the city name and the city id is reset to
                // 0; if no component had type locality, null is stored. With no addresses the
                // previous city is kept.
                preferences.setString("pref_weather_city_name", addresses.get(0).getLocality());
                preferences.setInt("pref_weather_city_id", 0);
            }
            // The forecast is requested whenever control reaches here, using the coordinates
            // already stored in preferences rather than the geocoded ones; exceptions are
            // swallowed.
            requestForecast(MiBandageApp.instance, preferences.getWeatherLatitude(), preferences.getWeatherLongitude(), preferences.getWeatherUnit());
        } catch (Exception unused) {
        }
    }
}
