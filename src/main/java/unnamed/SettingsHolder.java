/*
 * Holds one ActionTask in a final field and adds no behaviour.
 */
package unnamed;

public final class SettingsHolder {
    public final ActionTask delegate;

    public SettingsHolder(ActionTask delegate) {
        this.delegate = delegate;
    }
}
