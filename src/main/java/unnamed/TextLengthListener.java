/*
 * Observer that saves each new Integer value as the fragment's pref_text_length setting, but only
 * after the fragment's view model reports that it has loaded.
 */
package unnamed;

import androidx.lifecycle.Observer;

public final class TextLengthListener implements Observer {
    public final CharReplacementFragment fragment;

    public TextLengthListener(CharReplacementFragment charReplacementFragment) {
        this.fragment = charReplacementFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        CharReplacementFragment charReplacementFragment = this.fragment;
        // Values must be Integers, since anything else fails this cast.
        Integer num = (Integer) obj;
        if (charReplacementFragment.viewModel.isLoaded()) {
            charReplacementFragment.getSettings().setInt("pref_text_length", num);
        }
    }
}
