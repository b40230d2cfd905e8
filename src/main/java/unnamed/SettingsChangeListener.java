/*
 * Writes each Boolean emitted by the observed data to the character-replacement setting. Values
 * arriving before the fragment's view model reports itself loaded are ignored.
 */
package unnamed;

import androidx.lifecycle.Observer;

public final class SettingsChangeListener implements Observer {
    public final CharReplacementFragment fragment;

    public SettingsChangeListener(CharReplacementFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object o) {
        CharReplacementFragment f = fragment;
        Boolean value = (Boolean)o;
        if (f.viewModel.isLoaded()) {
            f.getSettings().setBoolean("pref_text_character_replacement", value);
        }

    }
}
