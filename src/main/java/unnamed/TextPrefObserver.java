package unnamed;

import androidx.lifecycle.Observer;

/**
 * Stores one text option of the text settings screen under its key as the user changes it: a
 * switch as a boolean, the excluded language as a string.
 */
public final class TextPrefObserver implements Observer {
    public final CharReplacementFragment fragment;
    public final String key;

    public TextPrefObserver(CharReplacementFragment fragment, String key) {
        this.fragment = fragment;
        this.key = key;
    }

    @Override
    public final void onChanged(Object value) {
        // Values seen while the view model is being filled are the stored ones already.
        if (!fragment.viewModel.isLoaded() || fragment.getSettings() == null) {
            return;
        }
        if (value instanceof Boolean) {
            fragment.getSettings().setBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            fragment.getSettings().setString(key, (String) value);
        }
    }
}
