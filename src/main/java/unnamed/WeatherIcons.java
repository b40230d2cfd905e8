package unnamed;

import hu.selronia.mibandage.R;

/**
 * The picture of a weather id (the band's weather codes the fetchers store): clear, cloudy, rain,
 * storm, snow, fog or wind, clear sky and partly cloudy with a night form from 19 to 5 o'clock.
 */
public final class WeatherIcons {

    private WeatherIcons() {
    }

    public static int getIcon(byte weatherId, int hour) {
        boolean night = hour < 6 || hour > 18;
        switch (weatherId) {
            case 0:
                return night ? R.drawable.ic_weather_clear_night : R.drawable.ic_weather_clear;
            case 1:
                return night ? R.drawable.ic_weather_partly_cloudy_night : R.drawable.ic_weather_partly_cloudy;
            case 2:
                return R.drawable.ic_weather_cloudy;
            case 4:
            case 5:
                return R.drawable.ic_weather_storm;
            case 6:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                return R.drawable.ic_weather_snow;
            case 18:
                return R.drawable.ic_weather_fog;
            case 20:
                return R.drawable.ic_weather_wind;
            default:
                return R.drawable.ic_weather_rain;
        }
    }
}
