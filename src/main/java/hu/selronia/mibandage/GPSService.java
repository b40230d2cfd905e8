/*
 * Obtains one location fix per start request, feeds it into the weather settings, then stops
 * itself for that request. startServiceOrForeground decides whether to start as a foreground
 * service. onStartCommand shows the notification when needed, checks location permissions and
 * posts the start id to ServiceHandler on a background HandlerThread. ServiceHandler creates a
 * WeatherLocator, which registers in the shared locators list and asks the best enabled provider
 * for a single update with a 20 second timeout, falling back to the fused provider's last known
 * location. applyLocation stores the position, logs an event and releases the locator, which stops
 * the service for its start id; onDestroy unregisters any locators still waiting.
 */
package hu.selronia.mibandage;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import hu.selronia.mibandage.ui.WeatherActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.UiUtils;
import unnamed.MiBandageUtils;
import unnamed.MiBandPreferences;
import unnamed.LastLocationCompleteListener;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import unnamed.ThemeManager;

/**
 * Service that looks up the current location for the weather on its own handler thread.
 */
public class GPSService extends Service {

    /**
     * Created in onCreate and cleared in onDestroy. onStartCommand uses handler directly, so it
     * relies on onCreate having run first.
     */
    public ServiceHandler handler;
    public HandlerThread handlerThread;
    public Looper looper;

    /**
     * Tracks whether startForeground has been called, so repeated requests do not rebuild the
     * notification and a later background request knows to call stopForeground.
     */
    public boolean foregroundActive;
    public final long[] vibratePattern = new long[]{};

    /**
     * Added to on the handler thread, removed from wherever a locator is released, and iterated in
     * onDestroy. Hence the synchronized wrapper; iteration still needs the explicit lock taken
     * there.
     */
    private final List<WeatherLocator> locators = Collections.synchronizedList(new ArrayList<WeatherLocator>());

    public static void startServiceOrForeground(Context context) {
        boolean dozing = MiBandageUtils.isDeviceDozing(context);
        Intent msgIntent = new Intent(context, GPSService.class);
        try {
            // Foreground start is used only when the device is dozing on API 26 or later. The
            // extra makes onStartCommand call startForeground, which a service started with
            // startForegroundService must do promptly.
            if (dozing && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                msgIntent.putExtra("hu.selronia.mibandage.extra.FOREGROUND_SERVICE", true);
                context.startForegroundService(msgIntent);
            } else {
                context.startService(msgIntent);
            }
        } catch (Exception e) {
            // Start failures are logged and swallowed, so callers get no signal that the lookup
            // did not begin.
            MiBandageApp.logError("GPSService.startServiceOrStartForegroundService()", e);
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        newBase = MiBandageApp.applySavedLocale(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ThemeManager.applyThemeFromPreferences(this, MiBandageApp.getSettings());
        // A dedicated looper thread runs the start messages, the permission toast and the timeout.
        // Because requestSingleUpdate is called from this thread with a null looper, the location
        // callbacks also run here.
        handlerThread = new HandlerThread(getClass().getName(), Process.THREAD_PRIORITY_MORE_FAVORABLE);
        handlerThread.start();
        // Get the HandlerThread's Looper and use it for our Handler
        looper = handlerThread.getLooper();
        handler = new ServiceHandler(looper, this);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        // Removing updates stops LocationManager from calling listeners of locators that never
        // finished; clearing the list then drops them.
        synchronized (locators) {
            for (WeatherLocator locator : locators) {
                LocationManager manager = locator.locationManager;
                if (manager != null) {
                    manager.removeUpdates(locator.gpsListener);
                }
            }
            locators.clear();
        }
        if (handler != null) {
            // Passing null removes every pending message and runnable, including queued start
            // requests and any 20 second timeouts.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (looper != null) {
            looper.quitSafely();
            looper = null;
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        boolean isForeground = false;
        if (intent != null) {
            isForeground = intent.getBooleanExtra("hu.selronia.mibandage.extra.FOREGROUND_SERVICE", false);
        }

        boolean dozing = MiBandageUtils.isDeviceDozing(this);
        // Foreground is entered when the intent asks for it, or when the device is dozing on API
        // 26 or later, the same rule startServiceOrForeground applies.
        if (isForeground || (dozing && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)) {
            if (!foregroundActive) {
                foregroundActive = true;
                MiBandageUtils.createNotificationChannel2(this, "CHANNEL_ID_INTENT_SERVICE", NotificationManager.IMPORTANCE_LOW, R.string.foreground);
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(getApplicationContext(), "CHANNEL_ID_INTENT_SERVICE");
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setSmallIcon(R.drawable.ic_mibandage_notification);
                notificationBuilder.setContentTitle(getString(R.string.app_name));
                notificationBuilder.setContentText(getString(R.string.app_name));
                notificationBuilder.setSubText(getString(R.string.foreground) + " - " + getString(R.string.action_location));
                notificationBuilder.setPriority(Notification.PRIORITY_LOW);
                notificationBuilder.setOnlyAlertOnce(true);
                notificationBuilder.setLocalOnly(true);
                notificationBuilder.setColor(-1);
                notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
                notificationBuilder.setShowWhen(false);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setVibrate(vibratePattern);

                Intent notificationIntent = new Intent(getApplicationContext(), WeatherActivity.class);
                // Tapping the notification opens WeatherActivity. FLAG_CANCEL_CURRENT replaces any
                // earlier pending intent with request code 0 instead of reusing it.
                notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                startForeground(10000, notificationBuilder.build());
            }
        } else {
            // A request that is not foreground demotes a service left in the foreground by an
            // earlier request.
            if (foregroundActive) {
                stopForeground(true);
            }
            foregroundActive = false;
        }

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Both coarse and fine location must be granted. The start id travels in arg1 so the
            // locator can later stop the service for exactly this request.
            Message msg = handler.obtainMessage();
            msg.arg1 = startId;
            handler.sendMessage(msg);
        } else {
            final String toastText = getString(R.string.no_location_permission);
            // The toast is posted to the handler thread, which has a looper, and the request is
            // then closed with its own start id. stopSelf(startId) stops the service only if no
            // newer start has arrived.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MiBandageApp.instance, toastText, Toast.LENGTH_LONG).show();
                }
            });
            stopForeground(true);
            stopSelf(startId);
        }

        // If we get killed after returning from here, don't restart
        return START_NOT_STICKY;
    }

    /**
     * Holds the service weakly so that queued messages do not keep it alive; if the service has
     * been collected, the message is ignored.
     */
    public static final class ServiceHandler extends Handler {
        public WeakReference<GPSService> serviceRef;

        public ServiceHandler(Looper looper, GPSService service) {
            super(looper);
            serviceRef = new WeakReference<GPSService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            GPSService service = serviceRef.get();
            if (service != null) {
                // The locator is tracked by the service until it is released. It stays reachable
                // through the listener registered with LocationManager and the timeout posted on the handler.
                new WeatherLocator(service, msg.arg1);
            }
        }
    }

    /**
     * Performs one location attempt for one start id. The done flag lets only the first of the
     * listener and the timeout act; both run on the handler thread, so they cannot interleave.
     */
    public static class WeatherLocator {

        public LocationManager locationManager;
        public WeakReference<GPSService> serviceRef;
        public final int startId;
        /**
         * Distance in meters from the weather refresh preference, passed to
         * UiUtils.isLocationChanged.
         */
        public final long prefDistance;
        public boolean done;

        public final LocationListener gpsListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                String msg = "GPSService.weatherLocation GPS: " + location;
                // A fix that arrives before the timeout cancels the pending timeout, so the fused
                // fallback is never started for this locator.
                if (!done) {
                    done = true;
                    serviceRef.get().handler.removeCallbacks(timeoutRunnable);
                    applyLocation(serviceRef.get(), "GPS", location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Do nothing
            }

            @Override
            public void onProviderEnabled(String provider) {
                // Do nothing
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Do nothing
            }
        };

        /**
         * Runs 20000 ms after the request if no fix came. It unregisters the listener and asks the
         * fused provider for its last known location instead.
         */
        public Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Timed out
                if (!done) {
                    done = true;
                    if (locationManager != null) {
                        LocationListener location = gpsListener;
                        if (location != null) {
                            locationManager.removeUpdates(location);
                        }
                    }
                    FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(MiBandageApp.instance);
                    if (fusedLocationProviderClient != null) {
                        fusedLocationProviderClient.getLastLocation().addOnCompleteListener(new LastLocationCompleteListener(WeatherLocator.this));
                    }
                }
            }
        };

        public WeatherLocator(GPSService service, final int startId) {

            this.serviceRef = new WeakReference<GPSService>(service);
            this.startId = startId;
            // Registered before any request is made, so onDestroy can unregister this locator even
            // if no result ever arrives.
            service.locators.add(this);

            locationManager = (LocationManager) serviceRef.get().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            prefDistance = MiBandageApp.getSettings().getWeatherRefreshDistanceInMeter();

            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // If at least one of the GPS and network providers is enabled, the timeout is posted
            // before the request so that a request that never answers still finishes. Otherwise
            // the fused last location is used at once, with no timeout.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || isNetworkEnabled) {

                serviceRef.get().handler.postDelayed(timeoutRunnable, 20000);

                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setPowerRequirement(Criteria.POWER_HIGH);
                criteria.setAltitudeRequired(false);
                criteria.setSpeedRequired(false);
                criteria.setBearingRequired(false);
                criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);
                criteria.setVerticalAccuracy(Criteria.ACCURACY_MEDIUM);
                // With enabledOnly true, getBestProvider picks among enabled providers the one
                // that best meets the fine accuracy, high power criteria.
                String bestProvider = locationManager.getBestProvider(criteria, true);
                locationManager.requestSingleUpdate(bestProvider, gpsListener, null);
            } else {
                FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(MiBandageApp.instance);
                if (fusedLocationProviderClient != null) {
                    fusedLocationProviderClient.getLastLocation().addOnCompleteListener(new LastLocationCompleteListener(this));
                }
            }
        }

        /**
         * Ends this locator's start request; stopSelf(startId) lets the service keep running while
         * newer requests exist. Nulling the fields drops the references to the location system
         * service and to the service.
         */
        public final void release() {
            GPSService service = serviceRef.get();
            if (service != null) {
                service.locators.remove(this);
                service.stopForeground(true);
                service.stopSelf(startId);
            }
            locationManager = null;
            serviceRef = null;
        }

        public final void applyLocation(Context context, String type, Location location) {
            try {
                MiBandPreferences settings = MiBandageApp.getSettings();
                if (settings != null) {
                    // A one-element array passed to isLocationChanged to receive the measured
                    // distance. It starts at 0, which is what the log shows if the call leaves it
                    // unset.
                    long[] minLocationDiff = new long[1];
                    boolean needSyncToFirebase = UiUtils.isLocationChanged(context, location, prefDistance, minLocationDiff);
                    // A changed location goes through updateWeatherLocation. Otherwise the
                    // coordinates are still saved, narrowed to float, and the weather is
                    // refreshed.
                    if (needSyncToFirebase) {
                        UiUtils.updateWeatherLocation(context, settings, location.getLatitude(), location.getLongitude(), true);
                    } else {
                        settings.setFloat("pref_weather_latitude", (float) location.getLatitude());
                        settings.setFloat("pref_weather_longitude", (float) location.getLongitude());
                        UiUtils.refreshWeather(MiBandageApp.instance, settings, true);
                    }
                    boolean dozing = MiBandageUtils.isDeviceDozing(context);
                    Bundle param = new Bundle();
                    // For a GPS fix on an awake device, the item id reads "loc: GPS, idle: false,
                    // dist: " followed by the distance and the preference value.
                    param.putString("item_id", "loc: " + type + ", idle: " + dozing + ", dist: " + minLocationDiff[0] + ", prefDist: " + prefDistance);
                    param.putString("content_type", "weather.location");
                    MiBandageApp.logEvent("select_content", param);
                }
            } finally {
                // release runs even if saving or logging throws, so the start request is closed
                // either way.
                release();
            }
        }
    }
}
