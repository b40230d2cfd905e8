package unnamed;

/**
 * The log tag of the app.
 */
public final class AppLog {
    public static final String TAG = "MiBandage";

    private AppLog() {
    }
}
