/*
 * Forwards every click on the view it is attached to into a single toggleZoom call on the held
 * handler.
 */
package unnamed;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
    public final ClickHandler target;

    public ButtonClickListener(ClickHandler target) {
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        this.target.toggleZoom();
    }
}
