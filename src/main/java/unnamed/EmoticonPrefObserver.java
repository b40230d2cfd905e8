/*
 * Copies each observed value, cast to Boolean, into the "pref_text_emoticon" setting of the host
 * fragment, but only once the fragment's view model reports it is loaded.
 */
package unnamed;

import androidx.lifecycle.Observer;

public final class EmoticonPrefObserver implements Observer {
    public final CharReplacementFragment host;

    public EmoticonPrefObserver(CharReplacementFragment host) {
        this.host = host;
    }

    @Override
    public final void onChanged(Object value) {
        CharReplacementFragment charReplacementFragment = this.host;
        Boolean enabled = (Boolean) value;
        // Changes that arrive before loading finishes are dropped, not queued or replayed later.
        if (charReplacementFragment.viewModel.isLoaded())
            charReplacementFragment.getSettings().setBoolean("pref_text_emoticon", enabled);
    }
}
