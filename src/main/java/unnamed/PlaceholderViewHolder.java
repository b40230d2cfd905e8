/*
 * RecyclerView holder that wraps a FrameLayout as its item view and names view type 0
 * TYPE_DEFAULT.
 */
package unnamed;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class PlaceholderViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE_DEFAULT = 0;

    public PlaceholderViewHolder(FrameLayout frameLayout) {
        super(frameLayout);
    }
}
