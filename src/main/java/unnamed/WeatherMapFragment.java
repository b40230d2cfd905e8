/*
 * Lets the user place a draggable marker for the weather location, save its coordinates through
 * the host activity and toggle automatic location updates. Views are bound and the MapView is
 * created from saved state in onActivityCreated, and lifecycle callbacks are forwarded to the
 * MapView. updateContent, run from onResume and refreshIfVisible, picks the placeholder or the map
 * card and requests the map asynchronously the first time; onMapReady then adds the marker and its
 * handlers. The map and marker fields stay null until onMapReady, and the save, location and
 * marker buttons rely on them.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.WeatherActivity;

import androidx.core.content.ContextCompat;

import java.util.Objects;

public final class WeatherMapFragment extends BaseFragment implements View.OnClickListener, OnMapReadyCallback, CompoundButton.OnCheckedChangeListener {

	public MapView mapView;

	public MaterialTextView statusText;

	public MaterialCheckBox autoUpdateCheckBox;

	public FloatingActionButton refreshButton;

	public FloatingActionButton saveButton;

	public MaterialCardView placeholderCard;

	public MaterialCardView mapCard;

	/**
	 * Null until onMapReady; updateContent uses that to decide whether to request the map.
	 */
	public GoogleMap map;

	/**
	 * Created in onMapReady at the saved coordinates; moved by dragging, long-press and the
	 * location button, and read by the save button.
	 */
	public Marker marker;

	public AppCompatImageButton markerButton;

	public AppCompatImageButton myLocationButton;

	public WeatherMapFragment() {}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		placeholderCard = getView().findViewById(R.id.placeholderCard);
		mapCard = getView().findViewById(R.id.mapCard);

		statusText = getView().findViewById(R.id.statusText);

		refreshButton = getView().findViewById(R.id.refreshButton);
		refreshButton.setOnClickListener(this);

		saveButton = getView().findViewById(R.id.saveButton);
		saveButton.setOnClickListener(this);

		Bundle mapViewBundle = null;
		if (savedInstanceState != null) {
			// Null on first creation; otherwise it holds the map state that onSaveInstanceState
			// wrote under the same key.
			mapViewBundle = savedInstanceState.getBundle(MapViewBundleKey);
		}

		autoUpdateCheckBox = getView().findViewById(R.id.autoUpdateCheckBox);
		UiUtils.applyIcon(autoUpdateCheckBox, R.drawable.ic_baseline_loop_24px);
		// The stored state is applied before the listener is attached, so this initial check does
		// not run onCheckedChanged.
		autoUpdateCheckBox.setChecked(getSettings().getWeatherLocationAutoUpdate());
		autoUpdateCheckBox.setOnCheckedChangeListener(this);

		mapView = getView().findViewById(R.id.mapView);
		// MapView needs onCreate before the other lifecycle calls this fragment forwards to it.
		mapView.onCreate(mapViewBundle);

		markerButton = getView().findViewById(R.id.markerButton);
		markerButton.setOnClickListener(this);
		myLocationButton = getView().findViewById(R.id.gpsButton);
		myLocationButton.setOnClickListener(this);

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.autoUpdateCheckBox) {
			if (isChecked) {
				// Throws NullPointerException when the fragment is not attached to an activity.
				Objects.requireNonNull((MainActivity2) this.getActivity());
				// Both the static support flag and the settings key check must pass. Unchecking
				// here re-enters this method with isChecked false, which stores false and stops
				// Units.
				if (!MainActivity2.locationSupported || !getSettings().checkProbeKey()) {
					Snackbar.make(getView(), R.string.fragment_location_unsupported, Snackbar.LENGTH_LONG).show();
					autoUpdateCheckBox.setChecked(false);
					return;
				}
			}

			if (isChecked) {
				boolean hasPermission;
				// From API level Q, background location permission is required as well as coarse
				// and fine.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					hasPermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
				} else {
					hasPermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				}

				if (hasPermission) {
					// isChecked is true here, so the preference is stored as enabled before Units
					// starts with the application context.
					getSettings().setBoolean("pref_weather_location_auto_update", isChecked);
					Units.start(getContext().getApplicationContext());
				} else {
					getSettings().setBoolean("pref_weather_location_auto_update", false);
					// Unchecking re-enters this method through its unchecked branch, which also
					// writes false and stops Units; permissions are then requested with request
					// code 1.
					autoUpdateCheckBox.setChecked(false);
					Units.stop(getContext().getApplicationContext());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1);
					} else {
						requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				}
			} else {
				getSettings().setBoolean("pref_weather_location_auto_update", isChecked);
				Units.stop(getContext().getApplicationContext());
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.refreshButton:
				getWeatherActivity().requestLocation();
				break;
			case R.id.saveButton:
				// Requires onMapReady to have created the marker; its current latitude and
				// longitude are saved through the host activity.
				getWeatherActivity().saveCoordinates(marker.getPosition().latitude, marker.getPosition().longitude);
				break;
			case R.id.gpsButton:
				// getMyLocation returns null when there is no location fix, and then the marker
				// stays put; it reads the my-location layer that onMapReady enabled.
				@SuppressLint("MissingPermission") @Nullable Location currentLocation = map.getMyLocation();
				if (currentLocation != null) {
					LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
					marker.setPosition(latLng);
					map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
				}
				break;
			case R.id.markerButton:
				map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.content_weather_map, container, false);
		return root;
	}

	@Override
	public void onDestroy() {
		statusText = null;

		if (refreshButton != null) {
			refreshButton.setOnClickListener(null);
			refreshButton = null;
		}
		mapView.onDestroy();

		if (markerButton != null) {
			markerButton.setOnClickListener(null);
			markerButton = null;
		}
		if (myLocationButton != null) {
			myLocationButton.setOnClickListener(null);
			myLocationButton = null;
		}

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;

		// The host is cast to WeatherActivity to reach its ViewPager2, whose swiping the drag
		// handlers toggle.
		final ViewPager2 pager = ((WeatherActivity) getActivity()).viewPager;

		placeholderCard.setVisibility(View.GONE);
		mapCard.setVisibility(View.VISIBLE);

		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.getUiSettings().setZoomControlsEnabled(true);
		map.getUiSettings().setMapToolbarEnabled(false);
		map.setMyLocationEnabled(true);

		map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDrag(Marker marker) {

			}

			@Override
			public void onMarkerDragEnd(Marker marker) {
				LatLng latLng = marker.getPosition();

				pager.setUserInputEnabled(true);
			}

			@Override
			public void onMarkerDragStart(Marker marker) {
				// Disables page swiping during a drag so horizontal finger movement moves the
				// marker rather than changing pages.
				pager.setUserInputEnabled(false);
			}
		});

		map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng latLng) {
				// A long press relocates the marker and pans the camera to it; nothing is saved
				// here.
				marker.setPosition(latLng);
				map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
			}
		});

		LatLng latLng = new LatLng(getSettings().getWeatherLatitude(), getSettings().getWeatherLongitude());
		marker = map.addMarker(new MarkerOptions().position(latLng).draggable(true));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 11f));

		// The position of the theme's miBandThemeType selects the styling below; positions other
		// than 0 and 1 keep the default style and marker icon.
		ThemeManager.ThemeName theme = ThemeManager.getThemeInfo(getSharedPrefs()).name;

		// theme types by position: the first keeps the default map, the second gets the custom map style
		switch (theme.miBandThemeType.ordinal()) {
			case 0:
				marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
				break;
			case 1:
				// Loads the raw grayscale dark style resource; both handled cases use the azure
				// marker.
				map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.mapstyle_grayscale_dark));
				marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
				break;
		}
	}


	@Override
	public void onPause() {
		// The MapView pauses before the fragment and resumes after it, so the two methods mirror
		// each other.
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();

		// allows to call updateContent
		if (((MainActivity2) this.getActivity()).isReady() && !getActivity().isDestroyed()) {
			// Content is refreshed only when the host reports ready and is not destroyed; the cast
			// assumes a MainActivity2 host.
			updateContent();
		}
	}

	private static final String MapViewBundleKey = "MapViewBundleKey";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Reuses a bundle already under the key or stores a new one; because a Bundle holds
		// references, the MapView state written after putBundle still lands in outState, where
		// onActivityCreated reads it back.
		Bundle mapViewBundle = outState.getBundle(MapViewBundleKey);
		if (mapViewBundle == null) {
			mapViewBundle = new Bundle();
			outState.putBundle(MapViewBundleKey, mapViewBundle);
		}
		mapView.onSaveInstanceState(mapViewBundle);
	}

	@Override
	public void onStart() {
		super.onStart();
		mapView.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		mapView.onStop();
	}


	public void refreshIfVisible() {
		if (this.getView() != null && this.isResumed() && !this.isRemoving() && this.getActivity() != null) {

			this.updateContent();
			// The save button is shown only when the map card is visible after the update.
			if (mapCard.getVisibility() == View.VISIBLE) {
				saveButton.show();
			}
		}
	}

	public void updateContent() {
		final MiBandPreferences prefs = getSettings();
		final WeatherActivity activity = getWeatherActivity();
		// Skips the update when settings are missing, the fragment is not resumed or is being
		// removed, there is no host, or the host's loading view is visible.
		if (prefs == null || !this.isResumed() || this.isRemoving() || activity == null || (activity.loadingView != null && activity.loadingView.getVisibility() == View.VISIBLE)) {
			return;
		}

		final boolean weatherEnabled = prefs.getWeather();
		final String cityName = prefs.getWeatherCityName();

		// Only coarse and fine location are checked here, unlike the auto-update toggle, which
		// also requires background location from Q on.
		final boolean permissionsOn = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		// Refresh follows the weather setting alone; with weather off it is disabled and the else
		// branch below shows the placeholder, whatever the permissions.
		refreshButton.setEnabled(weatherEnabled);
		if (permissionsOn && weatherEnabled && cityName != null) {
			statusText.setText(cityName);
			if (map == null) {
				mapCard.setVisibility(View.GONE);
				placeholderCard.setVisibility(View.VISIBLE);

				// On first display the placeholder stays until getMapAsync calls onMapReady, which
				// swaps in the map card; later calls find map set and show the card directly.
				mapView.getMapAsync(this);
			} else {
				placeholderCard.setVisibility(View.GONE);
				mapCard.setVisibility(View.VISIBLE);
			}
		} else {
			mapCard.setVisibility(View.GONE);
			placeholderCard.setVisibility(View.VISIBLE);
		}

	}

	public final WeatherActivity getWeatherActivity() {
		// Null when detached, which updateContent checks; a host of another type throws
		// ClassCastException.
		return ((WeatherActivity) this.getActivity());
	}

}
