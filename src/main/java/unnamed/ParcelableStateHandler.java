/*
 * Saves an object's state as a Parcelable and restores it later.
 */
package unnamed;

import android.os.Parcelable;

public interface ParcelableStateHandler {

    Parcelable saveState();

    void restoreState(Parcelable state);
}
