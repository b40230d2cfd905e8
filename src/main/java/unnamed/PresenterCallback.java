/*
 * Tag that holds the Placeholder given to its constructor.
 */
package unnamed;

public class PresenterCallback implements Placeholder.Tag {
    public final Placeholder presenter;

    public PresenterCallback(Placeholder presenter) {
        this.presenter = presenter;
    }
}
