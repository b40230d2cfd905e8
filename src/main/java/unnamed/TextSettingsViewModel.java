package unnamed;

import android.app.Application;
import android.util.ArrayMap;

import hu.selronia.mibandage.MiBandageApp;

public class TextSettingsViewModel extends LoadingViewModel {
    public LiveValue<Boolean> conversionEnabled = new LiveValue<>();
    public LiveValue<String> languageCode = new LiveValue<>();
    public LiveValue<Boolean> emoticonEnabled = new LiveValue<>();
    public LiveValue<Boolean> emojiEnabled = new LiveValue<>();
    public LiveValue<Boolean> uppercaseEnabled = new LiveValue<>();
    public LiveValue<Integer> numericSetting = new LiveValue<>();
    public LiveValue<Boolean> characterReplacementEnabled = new LiveValue<>();
    public LiveValue<String> replacementText = new LiveValue<>();
    public LiveValue<String> inputText = new LiveValue<>();
    public LiveValue<String> outputText = new LiveValue<>();

    public TextSettingsViewModel(Application application) {
        super(application);
    }

    public void loadSettings() {
        MiBandPreferences prefs = MiBandageApp.getSettings();
        ArrayMap<String, Boolean> settings = prefs.getTextPrefs();
        // ArrayMap.get returns null for a missing key, so these LiveValues can hold null.
        conversionEnabled.setValue(settings.get("pref_text_conversion"));
        // languageCode is filled from the excluded-conversion setting.
        languageCode.setValue(prefs.getTextConversionExcluded());
        emoticonEnabled.setValue(settings.get("pref_text_emoticon"));
        emojiEnabled.setValue(settings.get("pref_text_emoji"));
        uppercaseEnabled.setValue(settings.get("pref_text_uppercase"));
        numericSetting.setValue(prefs.getTextLength());
        characterReplacementEnabled.setValue(settings.get("pref_text_character_replacement"));
        replacementText.setValue(prefs.getTextCharacterReplacementValue());
        // Input and output are cleared on every load.
        inputText.setValue("");
        outputText.setValue("");
    }
}
