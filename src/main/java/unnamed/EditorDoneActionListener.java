/*
 * Forwards the soft keyboard's Done action to the host fragment's addReplacement, passing the
 * editor view. For any other action it returns false, so the framework handles that action itself.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.Objects;

/**
 * Listener that handles the "done" action of an editor.
 */
public final class EditorDoneActionListener implements TextView.OnEditorActionListener {

	public final CharReplacementFragment host;

	public EditorDoneActionListener(CharReplacementFragment instance) {
		this.host = instance;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		CharReplacementFragment charReplacementFragment = host;
		Objects.requireNonNull(charReplacementFragment);
		boolean result = false;
		// Only IME_ACTION_DONE is consumed, and the key event argument is never consulted.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			charReplacementFragment.addReplacement(v);
			result = true;
		}
		return result;
	}
}
