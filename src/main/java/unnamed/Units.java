package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.MiBandageApp;

/**
 * Automatic weather location: while the notification listener runs, fused location updates go to
 * AndroidBroadcastReceiver as WEATHER_LOCATION, which moves the weather to the new place once it
 * is far enough from the stored one.
 */
public final class Units {

    private Units() {
    }

    public static void start(Context context) {
        try {
            LocationRequest request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(AlarmManager.INTERVAL_HALF_HOUR)
                    .setFastestInterval(AlarmManager.INTERVAL_FIFTEEN_MINUTES)
                    .setSmallestDisplacement(MiBandageApp.getSettings().getWeatherRefreshDistanceInMeter());
            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(request, getLocationPendingIntent(context));
        } catch (Exception e) {
            // Without a location permission the updates are simply not started.
            MiBandageApp.logError("Units.start()", e);
        }
    }

    public static void stop(Context context) {
        try {
            LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(getLocationPendingIntent(context));
        } catch (Exception e) {
            MiBandageApp.logError("Units.stop()", e);
        }
    }

    private static PendingIntent getLocationPendingIntent(Context context) {
        Intent intent = new Intent(context, AndroidBroadcastReceiver.class);
        intent.setAction("hu.selronia.mibandage.action.WEATHER_LOCATION");
        // Mutable, so the location service can add the LocationResult to the intent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
