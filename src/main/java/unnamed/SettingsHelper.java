package unnamed;

/**
 * Writes a band page's per-model defaults into the app settings.
 */
public final class SettingsHelper {

    private SettingsHelper() {
    }

    /**
     * Stores two string settings and returns the settings, so further defaults can follow.
     */
    public static MiBandPreferences putStrings(BandSettingsFragment fragment, String key1,
                                               String value1, String key2, String value2) {
        final MiBandPreferences settings = fragment.getSettings();
        settings.setString(key1, value1);
        settings.setString(key2, value2);
        return settings;
    }
}
