package unnamed;

import android.util.SparseArray;
import android.view.View;

/**
 * Views kept four ways: as keys to TransitionValues, by int id, in a set, and by String key.
 */
public class ViewStateStore {
    public final ArrayMapCompat<View, TransitionValues> viewInfoMap = new ArrayMapCompat<>();
    public final SparseArray<View> idViews = new SparseArray<>();
    public final ArraySetCompat<View> viewSet = new ArraySetCompat<>();
    public final ArrayMapCompat<String, View> tagMap = new ArrayMapCompat<>();
}
