/*
 * Hosts three weather pages (current weather, map, settings) in a tabbed ViewPager2 and feeds them
 * a location, taken either from the device or from coordinates the user saves. A device lookup
 * asks the best enabled provider for one update and allows it 25 seconds. If no fix arrives in
 * that time, it falls back to the newest of the fused last location and the GPS and network
 * last-known fixes. Each chosen location goes to applyLocation, which hands it to
 * UiUtils.updateWeatherLocation. The pages are refreshed when a local weather-result broadcast
 * arrives. The locationReceived flag, shared by the listener, the timeout task and onComplete,
 * makes sure only the first result is applied.
 */
package hu.selronia.mibandage.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import unnamed.MiBandPreferences;
import unnamed.MiBandSessionState;
import unnamed.MainActivity2;
import unnamed.WeatherFragment;
import unnamed.DeviceModel;
import unnamed.LayoutUtils;
import unnamed.MiBandageUtils;
import unnamed.NotificationEditFragment2;
import unnamed.PageChangeAdapter;
import unnamed.TabTextConfigurator;
import unnamed.UiUtils;
import unnamed.WeatherConfigListener;
import unnamed.WeatherMapFragment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Implements OnCompleteListener<Location> so that the fused provider's last-location task, started
 * by the timeout task in requestLocation, reports back through onComplete.
 */
public final class WeatherActivity extends MainActivity2 implements OnCompleteListener<Location> {
  public static final int FLAG_NONE = 0;
  public LocationManager locationManager;
  public Handler handler;
  public View loadingView;
  public ViewPager2 viewPager;
  public TabLayout tabLayout;
  public DeviceModel weatherSource;
  public LocationUpdateListener locationListener;
  public WeatherPagerAdapter pagerAdapter;
  public WeatherResultReceiver resultReceiver;
  public Runnable timeoutTask;
  public boolean locationRequested;
  /**
   * Reset to false at the start of each requestLocation and set to true by whichever path delivers
   * first (onLocationChanged or onComplete), so a late single update cannot apply a second
   * location.
   */
  public boolean locationReceived;

  @Override
  public boolean supportsNavigationUp() {
    return true;
  }

  @Override
  public boolean showsNavigationDrawer() {
    return true;
  }

  @Override
  public boolean isTransparentStatusBar() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_weather);
    setSupportActionBar(findViewById(R.id.toolbar));
    getSupportActionBar().setTitle(getTitle());
    getSupportActionBar().setSubtitle(R.string.weather_data);
    viewPager = findViewById(R.id.pager);
    // The adapter looks up fragments already held by the manager before creating new ones, so
    // pages restored after recreation are reused rather than duplicated.
    pagerAdapter = new WeatherPagerAdapter(this,getSupportFragmentManager(), viewPager);
    viewPager.setAdapter(pagerAdapter);
    viewPager.setPageTransformer(new PageChangeAdapter());
    // With three pages and a limit of 3, every page stays within range of the current one, so all
    // three fragments are kept while the activity runs.
    viewPager.setOffscreenPageLimit(3);
    viewPager.setVisibility(View.INVISIBLE);
    tabLayout = findViewById(R.id.tab_layout);
    final TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, TabTextConfigurator.INSTANCE);
    mediator.attach();
    loadingView = findViewById(R.id.loading_overlay);
    locationManager = (LocationManager) getApplicationContext().getSystemService(
        Context.LOCATION_SERVICE);
    locationListener = new LocationUpdateListener(this);
    // Settings are applied only when the last fetch is at least 24 hours old, a gap of 24 × 3600 =
    // 86400 seconds, or 86,400,000 ms once multiplied by MILLI_SEC.
    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    //cache expiration in seconds
    long cacheExpiration = TimeUnit.HOURS.toSeconds(24);
    final long MILLI_SEC = 1000;
    long currentMillis = System.currentTimeMillis();
    long lastFetchMillis = remoteConfig.getInfo().getFetchTimeMillis();
    if(currentMillis - lastFetchMillis >= cacheExpiration * MILLI_SEC) {
      FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings
          .Builder()
          .setMinimumFetchIntervalInSeconds(TimeUnit.HOURS.toSeconds(24))
          .build();
      // WeatherConfigListener receives the activity and the config instance once the new settings
      // have been applied.
      remoteConfig
          .setConfigSettingsAsync(remoteConfigSettings)
          .addOnCompleteListener(new WeatherConfigListener(this, remoteConfig));
    }
    // Reads the bonded device from the inherited prefs.
    weatherSource = MiBandSessionState.getBondedDevice(prefs);
    locationRequested = true;
    setupNavigationDrawer();
  }

  @Override
  public void onStart() {
    super.onStart();
    // The null check prevents a second registration. onStop nulls the field, so the next onStart
    // registers a fresh receiver.
    if(resultReceiver == null) {
      resultReceiver = new WeatherResultReceiver(this);
      final IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("hu.selronia.mibandage.action.WEATHER_RESULT_GPS");
      intentFilter.addAction("hu.selronia.mibandage.action.WEATHER_RESULT_REFRESH ");
      LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, intentFilter);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if(resultReceiver != null) {
      // Unregistering in onStop means result broadcasts sent while the activity is hidden do not
      // reach the pages.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
      resultReceiver = null;
    }
  }

  @SuppressWarnings("CodeBlock2Expr")
  @Override
  public void pauseFragments() {
    super.pauseFragments();
    if(pagerAdapter != null && pagerAdapter.settingsFragment != null) {
      pagerAdapter.settingsFragment.updateSettingsUi();
    }
    if(pagerAdapter != null && pagerAdapter.forecastFragment != null) {
      pagerAdapter.forecastFragment.updateContent();
    }
    if(pagerAdapter != null && pagerAdapter.currentWeatherFragment != null) {
      pagerAdapter.currentWeatherFragment.setViews();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    final NavigationView navigationView = findViewById(R.id.nav_view);
    navigationView.setCheckedItem(R.id.nav_weather);
  }

  @Override
  public void onPremiumStateChanged(boolean success) {
    super.onPremiumStateChanged(success);
    final MiBandPreferences settings = MiBandageApp.getSettings();
    // Settings are relisted only while the activity is not paused, destroyed or finishing.
    if(!MainActivity2.paused && !isDestroyed() && !isFinishing() &&
        settings != null) {
      pagerAdapter.settingsFragment.listWeatherPrefKeys(settings);
    }
  }

  @Override
  public void onDestroy() {
    // Teardown order: receiver first, then location updates, then the pending timeout, then the
    // pages. Clearing the listener's weak reference makes any callback already in flight return
    // early.
    if(resultReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
      resultReceiver = null;
    }
    if(locationManager != null && locationListener != null) {
      locationManager.removeUpdates(locationListener);
      locationListener.activityRef = null;
    }
    locationManager = null;
    locationListener = null;
    // Dropping the pending timeout stops it from starting a fused-location request after the
    // activity is gone.
    if(handler != null && timeoutTask != null) {
      handler.removeCallbacks(timeoutTask);
      handler = null;
      timeoutTask = null;
    }
    if(pagerAdapter != null) {
      // FragmentStateAdapter adds its fragments under the tag "f" followed by the item id, which
      // by default is the position. That is why pages 0 to 2 are found as "f0" to "f2".
      if(pagerAdapter.fragmentManagerRef != null && pagerAdapter.fragmentManagerRef.get() != null &&
          pagerAdapter.pagerRef != null && pagerAdapter.pagerRef.get() != null){
        final FragmentManager fm = pagerAdapter.fragmentManagerRef.get();
        // Fragment removal is skipped once the manager is destroyed or has already saved its
        // state.
        if(!fm.isDestroyed() && !fm.isStateSaved()) {
          Fragment f1;
          if((f1 = fm.findFragmentByTag("f0")) != null) {
            LayoutUtils.removeFragment(fm, f1);
          }
          if((f1 = fm.findFragmentByTag("f1")) != null) {
            LayoutUtils.removeFragment(fm, f1);
          }
          if((f1 = fm.findFragmentByTag("f2")) != null) {
            LayoutUtils.removeFragment(fm, f1);
          }
        }
        pagerAdapter.fragmentManagerRef.clear();
        pagerAdapter.fragmentManagerRef = null;
        pagerAdapter.pagerRef.clear();
        pagerAdapter.pagerRef = null;
        pagerAdapter.currentWeatherFragment = null;
        pagerAdapter.forecastFragment = null;
        pagerAdapter.settingsFragment = null;
      }
      pagerAdapter = null;
    }
    viewPager = null;
    // Clears the selection listeners on the tab layout, including any the mediator attached.
    tabLayout.clearOnTabSelectedListeners();
    tabLayout = null;
    loadingView = null;
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Back closes an open navigation drawer first. Only a second press leaves the activity.
    final DrawerLayout drawer = findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    // Request code 1 is the one used by both requestLocation and saveCoordinates. Both permissions
    // must come back granted (0 is PERMISSION_GRANTED) before the location request is retried.
    if(requestCode == 1) {
      if(grantResults.length == 2 &&
          grantResults[0] == 0 &&
          grantResults[1] == 0) {
        requestLocation();
      }
    }
  }

  @SuppressWarnings("WeakerAccess")
  @MainThread
  public void requestLocation() {
    if(ContextCompat.checkSelfPermission(this, Manifest.permission
        .ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this, Manifest.permission
            .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      if(MiBandageUtils.checkInternetConnection(this, true) &&
          NotificationEditFragment2.verifyIntegrity(this)) {
        final boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        final boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        locationReceived = false;
        // With both the GPS and the network provider disabled, no request is made. A snackbar
        // offers a shortcut to the system location settings instead.
        if(!gps && !network) {
          final Snackbar snackbar = Snackbar
              .make(findViewById(R.id.coordinator_layout), R.string.location_service_disabled,
                  Snackbar.LENGTH_LONG);
          snackbar.setAction(R.string.settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent locations = new Intent();
              // Opens the settings screen as its own task, kept out of history and the recents
              // list.
              locations.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              locations.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
              locations.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
              locations.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
              WeatherActivity.this.startActivity(locations);
            }
          });
          snackbar.show();
        } else {
          Objects.requireNonNull(pagerAdapter.currentWeatherFragment);
          final WeatherMapFragment forecastFragment = pagerAdapter.forecastFragment;
          // Hides the map page's placeholder card before a lookup starts.
          if(forecastFragment.placeholderCard != null &&
              forecastFragment.placeholderCard.getVisibility() == View.VISIBLE) {
            forecastFragment.placeholderCard.setVisibility(View.GONE);
          }
          Objects.requireNonNull(pagerAdapter.settingsFragment);
          // The overlay shown here is hidden by WeatherResultReceiver when a result arrives, or by
          // applyLocation when no location is found.
          if(loadingView != null) loadingView.setVisibility(View.VISIBLE);
          Criteria criteria = new Criteria();
          //noinspection ConstantConditions
          criteria.setAccuracy(Criteria.ACCURACY_FINE);
          //noinspection ConstantConditions
          criteria.setPowerRequirement(Criteria.POWER_HIGH);
          criteria.setAltitudeRequired(false);
          criteria.setSpeedRequired(false);
          criteria.setBearingRequired(false);
          criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);
          criteria.setVerticalAccuracy(Criteria.ACCURACY_MEDIUM);
          // With enabledOnly set to true, only an enabled provider can be chosen. The check above
          // guarantees that at least one of GPS or network is on.
          final String best = locationManager.getBestProvider(criteria, true);
          // A null looper delivers the single update on the calling thread's looper, which here is
          // the main thread.
          locationManager.requestSingleUpdate(best, locationListener, null);
          handler = new Handler();
          final WeatherActivity weatherActivity = this;
          // After the timeout, stop the single update and fall back to the last fused location
          handler.postDelayed(timeoutTask = new Runnable() {
            public void run() {
              if(locationManager != null && locationListener != null &&
                  !isDestroyed() && !isFinishing()) {
                locationManager.removeUpdates(locationListener);
              }
              // Checked after the removal so that a fix that arrived just before the timeout
              // suppresses the fallback.
              if(!locationReceived) {
                LocationServices
                    .getFusedLocationProviderClient(weatherActivity)
                    .getLastLocation()
                    .addOnCompleteListener(weatherActivity);
              }
            }
          }, 25000);
        }
      }
    } else {
      // Both permissions are requested together under code 1, matching the check in
      // onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, new String[] {
          Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.ACCESS_FINE_LOCATION
      }, 1);
    }
  }

  @SuppressWarnings("WeakerAccess")
  @MainThread
  public void saveCoordinates(final double latitude, final double longitude) {
    if(ContextCompat.checkSelfPermission(this, Manifest.permission
        .ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this, Manifest.permission
            .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      if(MiBandageUtils.checkInternetConnection(this, true) &&
          NotificationEditFragment2.verifyIntegrity(this)) {
        MiBandageApp.getSettings()
            .setFloat("pref_weather_latitude", (float) latitude);
        MiBandageApp.getSettings()
            .setFloat("pref_weather_longitude", (float) longitude);

        final WeatherMapFragment forecast = pagerAdapter.forecastFragment;
        // Hides the map page's save button while its map card is visible.
        if(forecast.mapCard.getVisibility() == View.VISIBLE) {
          forecast.saveButton.hide();
        }

        if(loadingView != null) loadingView.setVisibility(View.VISIBLE);

        //noinspection ConstantConditions
        final Location location = new Location("");
        // The Location built here carries only the coordinates. It then goes through the same
        // applyLocation path as a device fix.
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        applyLocation(location);
      }
    } else {
      ActivityCompat.requestPermissions(this, new String[] {
          Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.ACCESS_FINE_LOCATION
      }, 1);
    }
  }

  /**
   * Does nothing once the activity is destroyed or finishing. A null location means nothing was
   * found: the overlay is hidden and every page is refreshed. Otherwise a LANGUAGE action with the
   * "set always" extra is sent to the service first, and the coordinates are then passed to
   * UiUtils.updateWeatherLocation. The overlay stays up until the result broadcast arrives.
   */
  public final void applyLocation(Location current) {
    if(isDestroyed() || isFinishing()) return;
    if(current == null) {
      if(loadingView != null) loadingView.setVisibility(View.GONE);
      if(pagerAdapter != null) {
        pagerAdapter.currentWeatherFragment.finishRefresh();
        pagerAdapter.forecastFragment.updateContent();
        pagerAdapter.settingsFragment.refreshIfVisible();
      }
    } else {
      locationRequested = true;
      Intent setLanguage = new Intent(this, MiBandIntentService.class);
      setLanguage.setAction("hu.selronia.mibandage.action.LANGUAGE");
      setLanguage.putExtra("hu.selronia.mibandage.extra.LANGUAGE_SET_ALWAYS", true);
      MiBandIntentService.startServiceOrForeground(this, setLanguage, false);

      UiUtils.updateWeatherLocation(this, MiBandageApp.getSettings(),
          current.getLatitude(),
          current.getLongitude(),
          false);
    }
  }

  @MainThread
  public void requestWeatherUpdate() {
    locationRequested = true;
    final Intent setLanguage = new Intent(this, MiBandIntentService.class);
    setLanguage.setAction("hu.selronia.mibandage.action.LANGUAGE");
    setLanguage.putExtra("hu.selronia.mibandage.extra.LANGUAGE_SET_ALWAYS", true);
    MiBandIntentService.startServiceOrForeground(this, setLanguage, false);

    final Intent intent = new Intent(this, MiBandIntentService.class);
    intent.setAction("hu.selronia.mibandage.action.WEATHER");
    MiBandIntentService.startServiceOrForeground(this, intent, false);
  }

  @Override
  @SuppressLint("MissingPermission")
  public void onComplete(@NonNull Task<Location> task) {
    // Setting the flag first keeps a late single update from overriding this fallback result.
    locationReceived = true;
    final Location gps = locationManager != null ?
        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
    final Location network = locationManager != null ?
        locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
    @Nullable Location anyGoodRecentLocation = null;
    // A missing fix counts as time 0. If GPS is null and network is at 5e9 ns, network wins. If
    // both are null, both times are 0, the tie picks GPS, and the result is null.
    final long gpsTime = gps != null ? gps.getElapsedRealtimeNanos() : 0;
    final long networkTime = network != null ? network.getElapsedRealtimeNanos() : 0;
    // On equal timestamps the GPS fix is preferred.
    if(gpsTime >= networkTime)
      anyGoodRecentLocation = gps;
    else
      anyGoodRecentLocation = network;
    // The fused result replaces the last-known fix when it is at least as new, and is used on its
    // own when there is no GPS or network fix at all.
    if(task.getException() == null && task.getResult() != null) {
      final Location result = task.getResult();
      if(result != null) {
        final long resultTime = result.getElapsedRealtimeNanos();
        // The fused fix replaces the current choice only when it is at least as recent. For
        // example, fused at 4e9 ns against network at 5e9 ns keeps the network fix.
        if(anyGoodRecentLocation == null ||
            resultTime >= anyGoodRecentLocation.getElapsedRealtimeNanos())
          anyGoodRecentLocation = result;
      }
    }
    // Passing null here leads applyLocation to hide the overlay and reset the pages.
    applyLocation(anyGoodRecentLocation);
  }

  @SuppressWarnings("WeakerAccess")
  public static class LocationUpdateListener implements LocationListener {

    public WeakReference<WeatherActivity> activityRef;

    @MainThread
    public LocationUpdateListener(WeatherActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    @MainThread
    public void onLocationChanged(Location location) {
      // Returns early when onDestroy has cleared the reference or the activity has been collected.
      final boolean isInvalid = activityRef == null || activityRef.get() == null;
      if(isInvalid) return;
      final WeatherActivity activity = activityRef.get();
      // Only the first fix after a request is applied. The same flag tells the timeout task not to
      // fall back.
      if(!activity.locationReceived) {
        activity.locationReceived = true;
        activity.applyLocation(location);
      }
    }

    @Override
    @MainThread
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    @MainThread
    public void onProviderEnabled(String provider) {

    }

    @Override
    @MainThread
    public void onProviderDisabled(String provider) {

    }
  }

  @SuppressWarnings("WeakerAccess")
  public static class WeatherPagerAdapter extends FragmentStateAdapter {
    public WeakReference<FragmentManager> fragmentManagerRef;
    public WeakReference<ViewPager2> pagerRef;
    public WeatherFragment currentWeatherFragment;
    public WeatherMapFragment forecastFragment;
    public WeatherSettingFragment settingsFragment;

    @MainThread
    public WeatherPagerAdapter(@NonNull FragmentActivity fragment, @NonNull final FragmentManager fm,
                        @NonNull final ViewPager2 pager) {
      super(fragment);
      fragmentManagerRef = new WeakReference<>(fm);
      pagerRef = new WeakReference<>(pager);
      // Tags "f0" to "f2" match the tags the adapter gives its own pages, so fragments restored by
      // the manager are found again here.
      this.currentWeatherFragment = (WeatherFragment) fm.findFragmentByTag("f" + 0);
      if(this.currentWeatherFragment == null) {
        this.currentWeatherFragment = new WeatherFragment();
      }
      this.forecastFragment = (WeatherMapFragment) fm.findFragmentByTag("f" + 1);
      if(this.forecastFragment == null) {
        this.forecastFragment = new WeatherMapFragment();
      }
      this.settingsFragment = (WeatherSettingFragment) fm.findFragmentByTag("f" + 2);
      if(this.settingsFragment == null) {
        this.settingsFragment = new WeatherSettingFragment();
      }
    }

    @Override
    public int getItemCount() {
      // Fixed at three pages, matching the three fragments held by this adapter.
      return 3;
    }

    @Override
    @MainThread
    public Fragment createFragment(int position) {
      // Returns the instances held in the fields, so the fields always refer to the fragments the
      // pager shows. Any position outside 0 to 2 yields null.
      switch(position) {
        case 0:
          return this.currentWeatherFragment;
        case 1:
          return this.forecastFragment;
        case 2:
          return this.settingsFragment;
      }
      return null;
    }

  }

  @SuppressWarnings("WeakerAccess")
  public static class WeatherResultReceiver extends BroadcastReceiver {
    public final WeakReference<WeatherActivity> activityRef;

    @MainThread
    public WeatherResultReceiver(WeatherActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    @MainThread
    public void onReceive(Context context, Intent intent) {
      final boolean isInvalid = activityRef == null || activityRef.get() == null;
      if(isInvalid) return;
      WeatherActivity activity = activityRef.get();
      final WeatherPagerAdapter pagerAdapter = activity.pagerAdapter;
      // Returns early after onDestroy has cleared the adapter or any of its fragments, so no page
      // is touched once it has been released.
      if(pagerAdapter==null || pagerAdapter.currentWeatherFragment==null
          || pagerAdapter.forecastFragment==null || pagerAdapter.settingsFragment==null) return;
      // The loading overlay shown in requestLocation and saveCoordinates is hidden here when a
      // result arrives, or in applyLocation when no location is found.
      if(activity.loadingView != null) activity.loadingView.setVisibility(View.GONE);
      pagerAdapter.currentWeatherFragment.finishRefresh();
      pagerAdapter.forecastFragment.updateContent();
      pagerAdapter.settingsFragment.refreshIfVisible();
    }
  }
}
