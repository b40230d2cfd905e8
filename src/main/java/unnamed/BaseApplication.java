package unnamed;

import android.app.Application;

/**
 * Base of the app's Application class. MiBandageApp builds its language, settings and process
 * set-up on top of the platform Application.
 */
public class BaseApplication extends Application {
}
