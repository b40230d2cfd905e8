/*
 * Fetches weather through the Firebase callable function "accuWeather" and turns each result into
 * WeatherEntry records stored in WeatherDatabase. requestWeather records the endpoint in the
 * shared accuweatherEndpoint field, builds the parameter map and registers this object as the
 * completion listener. onComplete then converts the result to JSON according to that field and
 * routes it to handleLocationResponse or handleWeatherResponse. Each successful step issues the
 * next request on the same instance (location, then current, 12-hour and 5-day), so the field is
 * overwritten at every step, and every parse method reads it to choose the JSON layout. The 5-day
 * step ends the chain by starting the service intents and broadcasting a refresh, while failures
 * broadcast the refresh at whichever step they occur.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Completion listener for one chain of callable requests; the showMessage flag given at
 * construction decides whether the WEATHER_MESSAGE service intent is started when the chain ends,
 * whether it succeeds or fails.
 */
public class AccuWeatherResponseHandler implements OnCompleteListener<HttpsCallableResult>
{
	public AccuWeatherResponseHandler(boolean showMessage)
	{
		this.showMessage = showMessage;
	}

	/**
	 * Every entry takes its coordinates from the stored preferences rather than from the response,
	 * so all entries of one refresh share the same saved location.
	 */
	public static void setLocation(WeatherEntry WeatherEntry, MiBandPreferences prefs)
	{
		WeatherEntry.setLocationLatitude(prefs.getWeatherLatitude());
		WeatherEntry.setLocationLongitude(prefs.getWeatherLongitude());
	}

	/**
	 * Each constant carries the string sent as the "type" parameter, and the same constant later
	 * selects how the response is read.
	 */
	public enum AccuWeatherEndpoint
	{
		LOCATION("locations"),
		CURRENT("currentconditions"),
		FORECAST_12_HOUR("12hour"),
		FORECAST_5_DAY("5day");

		private final String urlParamterName;

		AccuWeatherEndpoint(String urlParamterName)
		{
			this.urlParamterName = urlParamterName;
		}

		public String getUrlParamterName()
		{
			return this.urlParamterName;
		}
	}

	/**
	 * Endpoint of the most recent request; onComplete and every parse method switch on it, so it
	 * must still match the response being handled when the callback runs.
	 */
	public AccuWeatherEndpoint accuweatherEndpoint;

	/**
	 * Builds the parameter map and starts the call. A nonzero cityId takes priority over cityName;
	 * if cityId is 0 and the name is null or empty, neither key is sent. Passing Double.MAX_VALUE
	 * as latitude means "no coordinates", which is how the chained calls request by city only.
	 */
	public final void requestWeather(Context context, AccuWeatherEndpoint accuWeatherEndpoint, String cityName, long cityId, double latitude, double longitude, TemperatureUnit unit)
	{
		Map<String, Object> dataMap = new HashMap<>();

		this.accuweatherEndpoint = accuWeatherEndpoint;

		dataMap.put("type", accuWeatherEndpoint.getUrlParamterName());

		if (cityId != 0)
		{
			dataMap.put("cityId", cityId);
		}
		else if (cityName != null && !cityName.isEmpty())
		{
			dataMap.put("cityName", cityName);
		}

		// Only latitude is compared with the sentinel; longitude is sent whenever latitude is
		// real, whatever its own value.
		if (Double.compare(latitude, Double.MAX_VALUE) != 0)
		{
			// Locale.ENGLISH forces a dot decimal separator, and "%.4f" rounds to four places,
			// e.g. 47.49791 becomes "47.4979"; a comma locale would give "47,4979" instead.
			dataMap.put("latitude", String.format(Locale.ENGLISH, "%.4f", latitude));
			dataMap.put("longitude", String.format(Locale.ENGLISH, "%.4f", longitude));
		}

		if (unit != null)
		{
			dataMap.put("units", unit.getApiValue());
		}

		// Sends the system locale as a language tag such as "hu-HU".
		String additionalStyle = MiBandageApp.getSystemLocale().toLanguageTag();
		MiBandageApp.getSystemLocale().toLanguageTag();

		if (additionalStyle != null) {
			dataMap.put("language", additionalStyle);
		}

		// The app version is optional: if the package lookup throws, the key is simply left out
		// and the request still goes ahead.
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			dataMap.put("app_version", pInfo.versionName);
		}
		catch (Exception ignore) {}

		FirebaseFunctions firebaseFunctions = MiBandageApp.getFirebaseFunctions();
		// With no FirebaseFunctions instance no call is made, so onComplete never runs and no
		// refresh broadcast or message follows.
		if (firebaseFunctions != null)
		{
			// When an auth task exists, the call is handed to OnForecastTaskContinuation, chained
			// after that task, together with this handler and the parameter map.
			Task firebaseAuth = MiBandageApp.getFirebaseAuth();

			if (firebaseAuth != null)
			{
				firebaseAuth.continueWithTask(new OnForecastTaskContinuation(this, firebaseFunctions, dataMap));
			}
			else
			{
				// Completion is delivered on the IO executor, so onComplete, the parsing and the
				// database writes all run off the main thread.
				firebaseFunctions.getHttpsCallable("accuWeather")
						.call(dataMap)
						.addOnCompleteListener(ArchTaskExecutor.getIOThreadExecutor(), this);
			}
		}
	}

	/**
	 * Expects a single location object with "LocalizedName", "Key" and "GeoPosition". The city and
	 * coordinates are saved first, and coordinates are narrowed to float, so the request that
	 * follows reads them back from preferences. Any missing key throws JSONException, which is
	 * only logged: no further request is made and no refresh is broadcast.
	 */
	public void handleLocationResponse(JSONObject location)
	{
		try
		{
			MiBandPreferences prefs = MiBandageApp.getSettings();
			String cityName = location.getString("LocalizedName");
			long cityId = location.getLong("Key");
			prefs.setString("pref_weather_city_name", cityName);
			prefs.setLong("pref_weather_city_id", cityId);

			JSONObject geopositionJSON = location.getJSONObject("GeoPosition");
			double latitude = geopositionJSON.getDouble("Latitude");
			prefs.setFloat("pref_weather_latitude", (float) latitude);

			double longitude = geopositionJSON.getDouble("Longitude");
			prefs.setFloat("pref_weather_longitude", (float) longitude);

			// Requests current conditions by the new city id; the Double.MAX_VALUE coordinates
			// keep latitude and longitude out of the request.
			requestWeather(MiBandageApp.instance, AccuWeatherEndpoint.CURRENT, cityName, cityId, Double.MAX_VALUE, Double.MAX_VALUE, prefs.getWeatherUnit());
		}
		catch (JSONException e)
		{
			MiBandageApp.logError("AccuWeather.onResponse()", e);
		}
	}

	/**
	 * Builds entries for the endpoint in accuweatherEndpoint; a LOCATION value matches no case and
	 * does nothing. Any exception, including a null object from a missing JSON field, ends in the
	 * catch block, which starts the message intent if requested, broadcasts the refresh and logs
	 * the saved coordinates. The database is closed in every case.
	 */
	public void handleWeatherResponse(JSONArray weatherList)
	{
		MiBandPreferences prefs = MiBandageApp.getSettings();

		WeatherDatabase weatherRepository = null;

		WeatherEntry.EntryType entryType = null;

		try
		{
			// The premium flag is only used in the analytics bundles below.
			boolean premium = prefs.checkProbeKey();
			// The last-update time is written before any parsing, so a response that fails to
			// parse still counts as an update.
			prefs.setLong("pref_weather_last_update_time", System.currentTimeMillis());

			TemperatureUnit unit = prefs.getWeatherUnit();

			weatherRepository = new WeatherDatabase(MiBandageApp.instance);

			switch (this.accuweatherEndpoint)
			{
				case CURRENT:

					// Stale rows are removed before the new current record is inserted.
					weatherRepository.deleteStale();

					// get current data
					JSONObject currentJSON = weatherList.optJSONObject(0);

					// An empty list makes currentJSON null, so the first parse call throws and
					// lands in the catch block, and no forecast request follows.
					entryType = WeatherEntry.EntryType.CURRENT;
					WeatherEntry WeatherEntryCurrent = new WeatherEntry();
					WeatherEntryCurrent.setType(entryType);
					WeatherEntryCurrent.setCityId(prefs.getWeatherCityId());
					WeatherEntryCurrent.setCityName(prefs.getWeatherCityName());

					setLocation(WeatherEntryCurrent, prefs);

					parseTemperature(currentJSON, WeatherEntryCurrent, unit);
					parseTime(currentJSON, WeatherEntryCurrent);
					parseCondition(currentJSON, WeatherEntryCurrent);
					parseCloudCover(currentJSON, WeatherEntryCurrent);
					parseWind(currentJSON, WeatherEntryCurrent, unit);
					parsePrecipitation(currentJSON, WeatherEntryCurrent, unit);
					parseSunTimes(currentJSON, WeatherEntryCurrent);
					parseUvIndex(currentJSON, WeatherEntryCurrent);
					weatherRepository.insertRecord(WeatherEntryCurrent);
					weatherRepository.deleteByCityId(WeatherEntryCurrent.getCityId());

					// inject premium status to content
					Bundle bundle = new Bundle();
					// "%tF" formats today as year-month-day with hyphens.
					bundle.putString("item_id", "date: " + String.format("%tF", new Date())
							+ ", premium: " + premium);
					bundle.putString("content_type", "weather.current.aw");
					MiBandageApp.logEvent("select_content", bundle);

					// log language:content usage
					bundle = new Bundle();
					// Records the locale language with the computed weather id and the condition
					// id and text, e.g. "hu, wid: 2, cid: 7, Cloudy".
					bundle.putString("item_id", MiBandageApp.getSystemLocale().getLanguage()
							+ ", wid: " + (int) WeatherEntryCurrent.getWeatherId()
							+ ", cid: " + WeatherEntryCurrent.getConditionId()
							+ ", " + WeatherEntryCurrent.getConditionDescription());
					bundle.putString("content_type", "weather.language.aw");
					MiBandageApp.logEvent("select_content", bundle);

					// The next link of the chain; the city name and id come from preferences
					// through the entry.
					requestWeather(MiBandageApp.instance, AccuWeatherEndpoint.FORECAST_12_HOUR, WeatherEntryCurrent.getCityName(), WeatherEntryCurrent.getCityId(), Double.MAX_VALUE, Double.MAX_VALUE, prefs.getWeatherUnit());
					break;

				case FORECAST_12_HOUR:
				{
					entryType = WeatherEntry.EntryType.FORECAST;

					// Each array element becomes one FORECAST entry; getJSONObject throws if an
					// element is not an object, which aborts the whole batch before anything is
					// saved.
					ArrayList<WeatherEntry> WeatherEntries = new ArrayList<>(weatherList.length());

					for (int i = 0; i < weatherList.length(); i++)
					{
						JSONObject JSONObject = weatherList.getJSONObject(i);

						WeatherEntry WeatherEntry = new WeatherEntry();
						WeatherEntry.setType(entryType);
						WeatherEntry.setCityId(prefs.getWeatherCityId());
						WeatherEntry.setCityName(prefs.getWeatherCityName());

						setLocation(WeatherEntry, prefs);

						parseTemperature(JSONObject, WeatherEntry, unit);
						parseTime(JSONObject, WeatherEntry);
						parseCondition(JSONObject, WeatherEntry);
						parseCloudCover(JSONObject, WeatherEntry);
						parseWind(JSONObject, WeatherEntry, unit);
						parsePrecipitation(JSONObject, WeatherEntry, unit);
						parseSunTimes(JSONObject, WeatherEntry);
						parseUvIndex(JSONObject, WeatherEntry);

						WeatherEntries.add(WeatherEntry);
					}

					// The whole batch is saved in one call after all elements have parsed.
					weatherRepository.saveWithSunTimes(WeatherEntries);

					// The 5-day request is issued before the analytics event, so a failure in
					// logging cannot stop the chain.
					requestWeather(MiBandageApp.instance, AccuWeatherEndpoint.FORECAST_5_DAY, prefs.getWeatherCityName(), prefs.getWeatherCityId(), Double.MAX_VALUE, Double.MAX_VALUE, prefs.getWeatherUnit());
					// inject premium status to content
					Bundle bundle1 = new Bundle();
					bundle1.putString("item_id", "date: " + String.format("%tF", new Date())
							+ ", premium: " + premium);
					bundle1.putString("content_type", "weather.forecast.aw");
					MiBandageApp.logEvent("select_content", bundle1);
				}
				break;

				case FORECAST_5_DAY:
				{
					// Reached with the "DailyForecasts" array that onComplete pulled out of the
					// 5-day object; each day becomes one DAILY entry.
					entryType = WeatherEntry.EntryType.DAILY;

					ArrayList<WeatherEntry> WeatherEntries = new ArrayList<>(weatherList.length());

					for (int i = 0; i < weatherList.length(); i++)
					{
						JSONObject JSONObject = weatherList.getJSONObject(i);

						WeatherEntry WeatherEntry = new WeatherEntry();
						WeatherEntry.setType(entryType);
						WeatherEntry.setCityId(prefs.getWeatherCityId());
						WeatherEntry.setCityName(prefs.getWeatherCityName());

						setLocation(WeatherEntry, prefs);

						parseTemperature(JSONObject, WeatherEntry, unit);
						parseTime(JSONObject, WeatherEntry);
						parseCondition(JSONObject, WeatherEntry);
						parseCloudCover(JSONObject, WeatherEntry);
						parseWind(JSONObject, WeatherEntry, unit);
						parsePrecipitation(JSONObject, WeatherEntry, unit);
						parseSunTimes(JSONObject, WeatherEntry);
						parseUvIndex(JSONObject, WeatherEntry);

						WeatherEntries.add(WeatherEntry);
					}

					weatherRepository.saveWithSunTimes(WeatherEntries);

					// The end of a successful chain: the message intent is optional, while the
					// WEATHER service intent and the refresh broadcast always follow.
					if (this.showMessage)
					{
						Intent msgSenderIntent = new Intent(MiBandageApp.instance.getApplicationContext(), MiBandIntentService.class);
						msgSenderIntent.setAction("hu.selronia.mibandage.action.WEATHER_MESSAGE");
						MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, msgSenderIntent, false);
					}

					Intent setterIntent = new Intent(MiBandageApp.instance.getApplicationContext(), MiBandIntentService.class);
					setterIntent.setAction("hu.selronia.mibandage.action.WEATHER");
					MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, setterIntent, false);

					// broadcast forecast refresh
					Intent resultIntent = new Intent("hu.selronia.mibandage.action.WEATHER_RESULT_REFRESH ");
					LocalBroadcastManager.getInstance(MiBandageApp.instance.getApplicationContext()).sendBroadcast(resultIntent);
				}
			}
		}
		catch (Exception e)
		{
			// Mirrors the end of a successful chain so that listeners are told the refresh is over
			// even when parsing failed.
			if (this.showMessage)
			{
				Intent msgSenderIntent = new Intent(MiBandageApp.instance.getApplicationContext(), MiBandIntentService.class);
				msgSenderIntent.setAction("hu.selronia.mibandage.action.WEATHER_MESSAGE");
				MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, msgSenderIntent, false);
			}

			// broadcast forecast refresh
			Intent resultIntent = new Intent("hu.selronia.mibandage.action.WEATHER_RESULT_REFRESH ");
			LocalBroadcastManager.getInstance(MiBandageApp.instance.getApplicationContext()).sendBroadcast(resultIntent);
			MiBandageApp.logError("AccuWeather.onResponse() lat: " + prefs.getWeatherLatitude()
					+ ", long: " + prefs.getWeatherLongitude(), e);
		}
		finally
		{
			// The repository is still null only if an exception occurred before it was
			// constructed, e.g. in the preference reads.
			if (weatherRepository != null)
			{
				weatherRepository.close();
			}
		}
	}

	/**
	 * Reads the condition text and icon number from fields that differ per endpoint; 5-day data
	 * uses the daytime "Day" object. The same text is stored as both main condition and
	 * description. For LOCATION the text is empty and the id is 0.
	 */
	public final void parseCondition(JSONObject weatherJSON, WeatherEntry entry) throws JSONException
	{
		String condition;
		int conditionId;
		switch (accuweatherEndpoint)
		{
			case CURRENT:
				condition = weatherJSON.getString("WeatherText");
				conditionId = weatherJSON.getInt("WeatherIcon");
				break;
			case FORECAST_12_HOUR:
				condition = weatherJSON.getString("IconPhrase");
				conditionId = weatherJSON.getInt("WeatherIcon");
				break;
			case FORECAST_5_DAY:
				JSONObject day = weatherJSON.getJSONObject("Day");
				condition = day.getString("ShortPhrase");
				conditionId = day.getInt("Icon");
				break;
			default:
				condition = "";
				conditionId = 0;
				break;
		}

		entry.setConditionMain(condition);
		entry.setConditionDescription(condition);
		entry.setConditionId(conditionId);

		// map the AccuWeather icon number to the band's weather id
		switch (entry.getConditionId())
		{
			case 4:
			case 5:
			case 35:
				entry.setWeatherId((byte) 1);
				break;

			case 6:
			case 7:
			case 8:
			case 36:
			case 37:
			case 38:
			case 9:
				entry.setWeatherId((byte) 2);
				break;

			case 39:
			case 14:
				entry.setWeatherId((byte) 3);
				break;

			case 11:
			case 10:
				entry.setWeatherId((byte) 18);
				break;

			case 15:
			case 16:
			case 17:
			case 41:
			case 42:
				entry.setWeatherId((byte) 4);
				break;

			case 12:
				entry.setWeatherId((byte) 7);
				break;
			case 18:
				entry.setWeatherId((byte) 9);
				break;
			case 25:
			case 26:
			case 24:
			case 27:
			case 28:
				entry.setWeatherId((byte) 5);
				break;
			case 29:
				entry.setWeatherId((byte) 6);
				break;
			case 13:
			case 40:
				entry.setWeatherId((byte) 8);
				break;
			case 20:
			case 43:
			case 44:
			case 23:
				entry.setWeatherId((byte) 15);
				break;
			case 22:
				entry.setWeatherId((byte) 16);
				break;
			case 21:
				entry.setWeatherId((byte) 13);
				break;
			case 19:
				entry.setWeatherId((byte) 14);
				break;
			case 32:
				entry.setWeatherId((byte) 20);
				break;
			// Icon numbers not listed, e.g. 1, 2, 3, 30, 31, 33 and 34, map to weather id 0.
			default:
				entry.setWeatherId((byte) 0);
				break;
		}
	}

	/**
	 * Current conditions hold speed per unit system, picked by unit ordinal (0 reads "Imperial", 1
	 * reads "Metric"; any other ordinal leaves speed unset). Forecast speed is a single "Value" in
	 * whatever unit the response uses. A missing "Direction" leaves the wind degree unchanged,
	 * while a missing "Wind" object throws.
	 */
	public final void parseWind(JSONObject weatherJSON, WeatherEntry entry, TemperatureUnit unit) throws JSONException
	{
		JSONObject windJSONObject;

		switch (accuweatherEndpoint)
		{
			case CURRENT:
				windJSONObject = weatherJSON.optJSONObject("Wind");
				JSONObject directionJSONObject = windJSONObject.optJSONObject("Direction");
				if (directionJSONObject != null)
				{
					entry.setWindDeg((float) directionJSONObject.getDouble("Degrees"));
				}

				JSONObject speedJsonObject = windJSONObject.optJSONObject("Speed");
				// Unlike the forecast branches, Speed is not null-checked here, so a missing
				// "Speed" object throws.
				switch (unit.ordinal())
				{
					case 0:
						entry.setWindSpeed(Double.valueOf(speedJsonObject.getJSONObject("Imperial").getDouble("Value")).floatValue());
						break;
					case 1:
						entry.setWindSpeed(Double.valueOf(speedJsonObject.getJSONObject("Metric").getDouble("Value")).floatValue());
						break;
				}
				break;

			case FORECAST_12_HOUR:
				windJSONObject = weatherJSON.optJSONObject("Wind");
				directionJSONObject = windJSONObject.optJSONObject("Direction");
				if (directionJSONObject != null)
				{
					entry.setWindDeg((float) directionJSONObject.getDouble("Degrees"));
				}
				speedJsonObject = windJSONObject.optJSONObject("Speed");
				if (speedJsonObject != null)
				{
					entry.setWindSpeed(Double.valueOf(speedJsonObject.getDouble("Value")).floatValue());
				}
				break;
			case FORECAST_5_DAY:
				windJSONObject = weatherJSON.getJSONObject("Day").optJSONObject("Wind");
				directionJSONObject = windJSONObject.optJSONObject("Direction");
				if (directionJSONObject != null)
				{
					entry.setWindDeg((float) directionJSONObject.getDouble("Degrees"));
				}
				speedJsonObject = windJSONObject.optJSONObject("Speed");
				if (speedJsonObject != null)
				{
					entry.setWindSpeed(Double.valueOf(speedJsonObject.getDouble("Value")).floatValue());
				}
				break;
		}
	}

	/**
	 * optInt yields 0 when "UVIndex" is absent. For 5-day data the index is searched in the
	 * "AirAndPollen" list; if several items are named "UVIndex" the last one wins, and 0 is kept
	 * if none match.
	 */
	public final void parseUvIndex(JSONObject weatherJSON, WeatherEntry entry) throws JSONException
	{
		switch (accuweatherEndpoint)
		{
			case CURRENT:
				entry.setUvIndex(weatherJSON.optInt("UVIndex"));
				break;
			case FORECAST_12_HOUR:
				entry.setUvIndex(weatherJSON.optInt("UVIndex"));
				break;
			case FORECAST_5_DAY:
				JSONArray airAndPollenJSONArray = weatherJSON.getJSONArray("AirAndPollen");
				int uvIndex = 0;
				for (int i = 0; i < airAndPollenJSONArray.length(); i++)
				{
					JSONObject jsonObject = airAndPollenJSONArray.getJSONObject(i);
					String name = jsonObject.optString("Name");
					if (name != null)
					{
						if (name.equals("UVIndex"))
						{
							uvIndex = jsonObject.getInt("Value");
						}
					}
				}
				entry.setUvIndex(uvIndex);
				break;
			default:
				entry.setUvIndex(0);
				break;
		}
	}

	/**
	 * Current temperature is read per unit system by ordinal like wind speed; 12-hour data has a
	 * single value used for current, minimum and maximum. For 5-day data the current value is the
	 * midpoint, e.g. minimum 12 and maximum 20 give 16. Humidity becomes 0 when "RelativeHumidity"
	 * is absent.
	 */
	public final void parseTemperature(JSONObject weatherJSON, WeatherEntry entry, TemperatureUnit unit) throws JSONException
	{
		JSONObject JSONObject;
		JSONObject JSONObjectMax;
		JSONObject JSONObjectMin;

		switch (accuweatherEndpoint)
		{
			case CURRENT:
				JSONObject = weatherJSON.getJSONObject("Temperature");
				switch (unit.ordinal())
				{
					case 0:
						JSONObject imperialGroot = JSONObject.getJSONObject("Imperial");
						float temperature = Double.valueOf(imperialGroot.getDouble("Value")).floatValue();
						entry.setTemperatureCurrent(temperature);
						entry.setTemperatureMin(temperature);
						entry.setTemperatureMax(temperature);
						break;
					case 1:
						JSONObject groot = JSONObject.getJSONObject("Metric");
						temperature = Double.valueOf(groot.getDouble("Value")).floatValue();
						entry.setTemperatureCurrent(temperature);
						entry.setTemperatureMin(temperature);
						entry.setTemperatureMax(temperature);
						break;
				}

				break;

			case FORECAST_12_HOUR:
				JSONObject = weatherJSON.getJSONObject("Temperature");
				float temperature = Double.valueOf(JSONObject.getDouble("Value")).floatValue();
				entry.setTemperatureCurrent(temperature);
				entry.setTemperatureMin(temperature);
				entry.setTemperatureMax(temperature);
				break;

			case FORECAST_5_DAY:
				JSONObject = weatherJSON.getJSONObject("Temperature");
				JSONObjectMin = JSONObject.getJSONObject("Minimum");
				float valueMin = Double.valueOf(JSONObjectMin.getDouble("Value")).floatValue();

				JSONObjectMax = JSONObject.getJSONObject("Maximum");
				float valueMax = Double.valueOf(JSONObjectMax.getDouble("Value")).floatValue();

				entry.setTemperatureCurrent((valueMin + valueMax) / (float) 2.0);
				entry.setTemperatureMin(valueMin);
				entry.setTemperatureMax(valueMax);
				break;
		}

		entry.setHumidity(weatherJSON.optInt("RelativeHumidity"));
	}

	/**
	 * Only 5-day data carries sun times; they are converted from seconds to milliseconds, and a
	 * missing field gives 0. Every other endpoint writes 0 for both times.
	 */
	public final void parseSunTimes(JSONObject weatherJSON, WeatherEntry entry) throws JSONException
	{
		long timestampSunrise = 0L;
		long timestampSunset = 0L;

		switch (accuweatherEndpoint)
		{
			case FORECAST_5_DAY:
				JSONObject sunJSONObject = weatherJSON.getJSONObject("Sun");
				timestampSunrise = sunJSONObject.optLong("EpochRise") * 1000;
				timestampSunset = sunJSONObject.optLong("EpochSet") * 1000;
				break;
		}

		entry.setSunRise(timestampSunrise);
		entry.setSunSet(timestampSunset);
	}

	/**
	 * Response epochs are seconds and are multiplied by 1000, e.g. 1700000000 becomes
	 * 1700000000000 ms. The calendar uses the default time zone and locale, so the stored fields
	 * are local time and the week number follows local rules; the month gets +1 because Calendar
	 * months start at 0.
	 */
	public final void parseTime(JSONObject weatherJSON, WeatherEntry entry) throws JSONException
	{
		long timestamp = 0L;

		switch (accuweatherEndpoint)
		{
			case CURRENT:
				timestamp = weatherJSON.getLong("EpochTime") * 1000;
				break;
			case FORECAST_12_HOUR:
				timestamp = weatherJSON.getLong("EpochDateTime") * 1000;
				break;
			case FORECAST_5_DAY:
				timestamp = weatherJSON.getLong("EpochDate") * 1000;
				break;
			default:
				timestamp = System.currentTimeMillis();
				break;
		}

		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeInMillis(timestamp);

		entry.setTime(timestamp);
		entry.setYear(calendar.get(Calendar.YEAR));
		entry.setWeek(calendar.get(Calendar.WEEK_OF_YEAR));
		entry.setMonth(calendar.get(Calendar.MONTH) + 1);
		entry.setDay(calendar.get(Calendar.DAY_OF_MONTH));
		entry.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		entry.setMinute(calendar.get(Calendar.MINUTE));
	}

	/**
	 * For current data, amounts are read only when "HasPrecipitation" is true and a type is given,
	 * taken from the one-hour total in the chosen unit system; "Ice", "Snow" and "Mixed" fill the
	 * snow fields, "Rain" fills the rain fields, and other types are ignored. For forecasts, each
	 * of rain, snow and ice is stored only when its value is nonzero, with its unit and
	 * probability.
	 */
	public final void parsePrecipitation(JSONObject weatherJSON, WeatherEntry entry, TemperatureUnit unit) throws JSONException
	{
		JSONObject rainJSONObject;
		JSONObject value;
		switch (accuweatherEndpoint)
		{
			case CURRENT:
				if (weatherJSON.optBoolean("HasPrecipitation"))
				{
					String precipitationType = weatherJSON.getString("PrecipitationType");
					if (precipitationType != null && !precipitationType.isEmpty())
					{
						JSONObject precip1hrJSONObject = weatherJSON.optJSONObject("Precip1hr");
						switch (unit.ordinal())
						{
							case 0:
								value = precip1hrJSONObject.getJSONObject("Imperial");
								break;
							case 1:
								value = precip1hrJSONObject.getJSONObject("Metric");
								break;
							default:
								value = null;
								break;
						}

						if (value != null)
						{
							float floatValue = Double.valueOf(value.getDouble("Value")).floatValue();
							String unitValue = value.getString("Unit");
							switch (precipitationType)
							{
								case "Ice":
								case "Snow":
								case "Mixed":
									entry.setSnowValue(floatValue);
									entry.setSnowUnit(unitValue);
									break;
								case "Rain":
									entry.setRainValue(floatValue);
									entry.setRainUnit(unitValue);
									break;
							}
						}
					}
				}
				break;
			case FORECAST_12_HOUR:
				rainJSONObject = weatherJSON.optJSONObject("Rain");
				if (rainJSONObject != null)
				{
					float rainValue = Double.valueOf(rainJSONObject.getDouble("Value")).floatValue();
					if (Double.compare(rainValue, 0.0) != 0)
					{
						entry.setRainValue(rainValue);
						entry.setRainUnit(rainJSONObject.getString("Unit"));
						entry.setRainProbability(weatherJSON.getInt("RainProbability"));
					}
				}

				JSONObject snowJSONObject = weatherJSON.optJSONObject("Snow");
				if (snowJSONObject != null)
				{
					float snowValue = Double.valueOf(snowJSONObject.getDouble("Value")).floatValue();
					if (Double.compare(snowValue, 0.0) != 0)
					{
						entry.setSnowValue(snowValue);
						entry.setSnowUnit(snowJSONObject.getString("Unit"));
						entry.setSnowProbability(weatherJSON.getInt("SnowProbability"));
					}
				}

				// Ice is written into the snow fields after snow, so a nonzero ice amount replaces
				// it, e.g. snow 2.0 and ice 0.5 leave 0.5 with the ice probability.
				JSONObject iceJSONObject = weatherJSON.optJSONObject("Ice");
				if (iceJSONObject != null)
				{
					float iceValue = Double.valueOf(iceJSONObject.getDouble("Value")).floatValue();
					if (Double.compare(iceValue, 0.0) != 0)
					{
						entry.setSnowValue(iceValue);
						entry.setSnowUnit(iceJSONObject.getString("Unit"));
						entry.setSnowProbability(weatherJSON.getInt("IceProbability"));
					}
				}
				break;
			case FORECAST_5_DAY:
				JSONObject dayJSONObject = weatherJSON.getJSONObject("Day");
				rainJSONObject = dayJSONObject.optJSONObject("Rain");
				if (rainJSONObject != null)
				{
					float rainValue = Double.valueOf(rainJSONObject.getDouble("Value")).floatValue();
					if (Double.compare(rainValue, 0.0) != 0)
					{
						entry.setRainValue(rainValue);
						entry.setRainUnit(rainJSONObject.getString("Unit"));
						entry.setRainProbability(dayJSONObject.getInt("RainProbability"));
					}
				}

				snowJSONObject = dayJSONObject.optJSONObject("Snow");
				if (snowJSONObject != null)
				{
					float snowValue = Double.valueOf(snowJSONObject.getDouble("Value")).floatValue();
					if (Double.compare(snowValue, 0.0) != 0)
					{
						entry.setSnowValue(snowValue);
						entry.setSnowUnit(snowJSONObject.getString("Unit"));
						entry.setSnowProbability(dayJSONObject.getInt("SnowProbability"));
					}
				}

				// Same order as the 12-hour branch, but reading the daytime "Day" object, whose
				// probabilities are also taken from "Day".
				iceJSONObject = dayJSONObject.optJSONObject("Ice");
				if (iceJSONObject != null)
				{
					float iceValue = Double.valueOf(iceJSONObject.getDouble("Value")).floatValue();
					if (Double.compare(iceValue, 0.0) != 0)
					{
						entry.setSnowValue(iceValue);
						entry.setSnowUnit(iceJSONObject.getString("Unit"));
						entry.setSnowProbability(dayJSONObject.getInt("IceProbability"));
					}
				}
				break;
		}
	}

	/**
	 * optInt gives 0 when "CloudCover" is absent; 5-day data reads it from the daytime object, and
	 * LOCATION leaves 0.
	 */
	public final void parseCloudCover(JSONObject weatherJSON, WeatherEntry entry) throws JSONException
	{
		Integer value = 0;
		switch (accuweatherEndpoint)
		{
			case CURRENT:
				value = weatherJSON.optInt("CloudCover");
				break;
			case FORECAST_12_HOUR:
				value = weatherJSON.optInt("CloudCover");
				break;
			case FORECAST_5_DAY:
				value = weatherJSON.getJSONObject("Day").optInt("CloudCover");
				break;
		}

		entry.setCloudsAll(value);
	}

	/**
	 * The result is null when the task failed or returned nothing. LOCATION expects a map, CURRENT
	 * and 12-hour expect a list, and 5-day expects a map holding "DailyForecasts". A shape that
	 * does not match leaves success false, which starts the message intent if requested and
	 * broadcasts the refresh. On success no broadcast happens here, since the handlers either
	 * continue the chain or broadcast themselves.
	 */
	@Override
	public void onComplete(Task<HttpsCallableResult> task)
	{
		JSONObject jsonObject = null;
		JSONArray jsonArray = null;

		Object result = task.isSuccessful() && task.getResult() != null
				? task.getResult().getData()
				: null;

		if (result != null)
		{
			try
			{
				boolean success = false;

				switch (accuweatherEndpoint)
				{
					case LOCATION:
						if(result instanceof Map)
						{
							jsonObject = new JSONObject((Map) result);
							this.handleLocationResponse(jsonObject);
							success = true;
						}

						break;

					case CURRENT:
					case FORECAST_12_HOUR:
						if(result instanceof List)
						{
							jsonArray = new JSONArray((List)result);
							this.handleWeatherResponse(jsonArray);
							success = true;
						}
						break;

					case FORECAST_5_DAY:
						if(result instanceof Map)
						{
							jsonObject = new JSONObject((Map) result);
							jsonArray = jsonObject.getJSONArray("DailyForecasts");
							this.handleWeatherResponse(jsonArray);
							success = true;
						}
						break;
				}

				// The handlers catch their own parse errors, so success only reports that the
				// result had the expected shape.
				if (!success)
				{
					if (this.showMessage)
					{
						Intent msgSenderIntent = new Intent(MiBandageApp.instance.getApplicationContext(), MiBandIntentService.class);
						msgSenderIntent.setAction("hu.selronia.mibandage.action.WEATHER_MESSAGE");
						MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, msgSenderIntent, false);
					}

					// broadcast forecast refresh
					Intent resultIntent = new Intent("hu.selronia.mibandage.action.WEATHER_RESULT_REFRESH ");
					LocalBroadcastManager.getInstance(MiBandageApp.instance.getApplicationContext()).sendBroadcast(resultIntent);
				}

				return;
			}
			catch (JSONException e)
			{
				if (this.showMessage)
				{
					Intent msgSenderIntent = new Intent(MiBandageApp.instance.getApplicationContext(), MiBandIntentService.class);
					msgSenderIntent.setAction("hu.selronia.mibandage.action.WEATHER_MESSAGE");
					MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, msgSenderIntent, false);
				}

				// broadcast forecast refresh
				Intent resultIntent = new Intent("hu.selronia.mibandage.action.WEATHER_RESULT_REFRESH ");
				LocalBroadcastManager.getInstance(MiBandageApp.instance.getApplicationContext()).sendBroadcast(resultIntent);

				MiBandageApp.logError("AccuWeather.onComplete()", e);
				return;
			}
		}

		// Failed or empty task: listeners are notified first, then the task's exception is logged
		// if one exists.
		if (this.showMessage)
		{
			Intent msgSenderIntent = new Intent(MiBandageApp.instance.getApplicationContext(), MiBandIntentService.class);
			msgSenderIntent.setAction("hu.selronia.mibandage.action.WEATHER_MESSAGE");
			MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, msgSenderIntent, false);
		}
		// broadcast forecast refresh
		Intent resultIntent = new Intent("hu.selronia.mibandage.action.WEATHER_RESULT_REFRESH ");
		LocalBroadcastManager.getInstance(MiBandageApp.instance.getApplicationContext()).sendBroadcast(resultIntent);

		Exception exception = task.getException();
		if (exception != null)
		{
			MiBandageApp.logError("AccuWeather.onComplete()", exception);
		}
	}

	/**
	 * Read only at the points where a chain ends, to decide whether the WEATHER_MESSAGE service
	 * intent is started.
	 */
	public boolean showMessage;
}
