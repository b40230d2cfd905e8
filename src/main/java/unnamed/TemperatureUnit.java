package unnamed;

/**
 * Unit system of the weather data, stored by name under "pref_weather_unit". The API value is
 * the "units" parameter sent with a weather request.
 */
public enum TemperatureUnit {
    IMPERIAL("imperial"),
    METRIC("metric");

    public final String apiValue;

    TemperatureUnit(String apiValue) {
        this.apiValue = apiValue;
    }

    public String getApiValue() {
        return apiValue;
    }
}
