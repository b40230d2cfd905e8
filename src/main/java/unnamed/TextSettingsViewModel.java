/*
 * Holds the text conversion settings as LiveData for the text settings screen. loadSettings reads
 * them from the app's MiBandPreferences: the boolean switches come by key from the getTextPrefs
 * map, and the excluded value, text length and replacement value come from their own getters.
 * Input and output text are reset to empty strings, and loaded is set last.
 */
package unnamed;

import android.app.Application;
import android.util.ArrayMap;

import androidx.lifecycle.MutableLiveData;

import hu.selronia.mibandage.MiBandageApp;

public class TextSettingsViewModel extends LoadingViewModel {
    public MutableLiveData<Boolean> conversionEnabled = new MutableLiveData<>();
    public MutableLiveData<String> languageCode = new MutableLiveData<>();
    public MutableLiveData<Boolean> emoticonEnabled = new MutableLiveData<>();
    public MutableLiveData<Boolean> emojiEnabled = new MutableLiveData<>();
    public MutableLiveData<Boolean> uppercaseEnabled = new MutableLiveData<>();
    public MutableLiveData<Integer> numericSetting = new MutableLiveData<>();
    public MutableLiveData<Boolean> characterReplacementEnabled = new MutableLiveData<>();
    public MutableLiveData<String> replacementText = new MutableLiveData<>();
    public MutableLiveData<String> inputText = new MutableLiveData<>();
    public MutableLiveData<String> outputText = new MutableLiveData<>();
    public boolean loaded;

    public TextSettingsViewModel(Application application) {
        super(application);
    }

    public void loadSettings() {
        MiBandPreferences prefs = MiBandageApp.getSettings();
        ArrayMap<String, Boolean> settings = prefs.getTextPrefs();
        // ArrayMap.get yields null for a key missing from the map, so any of these switches can
        // hold null rather than false. setValue is main-thread only, so loadSettings must be
        // called there.
        conversionEnabled.setValue(settings.get("pref_text_conversion"));
        languageCode.setValue(prefs.getTextConversionExcluded());
        emoticonEnabled.setValue(settings.get("pref_text_emoticon"));
        emojiEnabled.setValue(settings.get("pref_text_emoji"));
        uppercaseEnabled.setValue(settings.get("pref_text_uppercase"));
        numericSetting.setValue(prefs.getTextLength());
        characterReplacementEnabled.setValue(settings.get("pref_text_character_replacement"));
        replacementText.setValue(prefs.getTextCharacterReplacementValue());
        inputText.setValue("");
        outputText.setValue("");
        // Nothing in this class clears the flag, so a later call to loadSettings runs with loaded
        // already true.
        loaded = true;
    }

    /**
     * True once loadSettings has filled the values from the stored settings, so observers store
     * changes the user makes and not the values being loaded.
     */
    public boolean isLoaded() {
        return loaded;
    }
}
