package unnamed;

/**
 * Whether the app's premium licence is held, as the drawer base read it from the settings and
 * Play Billing; the touch screens lift their pattern limit only then.
 */
public final class LicenseState {
    /** Set by MainActivity2 whenever it reads or changes the premium state. */
    public static boolean unlocked;

    private LicenseState() {
    }
}
