/*
 * Holds the lookup tables for views tracked during a transition, by view, by integer id and by
 * string key, along with a plain set of views.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.transition.TransitionValues;

public class ViewStateStore {
    /**
     * Maps each view to the transition values captured for it.
     */
    public final ArrayMap<View, TransitionValues> viewInfoMap = new ArrayMap<>();
    public final SparseArray<View> idViews = new SparseArray<>();
    public final ArraySet<View> viewSet = new ArraySet<>();
    public final ArrayMap<String, View> tagMap = new ArrayMap<>();
}
