package unnamed;

import android.view.View;

/**
 * Binds behaviour to a view and unbinds it again.
 */
public interface ViewBinder<T extends View> {

    /**
     * Binds the given view.
     *
     * @param view The view to bind.
     */
    void bindView(T view);

    /**
     * Unbinds a previously bound view.
     * @param view The view to unbind.
     */
    void unbindView(T view);
}
