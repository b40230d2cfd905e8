package hu.selronia.mibandage;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import unnamed.AlarmScheduler;
import unnamed.AppSettings;
import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.DeviceModel;
import unnamed.WeatherDatabase;
import unnamed.WeatherEntry;
import unnamed.Units;

/**
 * Intent service for band commands. The static helpers below only build an intent with an action
 * and hand it to start(); the weather helpers build and send the band's weather packets.
 */
public class MiBandIntentService extends IntentService {

    private static final Pattern splitPattern;
    private static Pattern ignorePattern;
    private static ArrayMap<Pattern, String> decompositionPatterns;

    /**
     * Sends nothing when there is no current weather entry. Otherwise it writes, in this order:
     * header 0x04, forecast list 0x01, current weather 0x02, and for some models a 0x08 name
     * packet. The database is closed before any write.
     */
    private static void syncWeatherData(Context context, SharedPreferences sharedPreferences, AppSettings appSettings, BandConnection connection, DeviceModel deviceModel) {
        WeatherDatabase weatherDatabase = new WeatherDatabase(MiBandageApp.getAppContext());
        WeatherEntry current = weatherDatabase.getCurrentWeather();
        List<WeatherEntry> list = weatherDatabase.getForecastList();
        weatherDatabase.close();

        if (current != null) {
            String oldLocation = current.getLocationName();

            final Calendar now = GregorianCalendar.getInstance();
            // The zone byte is taken before the Mi Band 3 adjustment and the one-minute shift, so
            // it always reflects the unshifted time.
            byte timeByte = BandConnection.getTimeZoneByte(now);

            // Mi Band 3 only: in a zone that observes daylight saving but is outside it now, the
            // sent timestamp is moved back by the zone's DST offset.
            if (deviceModel == DeviceModel.MI_BAND_3 && now.getTimeZone().useDaylightTime() && !now.getTimeZone().inDaylightTime(now.getTime()))
                now.add(Calendar.MILLISECOND, -now.getTimeZone().getDSTSavings());

            current.setTime(now.getTimeInMillis());
            // From here on, now is one minute before the header time; the forecast list timestamp
            // and the 12 hour shift below both start from it.
            now.add(Calendar.MINUTE, -1);

            final Units.UnitSystem unitSystem = appSettings.getUnitSystem();
            final boolean writeConditionsToLocation = appSettings.isWeatherLocationEnabled();
            final boolean useCurrentTimeAndMinMax = appSettings.isWeatherCurrentTimeEnabled();
            ArrayMap<String, Boolean> textConversion = appSettings.getTextSettings();
            boolean enableConversion = textConversion.get("pref_text_conversion");
            boolean enableEmoticons = textConversion.get("pref_text_emoticon");
            boolean enablePowerUserMode = textConversion.get("pref_text_uppercase");

            byte[] bytes;
            // text limits for the forecast entries
            int charLimit = 30;
            int byteLimit = 30;
            // Amazfit models get 29 for forecast text; every other model keeps 30.
            switch (deviceModel) {
                case AMAZFIT_COR:
                case AMAZFIT_BAND_2:
                case AMAZFIT_BIP_LITE:
                case AMAZFIT_BIP_WATCH:
                case AMAZFIT_GTR:
                case AMAZFIT_VERGE_L:
                    byteLimit = 29;
                    charLimit = 29;
                    break;
            }

            // 9 bytes, little endian: command 0x04, 4-byte Unix seconds, zone byte, then 0xff 0xff
            // 0x00.
            ByteBuffer headerCommand = ByteBuffer.allocate(9);
            headerCommand.order(ByteOrder.LITTLE_ENDIAN);
            headerCommand.put((byte) 0x04);
            headerCommand.putInt((int)(current.getTime() / 1000L));
            headerCommand.put(timeByte);
            headerCommand.put((byte) 0xff);
            headerCommand.put((byte) 0xff);
            headerCommand.put((byte) 0x00);
            sendWithRetry(sharedPreferences, connection, BandCharacteristic.CHUNKED_TRANSFER, deviceModel, headerCommand.array());

            String currentDisplaySetting = appSettings.getForecastDisplay();

            // The count goes out as a single byte and also sizes the list buffer.
            byte dailyForecastCount = (byte)list.size();
            List<byte[]> locationArrays = new ArrayList<>(dailyForecastCount);
            int locationArraysByteCount = 0;
            // All forecast texts are encoded first so their total byte length is known before the
            // list buffer is allocated.
            for (WeatherEntry entry : list) {
                String location;
                switch (currentDisplaySetting) {
                    case "AVERAGE":
                        location = entry.getAverageText();
                        break;
                    case "AM_PM":
                        location = replaceSymbols(entry.getAmPmText());
                        break;
                    default:
                        location = "Unknown current display setting";
                        break;
                }
                location = transformText(appSettings, deviceModel, enableConversion, enableEmoticons, enablePowerUserMode, location);
                bytes = encodeUtf8Limited(appSettings, deviceModel, location, Math.min(location.length(), charLimit), byteLimit);
                locationArraysByteCount += bytes.length;
                locationArrays.add(bytes);
            }

            // Layout: 1 command + 4 seconds + 1 zone + 1 count, then per entry 5 fixed bytes (two
            // codes, max, min, 0x00 terminator) plus its text. For example, 3 entries with 10, 12
            // and 8 text bytes give 7 + 15 + 30 = 52.
            ByteBuffer listDataCommand = ByteBuffer.allocate(1 + 4 + 1 + 1 + 5 * dailyForecastCount + locationArraysByteCount);
            listDataCommand.order(ByteOrder.LITTLE_ENDIAN);
            listDataCommand.put((byte) 0x01);
            listDataCommand.putInt((int)(now.getTimeInMillis() / 1000L));
            listDataCommand.put(timeByte);
            listDataCommand.put(dailyForecastCount);

            // Index i matches locationArrays because both walk the list in the same order.
            for (int i = 0; i < list.size(); i++) {
                WeatherEntry entry = list.get(i);
                byte weatherCode;
                byte secondWeatherCode;
                switch (currentDisplaySetting) {
                    case "AVERAGE":
                        weatherCode = entry.getAverageWeatherCode();
                        secondWeatherCode = entry.getAverageWeatherCode();
                        break;
                    case "AM_PM":
                        weatherCode = entry.getWeatherCode();
                        secondWeatherCode = entry.getNightWeatherCode();
                        break;
                    default:
                        weatherCode = 0;
                        secondWeatherCode = 0;
                        break;
                }
                listDataCommand.put(weatherCode);
                listDataCommand.put(secondWeatherCode);
                // Rounded, then narrowed to one byte; for example 21.5 becomes 22.
                listDataCommand.put((byte) Math.round(entry.getMaxTemperature()));
                listDataCommand.put((byte) Math.round(entry.getMinTemperature()));
                listDataCommand.put(locationArrays.get(i));
                listDataCommand.put((byte) 0x00);
            }
            sendWithRetry(sharedPreferences, connection, BandCharacteristic.CHUNKED_TRANSFER, deviceModel, listDataCommand.array());

            // shift the reference time back by 12 hours unless the current time is used
            if (!useCurrentTimeAndMinMax || !appSettings.isWeatherCurrentTimeAvailable()) {
                // Since now is already one minute back, the current entry ends up 12 h 1 min
                // before the header time.
                now.add(Calendar.HOUR_OF_DAY, -12);
                current.setTime(now.getTimeInMillis());
            }
            byte temperature = (byte) Math.round(current.getTemperature());

            String location;
            byte weatherCode;
            String currentDisplay = appSettings.getCurrentDisplay();
            switch (currentDisplay) {
                case "CURRENT":
                    location = current.getCurrentText();
                    weatherCode = current.getWeatherCode();
                    break;
                case "CURRENT_PRECIP_CC":
                    location = current.getCurrentText();
                    String conditions = buildConditionSuffix(context, true, true, current, unitSystem);
                    if (!conditions.isEmpty()) {
                        location += conditions;
                    }
                    weatherCode = current.getWeatherCode();
                    break;
                case "AVERAGE":
                    // AVERAGE and AM_PM take the first forecast entry, so the list must hold at
                    // least one entry.
                    location = list.get(0).getAverageText();
                    weatherCode = list.get(0).getAverageWeatherCode();
                    break;
                case "AM_PM":
                    location = replaceSymbols(list.get(0).getAmPmText());
                    weatherCode = list.get(0).getAverageWeatherCode();
                    break;
                default:
                    location = "Unknown current display setting";
                    weatherCode = 0;
                    break;
            }

            // Limits for the current-weather text: Mi Band 3 30, Cor and Band 2 23, Bip, GTR and
            // Verge L 29, Mi Band 4 48. Other models keep the forecast limit set above.
            switch (deviceModel) {
                case MI_BAND_3:
                    byteLimit = charLimit = 30;
                    break;
                case AMAZFIT_COR:
                case AMAZFIT_BAND_2:
                    byteLimit = charLimit = 23;
                    break;
                case AMAZFIT_BIP_WATCH:
                case AMAZFIT_BIP_LITE:
                case AMAZFIT_GTR:
                case AMAZFIT_VERGE_L:
                    byteLimit = charLimit = 29;
                    break;
                case MI_BAND_4:
                    byteLimit = charLimit = 48;
                    break;
            }

            // GTR and Verge L never get the location joined in; they receive it as a separate 0x08
            // packet below.
            if (writeConditionsToLocation && deviceModel != DeviceModel.AMAZFIT_GTR && deviceModel != DeviceModel.AMAZFIT_VERGE_L) {
                location = joinWeatherText(deviceModel, useCurrentTimeAndMinMax, charLimit, oldLocation, location, currentDisplay);
            }

            location = transformText(appSettings, deviceModel, enableConversion, enableEmoticons, enablePowerUserMode, location);
            bytes = encodeUtf8Limited(appSettings, deviceModel, location, Math.min(location.length(), charLimit), byteLimit);

            // 1 command + 4 seconds + 1 zone + 1 code + 1 temperature + text + 0x00. A 20-byte
            // text gives a 29-byte packet.
            ByteBuffer pendingWeatherCommand = ByteBuffer.allocate(1 + 4 + 1 + 1 + 1 + (bytes.length) + 1);
            pendingWeatherCommand.order(ByteOrder.LITTLE_ENDIAN);
            pendingWeatherCommand.put((byte) 0x02);
            pendingWeatherCommand.putInt((int)(current.getTime()/1000L));
            pendingWeatherCommand.put(timeByte);
            pendingWeatherCommand.put(weatherCode);
            pendingWeatherCommand.put(temperature);
            pendingWeatherCommand.put(bytes);
            pendingWeatherCommand.put((byte) 0x00);
            sendWithRetry(sharedPreferences, connection, BandCharacteristic.CHUNKED_TRANSFER, deviceModel, pendingWeatherCommand.array());

            // Cor, Band 2 and Mi Band 4 repeat the current-weather text as the name. GTR and Verge
            // L get the stored location name. Other models get no 0x08 packet.
            switch (deviceModel) {
                case AMAZFIT_COR:
                case AMAZFIT_BAND_2:
                case MI_BAND_4:
                    ByteBuffer cityNameCommand = ByteBuffer.allocate(1 + bytes.length + 1);
                    cityNameCommand.order(ByteOrder.LITTLE_ENDIAN);
                    cityNameCommand.put((byte) 0x08);
                    cityNameCommand.put(bytes);
                    cityNameCommand.put((byte) 0x00);
                    sendWithRetry(sharedPreferences, connection, BandCharacteristic.CHUNKED_TRANSFER, deviceModel, cityNameCommand.array());
                    break;
                case AMAZFIT_GTR:
                case AMAZFIT_VERGE_L:
                    location = transformText(appSettings, deviceModel, enableConversion, enableEmoticons, enablePowerUserMode, oldLocation);
                    bytes = encodeUtf8Limited(appSettings, deviceModel, location, Math.min(location.length(), charLimit), byteLimit);

                    cityNameCommand = ByteBuffer.allocate(1 + bytes.length + 1);
                    cityNameCommand.order(ByteOrder.LITTLE_ENDIAN);
                    cityNameCommand.put((byte) 0x08);
                    cityNameCommand.put(bytes);
                    cityNameCommand.put((byte) 0x00);
                    sendWithRetry(sharedPreferences, connection, BandCharacteristic.CHUNKED_TRANSFER, deviceModel, cityNameCommand.array());
                    break;
            }
        }
    }

    /**
     * Joins the stored location and the weather text. Only when their combined length exceeds
     * charLimit is the location cut to 10 characters, or 6 with the precipitation and cloud
     * suffix. The separator is not counted, and the result can still exceed the limit; the final
     * encoding caps it. With limit 30, a 25-character text and a 13-character location become a
     * 10-character location, a comma and the text. Models not listed return the text unchanged.
     */
    private static String joinWeatherText(DeviceModel model, boolean useCurrentTimeAndMinMax, int charLimit, String oldLocation, String newText, String currentDisplay) {
        int currentDisplayMaxLocationLength = 10;
        if (currentDisplay.equals("CURRENT_PRECIP_CC")) {
            currentDisplayMaxLocationLength = 6;
        }
        switch (model) {
            case MI_BAND_3:
                if (newText.length() + oldLocation.length() > charLimit && oldLocation.length() > currentDisplayMaxLocationLength) {
                    oldLocation = oldLocation.substring(0, currentDisplayMaxLocationLength);
                }
                newText = oldLocation + "," + newText;
                break;
            case AMAZFIT_COR:
            case AMAZFIT_BAND_2:
                if (newText.length() + oldLocation.length() > charLimit && oldLocation.length() > currentDisplayMaxLocationLength) {
                    oldLocation = oldLocation.substring(0, currentDisplayMaxLocationLength);
                }
                newText = oldLocation + "," + newText;
                break;
            case AMAZFIT_BIP_WATCH:
            case AMAZFIT_BIP_LITE:
                if (newText.length() + oldLocation.length() > charLimit && oldLocation.length() > currentDisplayMaxLocationLength) {
                    oldLocation = oldLocation.substring(0, currentDisplayMaxLocationLength);
                }
                if (useCurrentTimeAndMinMax) {
                    // Bip with current time enabled puts the weather text first, followed by the
                    // model's own separator.
                    newText = newText + model.separator + oldLocation;
                } else {
                    newText = oldLocation + "," + newText;
                }
                break;
            case MI_BAND_4:
                if (newText.length() + oldLocation.length() > charLimit && oldLocation.length() > currentDisplayMaxLocationLength) {
                    oldLocation = oldLocation.substring(0, currentDisplayMaxLocationLength);
                }
                newText = oldLocation + ", " + newText;
                break;
        }
        return newText;
    }

    /**
     * At most two attempts, and the caller is not told the outcome. After a false result it waits
     * about 300 ms (6 x 50 ms), including after the last attempt. A disabled adapter stops at
     * once. Any other MiBandException goes straight to the next attempt without waiting.
     */
    private static void sendWithRetry(SharedPreferences sharedPreferences, BandConnection connection, BandCharacteristic characteristic, DeviceModel model, byte[] data) {
        boolean success = false;
        for (int i = 0; i < 2; i++) {
            try {
                // Only the WEATHER characteristic is written directly; every other characteristic
                // is sent chunked on the weather service.
                success = characteristic == BandCharacteristic.WEATHER ? connection.write(characteristic, data) : connection.writeChunked(BandConnection.BandServiceType.WEATHER, data, model);
                if (success) {
                    break;
                } else if (i < 2) {
                    // wait 6 x 50 ms, an interrupt only ends the waiting
                    for (int j = 0; j < 6; j++) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e2) {
                            break;
                        }
                    }
                }
            } catch (MiBandException e) {
                if (e.getReason() == MiBandException.Reason.BLUETOOTH_DISABLED) {
                    break;
                }
            } catch (Exception e) {
                // Only a failure on the second attempt is reported; the first one waits and
                // retries.
                if (i == 1) {
                    AlarmScheduler.onSendFailed(model);
                    Crashlytics.log(Log.WARN, "MiBandIntentService", ".sendWeatherData() i: " + i);
                    Crashlytics.logException(e);
                } else {
                    for (int j = 0; j < 6; j++) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e2) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an empty string, or a text that starts with ", ". Rain and snow are listed only when
     * strictly above 0.1 (0.01 with two decimals for imperial and kelvin). Cloud cover is listed
     * from 5 upward. Numbers use the default locale, so the decimal mark may be a comma. For
     * example, metric rain 1.24 and cloud cover 40 give ", <rain label>:1.2<rain unit>, <cloud
     * label>:40%".
     */
    private static String buildConditionSuffix(Context context, boolean addPrecipitation, boolean addCloudCover, WeatherEntry current, Units.UnitSystem unitSystem) {
        String conditions = "";
        if (addPrecipitation || addCloudCover) {
            String format = "%.1f";
            float minRain = 0.1f;
            switch (unitSystem) {
                case IMPERIAL:
                case KELVIN:
                    format = "%.2f";
                    minRain = 0.01f;
                    break;
            }
            if (addPrecipitation) {
                if (Float.compare(current.getRainAmount(), minRain) > 0) {
                    conditions = context.getString(2131821386) + ":";
                    conditions += String.format(Locale.getDefault(), format, current.getRainAmount()) + current.getRainUnit();
                }
                if (Float.compare(current.getSnowAmount(), minRain) > 0) {
                    if (!conditions.isEmpty())
                        conditions += ", ";
                    conditions = conditions + context.getString(2131821387) + ":";
                    conditions += String.format(Locale.getDefault(), format, current.getSnowAmount()) + current.getSnowUnit();
                }
            }
            if (addCloudCover && current.getCloudCover() >= 5) {
                if (!conditions.isEmpty())
                    conditions += ", ";
                conditions = conditions + context.getString(2131821379) + ":";
                conditions += String.format(Locale.getDefault(), "%d", current.getCloudCover()) + "%";
            }
            if (!conditions.isEmpty()) {
                conditions = ", " + conditions;
            }
        }
        return conditions;
    }

    /**
     * The result comes back through a broadcast pending intent with request code 0;
     * FLAG_UPDATE_CURRENT replaces the extras of an existing matching one.
     */
    public static void requestBatteryAndTracker(Context context) {
        Intent intent = new Intent(context, MiBandIntentService.class);
        intent.setAction("hu.acmeapps.mibandage.action.READ_BATTERY_AND_TRACKER");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("hu.acmeapps.mibandage.action.READ_BATTERY_AND_TRACKER_RESULT"), PendingIntent.FLAG_UPDATE_CURRENT);
        intent.putExtra("hu.acmeapps.mibandage.extra.PENDING_INTENT", pendingIntent);
        start(context, intent);
    }

    public static void startTouchRead(Context context) {
        Intent intent = new Intent(context, MiBandIntentService.class);
        intent.setAction("hu.acmeapps.mibandage.action.TOUCH_READ_START");
        start(context, intent);
    }

    public static void stopTouchRead(Context context) {
        Intent intent = new Intent(context, MiBandIntentService.class);
        intent.setAction("hu.acmeapps.mibandage.action.TOUCH_READ_STOP");
        start(context, intent);
    }

    public static void startPulseContinuous(Context context) {
        Intent intent = new Intent(context, MiBandIntentService.class);
        intent.setAction("hu.acmeapps.mibandage.action.PULSE_CONTINUOUS_ONE_ON");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("hu.acmeapps.mibandage.action.PULSE_RESULT"), 0);
        intent.putExtra("hu.acmeapps.mibandage.extra.PENDING_INTENT", pi);
        // Started with the application context, while stopPulseContinuous uses the given context.
        start(context.getApplicationContext(), intent);
    }

    public static void stopPulseContinuous(Context context) {
        Intent intent = new Intent(context, MiBandIntentService.class);
        intent.setAction("hu.acmeapps.mibandage.action.PULSE_CONTINUOUS_ONE_OFF");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("hu.acmeapps.mibandage.action.PULSE_RESULT"), 0);
        intent.putExtra("hu.acmeapps.mibandage.extra.PENDING_INTENT", pi);
        start(context, intent);
    }

    public static void startPulseContinuousService(Context context) {
        Intent intent = new Intent(context, PulseContinuousService.class);
        intent.setAction("hu.acmeapps.mibandage.action.PULSE_CONTINUOUS_ON");
        // From Android O on, a service started this way must call startForeground soon after
        // starting, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    public static void stopPulseContinuousService(Context context) {
        Intent intent = new Intent(context, PulseContinuousService.class);
        intent.setAction("hu.acmeapps.mibandage.action.PULSE_CONTINUOUS_OFF");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    public static void repeatPulseContinuous(Context context) {
        Intent intent = new Intent(context, MiBandIntentService.class);
        intent.setAction("hu.acmeapps.mibandage.action.PULSE_CONTINUOUS_REPEAT");
        start(context, intent);
    }

}
