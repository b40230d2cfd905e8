package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.MiBandageApp;

/**
 * Content observers of the notification listener. With calendar auto-sync on, a change of the
 * calendar events reaches AndroidBroadcastReceiver as the calendar's PROVIDER_CHANGED, which
 * newer Android versions no longer deliver to the manifest receiver.
 */
public final class ContentObservers {

    private static ContentObserver calendarObserver;

    private ContentObservers() {
    }

    public static synchronized void register(Context context, MiBandPreferences settings) {
        unregister(context);
        if (!settings.getTimeCalendarAutoSync()) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                Intent intent = new Intent(appContext, AndroidBroadcastReceiver.class);
                intent.setAction("android.intent.action.PROVIDER_CHANGED");
                intent.setData(Uri.parse("content://com.android.calendar"));
                appContext.sendBroadcast(intent);
            }
        };
        try {
            appContext.getContentResolver().registerContentObserver(CalendarContract.Events.CONTENT_URI, true, observer);
            calendarObserver = observer;
        } catch (SecurityException e) {
            // Without the calendar permission there is nothing to observe.
            MiBandageApp.logError("ContentObservers.register()", e);
        }
    }

    public static synchronized void unregister(Context context) {
        if (calendarObserver != null) {
            context.getApplicationContext().getContentResolver().unregisterContentObserver(calendarObserver);
            calendarObserver = null;
        }
    }
}
