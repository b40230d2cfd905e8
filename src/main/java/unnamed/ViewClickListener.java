/*
 * Forwards every click on the view it is set on to the wrapped handler's toggleZoom, whichever
 * view was clicked.
 */
package unnamed;

import android.view.View;

public final class ViewClickListener implements View.OnClickListener {
    public final ClickHandler userInterfaceItem;

    public ViewClickListener(ClickHandler userInterfaceItem) {
        this.userInterfaceItem = userInterfaceItem;
    }

    @Override
    public final void onClick(View view) {
        this.userInterfaceItem.toggleZoom();
    }
}
