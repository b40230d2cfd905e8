/*
 * RecyclerView view holder that caches child views by id in a sparse array, filling the title,
 * summary, icon and icon-frame slots when it is built and adding any other id after its first
 * successful lookup.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PreferenceHolder extends RecyclerView.ViewHolder {
    public final SparseArray<View> views = new SparseArray<>(4);
    public boolean isSelected;
    public boolean isChecked;

    public PreferenceHolder(View itemView) {
        super(itemView);
        views.put(android.R.id.title, itemView.findViewById(android.R.id.title));
        views.put(android.R.id.summary, itemView.findViewById(android.R.id.summary));
        views.put(android.R.id.icon, itemView.findViewById(android.R.id.icon));
        views.put(ViewIds2.icon_frame, itemView.findViewById(ViewIds2.icon_frame));
        views.put(android.R.id.icon_frame, itemView.findViewById(android.R.id.icon_frame));
    }

    public View findCachedView(int viewId) {
        View v = views.get(viewId);

        if (v != null) {
            return v;
        } else {
            // A view that is not found is not cached, so later calls for that id search the item
            // view again.
            v = itemView.findViewById(viewId);
            if (v != null) {
                views.put(viewId, v);
            }
            return v;
        }
    }
}
