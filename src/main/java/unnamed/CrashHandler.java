package unnamed;

import hu.selronia.mibandage.MiBandageApp;

/**
 * Default uncaught exception handler of the app: reports the crash through MiBandageApp.logError
 * and then hands it to the handler that was the default before, so the process still ends as it
 * would without this handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            MiBandageApp.logError("CrashHandler.uncaughtException() " + thread.getName(), throwable);
        } catch (Throwable ignored) {
            // Reporting must not hide the crash from the previous handler.
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
