package unnamed;

/**
 * Keys of settings that depend on the band model. BandConnectTask removes them all when a band
 * of another model is connected, then stores that model's defaults.
 */
public final class PreferenceKeys {

    public static final String[] deviceSpecificKeys = {
            "pref_mi_band_nfc",
            "pref_mi_band_menu",
            "pref_mi_band_shortcut",
            "pref_language_mi_band",
            "pref_text_conversion",
            "pref_text_conversion_excluded",
            "pref_text_emoticon",
            "pref_call_missed_alert",
            "pref_call_missed_text_prefix",
            "pref_touch_detetction_method",
            "pref_touch_recognition_start_trigger",
            "pref_touch_recognition_start_trigger_pattern",
            "pref_touch_recognition_time",
            "pref_touch_call_mute_press",
            "pref_touch_call_end_press",
    };

    private PreferenceKeys() {
    }
}
