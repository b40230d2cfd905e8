/*
 * Fetches weather through the Firebase callable "openWeatherMap" and stores the answer as
 * WeatherEntry records. fetchWeather builds the request map and registers this object for
 * completion. onComplete passes a map result to onResponse and treats anything else as failure.
 * onResponse stores either one current entry, then requests the forecast for that city, or a
 * forecast list, then starts service actions and broadcasts a refresh. The static read helpers
 * each copy one part of a JSON object into an entry.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherFetcher implements Response.ErrorListener, Response.Listener<JSONObject>, OnCompleteListener<HttpsCallableResult> {
    /**
     * When true, a WEATHER_MESSAGE service action is also started whenever a forecast is stored or
     * a fetch fails; a stored current entry never triggers it.
     */
    public boolean showNotification;

    public WeatherFetcher(boolean showNotification) {
        this.showNotification = showNotification;
    }

    /**
     * getDouble and getInt throw JSONException for a missing or non-numeric key, and a null json
     * argument throws NullPointerException; onResponse catches both in its catch-all block.
     */
    public static void readMainStats(JSONObject json, WeatherEntry weatherEntry) throws JSONException {
        weatherEntry.setTemperatureCurrent((float) json.getDouble("temp"));
        weatherEntry.setTemperatureMin((float) json.getDouble("temp_min"));
        weatherEntry.setTemperatureMax((float) json.getDouble("temp_max"));
        weatherEntry.setHumidity(json.getInt("humidity"));
    }

    public static void readTimestamp(JSONObject json, WeatherEntry weatherEntry) throws JSONException {
        // "dt" is in seconds and is scaled to milliseconds, e.g. 1700000000 becomes 1700000000000.
        long timeInMillis = json.getLong("dt") * 1000;
        // The calendar uses the device's default time zone, so the fields below are local time.
        Calendar instance = GregorianCalendar.getInstance();
        instance.setTimeInMillis(timeInMillis);
        weatherEntry.setTime(timeInMillis);
        weatherEntry.setYear(instance.get(1));
        weatherEntry.setWeek(instance.get(3));
        // Calendar field 2 is MONTH, which counts from 0, so March reads 2 and is stored as 3.
        weatherEntry.setMonth(instance.get(2) + 1);
        weatherEntry.setDay(instance.get(5));
        // Field 11 is HOUR_OF_DAY (0 to 23), not the 12-hour field.
        weatherEntry.setHour(instance.get(11));
        weatherEntry.setMinute(instance.get(12));
    }

    public static void readCondition(JSONObject json, WeatherEntry weatherEntry) throws JSONException {
        byte b;
        weatherEntry.setConditionId(json.getInt("id"));
        weatherEntry.setConditionMain(json.getString("main"));
        weatherEntry.setConditionDescription(json.getString("description"));
        // Maps the OpenWeatherMap condition id to the weather id.
        switch (weatherEntry.getConditionId()) {
            // Several ids collapse to one code, e.g. 501, 511 and 521 all give 8.
            case 200:
            case 201:
            case 202:
            case 210:
            case 211:
            case 212:
            case 221:
            case 230:
            case 231:
            case 232:
                b = 4;
                break;
            case 300:
                b = 3;
                break;
            case 301:
            case 302:
            case 310:
            case 311:
            case 312:
            case 313:
            case 314:
            case 321:
                b = 19;
                break;
            case 500:
            case 520:
                b = 7;
                break;
            case 501:
            case 511:
            case 521:
                b = 8;
                break;
            case 502:
            case 522:
                b = 9;
                break;
            case 503:
                b = 10;
                break;
            case 504:
                b = 11;
                break;
            case 531:
                b = 12;
                break;
            case 600:
                b = 13;
                break;
            case 601:
                b = 14;
                break;
            case 602:
                b = 15;
                break;
            case 611:
            case 612:
            case 615:
            case 616:
                b = 6;
                break;
            case 620:
            case 621:
                b = 16;
                break;
            case 622:
                b = 17;
                break;
            case 701:
            case 711:
            case 721:
            case 731:
            case 741:
            case 751:
            case 761:
            case 762:
                b = 18;
                break;
            case 771:
            case 781:
            case 900:
            case 901:
                b = 20;
                break;
            case 801:
            case 802:
            case 803:
                b = 1;
                break;
            case 804:
                b = 2;
                break;
            case 906:
                b = 5;
                break;
            // Any id not listed, such as 800, stores 0.
            default:
                b = 0;
                break;
        }
        weatherEntry.setWeatherId(b);
    }

    public static void readWind(JSONObject json, WeatherEntry weatherEntry) throws JSONException {
        weatherEntry.setWindSpeed((float) json.getDouble("speed"));
        // Speed is required, but a missing or JSON-null "deg" leaves the wind direction unset.
        if (!json.isNull("deg")) {
            weatherEntry.setWindDeg((float) json.getDouble("deg"));
        }
    }

    public static void readPrecipitation(JSONObject json, WeatherEntry weatherEntry) throws JSONException {
        // Within each block "1h" wins over "3h". The unit is set to "mm" whenever the block
        // exists, even if it has neither key.
        if (!json.isNull("rain")) {
            JSONObject rain = json.getJSONObject("rain");
            if (!rain.isNull("1h")) {
                weatherEntry.setRainValue((float) rain.getDouble("1h"));
            } else if (!rain.isNull("3h")) {
                weatherEntry.setRainValue((float) rain.getDouble("3h"));
            }
            weatherEntry.setRainUnit("mm");
        }
        // Snow is read after rain into the same rain value, so when both blocks are present the
        // snow amount overwrites the rain amount.
        if (!json.isNull("snow")) {
            JSONObject snow = json.getJSONObject("snow");
            if (!snow.isNull("1h")) {
                weatherEntry.setRainValue((float) snow.getDouble("1h"));
            } else if (!snow.isNull("3h")) {
                weatherEntry.setRainValue((float) snow.getDouble("3h"));
            }
            weatherEntry.setRainUnit("mm");
        }
    }

    public static void readSunTimes(JSONObject json, WeatherEntry weatherEntry) throws JSONException {
        // Both times are seconds scaled to milliseconds, matching setTime in readTimestamp.
        weatherEntry.setSunRise(json.getLong("sunrise") * 1000);
        weatherEntry.setSunSet(json.getLong("sunset") * 1000);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Only logs. Unlike the failure paths in onComplete, it starts no service and sends no
        // refresh broadcast.
        MiBandageApp.logError("OpenWeatherMap.onErrorResponse(): " + volleyError.getMessage(), volleyError.getCause());
    }

    public final void fetchWeather(Context context, WeatherEntry.EntryType entryType, String cityName, long cityId, double latitude, double longitude, TemperatureUnit units) {
        HashMap hashMap = new HashMap();
        // Ordinal 0 requests current weather and 1 a forecast; any other ordinal leaves "type" out
        // of the map.
        int ordinal = entryType.ordinal();
        if (ordinal == 0) {
            hashMap.put("type", "weather");
        } else if (ordinal == 1) {
            hashMap.put("type", "forecast");
        }
        // A non-zero city id takes precedence; the name is sent only when the id is 0 and the name
        // is non-empty.
        if (cityId != 0) {
            hashMap.put("cityId", Long.valueOf(cityId));
        } else if (cityName != null && !cityName.isEmpty()) {
            hashMap.put("cityName", cityName);
        }
        // Double.MAX_VALUE means no coordinates are given.
        if (Double.compare(latitude, Double.MAX_VALUE) != 0) {
            // Coordinates are rounded to three decimals with a '.' separator regardless of device
            // locale, e.g. 47.49791 gives "47.498". Longitude is sent only when latitude is not
            // the sentinel.
            hashMap.put("latitude", String.format(Locale.ENGLISH, "%.3f", new Object[]{Double.valueOf(latitude)}));
            hashMap.put("longitude", String.format(Locale.ENGLISH, "%.3f", new Object[]{Double.valueOf(longitude)}));
        }
        if (units != null) {
            hashMap.put("units", units.getApiValue());
        }
        String language = MiBandageApp.getSystemLocale().getLanguage();
        if (language != null) {
            hashMap.put("language", language);
        }
        try {
            // A failed package lookup is swallowed, so the call still goes out without
            // "app_version".
            hashMap.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception unused) {
        }
        FirebaseFunctions firebaseFunctions = MiBandageApp.getFirebaseFunctions();
        // With no Firebase functions instance nothing is sent, and no listener, broadcast or log
        // follows.
        if (firebaseFunctions != null) {
            // Calls are answered on the app's shared background executor, so onComplete and
            // onResponse run off the caller's thread.
            firebaseFunctions.getHttpsCallable("openWeatherMap").call(hashMap).addOnCompleteListener(ArchTaskExecutor.getIOThreadExecutor(), this);
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        WeatherEntry.EntryType forecastType = WeatherEntry.EntryType.FORECAST;
        MiBandPreferences settings = MiBandageApp.getSettings();
        WeatherDatabase weatherRepository = null;
        try {
            // The premium flag feeds only the analytics item ids below.
            boolean premium = settings.checkProbeKey();
            // The update time is written before parsing, so it advances even when the response
            // then fails to parse.
            settings.setLong("pref_weather_last_update_time", System.currentTimeMillis());
            JSONArray list = response.optJSONArray("list");
            // A response without a "list" array holds the current weather, otherwise a forecast.
            boolean isCurrent = list == null;
            weatherRepository = new WeatherDatabase(MiBandageApp.instance);
            // Stale rows are removed before any new row is inserted.
            weatherRepository.deleteStale();
            if (isCurrent) {
                WeatherEntry.EntryType entryType = WeatherEntry.EntryType.CURRENT;
                WeatherEntry weatherEntry = new WeatherEntry();
                weatherEntry.setType(entryType);
                weatherEntry.setCityId(response.getLong("id"));
                weatherEntry.setCityName(response.getString("name"));
                JSONObject coord = response.optJSONObject("coord");
                // "coord" comes from optJSONObject, so a missing object causes a
                // NullPointerException here, which the catch-all handles like a JSON error.
                weatherEntry.setLocationLatitude(coord.getDouble("lat"));
                weatherEntry.setLocationLongitude(coord.getDouble("lon"));
                readMainStats(response.optJSONObject("main"), weatherEntry);
                readTimestamp(response, weatherEntry);
                // Only the first element of the "weather" array is used.
                readCondition(response.optJSONArray("weather").getJSONObject(0), weatherEntry);
                weatherEntry.setCloudsAll(response.getJSONObject("clouds").getInt("all"));
                readWind(response.getJSONObject("wind"), weatherEntry);
                readPrecipitation(response, weatherEntry);
                readSunTimes(response.getJSONObject("sys"), weatherEntry);
                // Every entry stores -1 for UV, as neither branch reads a UV value.
                weatherEntry.setUvIndex(-1);
                weatherRepository.insertRecord(weatherEntry);
                settings.setString("pref_weather_city_name", weatherEntry.getCityName());
                settings.setLong("pref_weather_city_id", weatherEntry.getCityId());
                weatherRepository.deleteByCityId(weatherEntry.getCityId());
                Bundle bundle = new Bundle();
                // %tF renders today as year-month-day, which keeps the analytics item id sortable
                // by date.
                bundle.putString("item_id", "date: " + String.format("%tF", new Object[]{new Date()}) + ", premium: " + premium);
                bundle.putString("content_type", "weather.current.ow");
                MiBandageApp.logEvent("select_content", bundle);
                Bundle bundle2 = new Bundle();
                bundle2.putString("item_id", MiBandageApp.getSystemLocale().getLanguage() + ", wid: " + (int) weatherEntry.getWeatherId() + ", cid: " + weatherEntry.getConditionId() + ", " + weatherEntry.getConditionDescription());
                bundle2.putString("content_type", "weather.language.ow");
                MiBandageApp.logEvent("select_content", bundle2);
                // Request the forecast for the same city.
                fetchWeather(MiBandageApp.instance, forecastType, weatherEntry.getCityName(), weatherEntry.getCityId(), Double.MAX_VALUE, Double.MAX_VALUE, settings.getWeatherUnit());
            } else {
                // City id, name, location and sun times come from the shared "city" object and are
                // copied into each item's entry.
                JSONObject city = response.getJSONObject("city");
                JSONObject coord = city.optJSONObject("coord");
                ArrayList<WeatherEntry> arrayList = new ArrayList<>(list.length());
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    WeatherEntry weatherEntry2 = new WeatherEntry();
                    weatherEntry2.setType(forecastType);
                    weatherEntry2.setCityId(city.getLong("id"));
                    weatherEntry2.setCityName(city.getString("name"));
                    weatherEntry2.setLocationLatitude(coord.getDouble("lat"));
                    weatherEntry2.setLocationLongitude(coord.getDouble("lon"));
                    readMainStats(item.optJSONObject("main"), weatherEntry2);
                    readTimestamp(item, weatherEntry2);
                    readCondition(item.optJSONArray("weather").getJSONObject(0), weatherEntry2);
                    weatherEntry2.setCloudsAll(item.getJSONObject("clouds").getInt("all"));
                    readWind(item.getJSONObject("wind"), weatherEntry2);
                    readPrecipitation(item, weatherEntry2);
                    readSunTimes(city, weatherEntry2);
                    weatherEntry2.setUvIndex(-1);
                    arrayList.add(weatherEntry2);
                }
                // The whole batch is handed over in one call after every item has parsed, so a
                // failure part-way through inserts none of the forecast.
                weatherRepository.insertInterpolated(arrayList);
                Bundle bundle3 = new Bundle();
                bundle3.putString("item_id", "date: " + String.format("%tF", new Object[]{new Date()}) + ", premium: " + premium);
                bundle3.putString("content_type", "weather.forecast.ow");
                MiBandageApp.logEvent("select_content", bundle3);
                // The notification action is started before the WEATHER action.
                if (this.showNotification) {
                    Intent intent = new Intent(MiBandageApp.instance.getApplicationContext(), MiBandIntentService.class);
                    intent.setAction("hu.selronia.mibandage.action.WEATHER_MESSAGE");
                    MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, intent, false);
                }
                // The WEATHER service action and the refresh broadcast always follow a stored
                // forecast, whatever the flag.
                Intent weatherIntent = new Intent(MiBandageApp.instance.getApplicationContext(), MiBandIntentService.class);
                weatherIntent.setAction("hu.selronia.mibandage.action.WEATHER");
                MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, weatherIntent, false);
                // The action string, trailing space included, must match the receiving filter
                // exactly.
                Intent intent2 = new Intent("hu.selronia.mibandage.action.WEATHER_RESULT_REFRESH ");
                LocalBroadcastManager.getInstance(MiBandageApp.instance.getApplicationContext()).sendBroadcast(intent2);
            }
        } catch (Exception e) {
            // Any exception in either branch ends here: the optional message, the refresh
            // broadcast, and a log carrying the stored coordinates.
            if (this.showNotification) {
                Intent intent3 = new Intent(MiBandageApp.instance.getApplicationContext(), MiBandIntentService.class);
                intent3.setAction("hu.selronia.mibandage.action.WEATHER_MESSAGE");
                MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, intent3, false);
            }
            Intent intent4 = new Intent("hu.selronia.mibandage.action.WEATHER_RESULT_REFRESH ");
            LocalBroadcastManager.getInstance(MiBandageApp.instance.getApplicationContext()).sendBroadcast(intent4);
            MiBandageApp.logError("OpenWeatherMap.onResponse() lat: " + settings.getWeatherLatitude() + ", long: " + settings.getWeatherLongitude(), e);
        } finally {
            // The repository is null only if something threw before it was built, e.g. in
            // checkProbeKey or setLong.
            if (weatherRepository != null) {
                weatherRepository.close();
            }
        }
    }

    @Override
    public void onComplete(Task<HttpsCallableResult> task) {
        Object obj = null;
        // Data is taken only from a successful task whose result and data are both non-null.
        if (task.isSuccessful() && !(task.getResult() == null || task.getResult().getData() == null)) {
            obj = task.getResult().getData();
        }
        if (obj != null) {
            // A Map result is converted to JSON and handled on this executor thread; any other
            // data type is treated as failure and nothing is logged.
            if (obj instanceof Map) {
                onResponse(new JSONObject((Map) task.getResult().getData()));
                return;
            }
            if (this.showNotification) {
                Intent intent = new Intent(MiBandageApp.instance.getApplicationContext(), MiBandIntentService.class);
                intent.setAction("hu.selronia.mibandage.action.WEATHER_MESSAGE");
                MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, intent, false);
            }
            Intent intent2 = new Intent("hu.selronia.mibandage.action.WEATHER_RESULT_REFRESH ");
            LocalBroadcastManager.getInstance(MiBandageApp.instance.getApplicationContext()).sendBroadcast(intent2);
        } else {
            if (this.showNotification) {
                Intent intent3 = new Intent(MiBandageApp.instance.getApplicationContext(), MiBandIntentService.class);
                intent3.setAction("hu.selronia.mibandage.action.WEATHER_MESSAGE");
                MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, intent3, false);
            }
            Intent intent4 = new Intent("hu.selronia.mibandage.action.WEATHER_RESULT_REFRESH ");
            LocalBroadcastManager.getInstance(MiBandageApp.instance.getApplicationContext()).sendBroadcast(intent4);
            // A successful task with null data reaches this branch without an exception, so only
            // the broadcast and optional message follow.
            Exception exception = task.getException();
            if (exception != null) {
                MiBandageApp.logError("OpenWeatherMap.onComplete(): " + exception.getMessage(), exception);
            }
        }
    }
}
