/*
 * Runs the pulse screen: a six-page ViewPager2 of chart, list, monthly and settings fragments,
 * plus the band fetch flow that fills the pulse database. A fetch starts in syncPulse, which
 * checks Bluetooth, connection and how recent the last sync is. It then calls showFetchProgress
 * and broadcasts a FETCH request that carries a PendingIntent for the results. FetchResultReceiver
 * turns each FETCH_RESULT broadcast into progress bar and status text updates until END calls
 * resetFetchUi, which can chain one ACTIVITY fetch before taking the fetch UI down. The static
 * fetchType links these steps, and the options menu writes chart preferences and tells the
 * adapters on screen to reload.
 */
package hu.selronia.mibandage.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.core.view.GravityCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.UIBroadcastReceiver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.PageChangeAdapter;
import unnamed.PulseContinuousSettingsFragment;
import unnamed.PulseFragment;
import unnamed.PrefsHelper;
import unnamed.PulseReading;
import unnamed.PulseDatabase;
import unnamed.MiBandSessionState;
import unnamed.MonthlyChartsFragment;
import unnamed.PulseOfflineSettingsFragment;
import unnamed.PulseSettingsFragment;
import unnamed.WeeklyStepsFragment;
import unnamed.StepChartFragment;
import unnamed.LayoutUtils;
import unnamed.InfoDialogFragment;
import unnamed.TabTitleProvider;
import unnamed.MainActivity2;
import unnamed.ActivityDatabase;
import unnamed.FetchServiceHelper;
import unnamed.MiBandageUtils;

/**
 * Pulse screen activity; prefs, premium, isBandConnected and setupNavigationDrawer come from
 * MainActivity2 and are used here without being defined.
 */
public final class PulseActivity extends MainActivity2 {

	/**
	 * Request code that ties the storage permission request to its answer in
	 * onRequestPermissionsResult, which exports only when this code comes back granted.
	 */
	private static final int PERMISSION_ID_WRITE_EXTERNAL_STORAGE = 102;

	public ViewPager2 viewPager;
	public PulsePagerAdapter pagerAdapter;
	public FloatingActionButton fab;
	public TabLayout tabLayout;
	/**
	 * Set by showFetchProgress and cleared by resetFetchUi; while it is true, a non-forced
	 * syncPulse returns without starting another fetch.
	 */
	public boolean fetching = false;

	public ViewGroup progressContainer;
	public AppCompatImageView statusIcon;
	public ContentLoadingProgressBar progressBar;
	public MaterialTextView statusText;

	/**
	 * Created and registered by showFetchProgress, unregistered by resetFetchUi or onDestroy; when
	 * onDestroy still finds it set, a fetch was under way, so it also broadcasts FETCH_CANCEL.
	 */
	public FetchResultReceiver fetchReceiver;
	/**
	 * Both databases are opened in onCreate, reopened in onStart when null, and closed and nulled
	 * in onDestroy.
	 */
	public ActivityDatabase stepDatabase;
	public PulseDatabase pulseDatabase;
	/**
	 * Static, so all instances share it: syncPulse sets PULSE before requesting, and resetFetchUi
	 * reads it at END to decide whether to chain an ACTIVITY fetch.
	 */
	public static FetchServiceHelper.FetchType fetchType;
	@Override
	public boolean showsNavigationDrawer() {

		return true;
	}
	@Override
	public boolean showsAppBar() {

		return true;
	}
	@Override
	public boolean isStartScreen() {

		return false;
	}
	// Resets premium-only pulse settings when premium is not active.
	@Override
	public void onPremiumStateChanged(final boolean state) {

		super.onPremiumStateChanged(state);

		// Runs only while premium is off; each check writes only when the value differs from the
		// free default, so repeated calls leave settings unchanged.
		if (!super.premium && !isDestroyed()) {

			// Both preference stores must exist, or nothing is reset.
			if (prefs == null || MiBandageApp.getSettings() == null) {

				return;
			}
			// Chart grouping falls back to MINUTE; the options menu puts every grouping choice
			// behind premium.
			if (!prefs.getString("pref_pulse_chart_normalize", "MINUTE").equals("MINUTE")) {

				prefs.edit().putString("pref_pulse_chart_normalize", "MINUTE").commit();
			}
			if (!prefs.getString("pref_pulse_chart_sort", "SORT_TIME_ASC").equals("SORT_TIME_ASC")) {

				prefs.edit().putString("pref_pulse_chart_sort", "SORT_TIME_ASC").commit();
			}
			// 1,800,000 ms is 30 minutes: a 10-minute interval becomes 30 minutes, while a
			// 60-minute interval is kept.
			if (MiBandageApp.getSettings().getPulseInterval() < 1800000L) {

				MiBandageApp.getSettings().setLong("pref_pulse_interval", 1800000L);
			}
			if (MiBandageApp.getSettings().getPulseSignalShow()) {

				MiBandageApp.getSettings().setBoolean("pref_pulse_signal_show", false);

				// The switch is unchecked only when its settings page is inflated in this
				// activity; findViewById returns null otherwise, and the preference is still
				// cleared.
				final SwitchMaterial
				resting = findViewById(R.id.switch_pulse_signal_show);
				if (resting != null) {

					resting.setChecked(false);
				}
			}
			if (MiBandageApp.getSettings().getPulseSignalEndLowShow()) {

				MiBandageApp.getSettings().setBoolean("pref_pulse_signal_end_low_show", false);

				final SwitchMaterial
				resting = findViewById(R.id.switch_pulse_signal_end_low_show);
				if (resting != null) {

					resting.setChecked(false);
				}
			}
			if (MiBandageApp.getSettings().getPulseSignalEndShow()) {

				MiBandageApp.getSettings().setBoolean("pref_pulse_signal_end_show", false);

				final SwitchMaterial
				resting = findViewById(R.id.switch_pulse_signal_end_show);
				if (resting != null) {

					resting.setChecked(false);
				}
			}
			if (MiBandageApp.getSettings().getPulseOfflineInterval() < 1800000L) {

				MiBandageApp.getSettings().setLong("pref_pulse_offline_interval", 1800000L);
			}
			// When both pulse and offline pulse are on, both keys are removed rather than one of
			// them being kept.
			if (MiBandageApp.getSettings().getPulse() && MiBandageApp.getSettings().getPulseOffline()) {

				MiBandageApp.getSettings().removeKeys("pref_pulse", "pref_pulse_offline");
			}
			if (MiBandageApp.getSettings().getPulseContinuousSignalEndLowShow()) {

				MiBandageApp.getSettings().setBoolean("pref_pulse_continuous_signal_end_low_show", false);

				final SwitchMaterial
				resting = findViewById(R.id.switch_pulse_continuous_signal_end_low_show);
				if (resting != null) {

					resting.setChecked(false);
				}
			}
			if (MiBandageApp.getSettings().getPulseContinuousSignalEndShow()) {

				MiBandageApp.getSettings().setBoolean("pref_pulse_continuous_signal_end_show", false);

				final SwitchMaterial
				resting = findViewById(R.id.switch_pulse_continuous_signal_end_show);
				if (resting != null) {

					resting.setChecked(false);
				}
			}
			if (MiBandageApp.getSettings().getPulseContinuousAutostart()) {

				MiBandageApp.getSettings().setBoolean("pref_pulse_continuous_autostart", false);

				final SwitchMaterial
				resting = findViewById(R.id.switch_pulse_continuous_autostart);
				if (resting != null) {

					resting.setChecked(false);
				}
			}
		}
	}
	@Override
	public void refreshContent() {

		super.refreshContent();

		if (!isDestroyed()) {

			// Returns early with no saved band address, with no band connection, or before the
			// chart fragment exists; the notification action further down is then not handled
			// either.
			if (prefs == null || prefs.getString("pref_mi_band_mac_address", null) == null) {

				return;
			}
			else if (!isBandConnected()) {

				return;
			}
			else if (pagerAdapter == null || pagerAdapter.pulseChartFragment == null) {

				return;
			}
			else if (tabLayout.getSelectedTabPosition() == 0) {

				// A non-forced sync, so syncPulse still applies its in-progress and 45-minute
				// checks; it only runs while the chart tab, position 0, is selected.
				syncPulse(false);
			}
			// An intent with the pulse setting notification action jumps to page 4, the
			// PulseSettingsFragment; onNewIntent calls setIntent, so the newest intent is checked.
			if (getIntent() != null && "hu.selronia.mibandage.action.NOTIFICATION_PULSE_SETTING".equals(getIntent().getAction())) {

				viewPager.setCurrentItem(4);
			}
		}
	}
	/**
	 * Writes every stored reading as a "date,pulse" line to a new CSV under MiBandage/Pulse on
	 * external storage, then shows the path in a snackbar; nothing happens when the storage is not
	 * mounted.
	 */
	public final void exportPulse() {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			// The relative folder is used both to build the file and in the snackbar message.
			final String folderPath = LayoutUtils.concat(LayoutUtils.newBuilder("MiBandage"), File.separator, "Pulse");
			File out = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), folderPath);

			if (!out.exists()) {

				// If the folder cannot be created, opening the writer below fails and the
				// IOException is logged.
				out.mkdirs();
			}

			// The file name uses the locale's best pattern for year, month, day, hour and minute,
			// so field order and separators differ between locales.
			SimpleDateFormat sdf

			= new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyy MM dd HH mm"));
			String fileName = sdf.format(System.currentTimeMillis());

			// Commas are dropped, spaces and dots become underscores, slashes, backslashes and
			// colons become hyphens, and doubled underscores left by these steps are collapsed,
			// giving a name made only of digits, letters, hyphens and underscores plus ".csv".
			fileName

			= fileName
			.replace(",", "")
			.replace(" ", "_")
			.replace("/", "-")
			.replace("\\", "-")
			.replace(":", "-")
			.replace(".", "_")
			.replace("__", "_")
			+ ".csv";

			out = new File(out, fileName);

			// A separate database instance is opened and closed just for the export, apart from
			// the activity's pulseDatabase field.
			PulseDatabase database = new PulseDatabase(this);
			ArrayList<PulseReading> list = database.getAllPulses();
			database.close();

			final String bestDateTimePattern

			= android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyy MM dd HH mm ss");
			// Row dates include seconds; commas are stripped from them because a comma separates
			// the two CSV columns.
			java.text.DateFormat df = new SimpleDateFormat(bestDateTimePattern);

			try {

				final Date date = new Date();
				StringBuilder sb = new StringBuilder();

				// With no readings the loop adds nothing, and an empty file is still written.
				for (final PulseReading pulse : list) {

					date.setTime(pulse.getTimestamp());

					sb.append(df.format(date).replace(",", "").replace("/", "-").replace("\\", "-"));
					sb.append(",");
					sb.append(pulse.getPulse());
					sb.append("\n");
				}

				// false means overwrite; try-with-resources closes the writer even when write
				// throws.
				try (FileWriter writer = new FileWriter(out, false)) {

					writer.write(sb.toString());
					writer.flush();
				}

				final View container = findViewById(R.id.pager_container);
				final Snackbar snackbar

				= Snackbar.make(container, folderPath + File.separator + fileName, Snackbar.LENGTH_LONG);
				snackbar.show();

				// The analytics event records how many rows were exported.
				Bundle bundle = new Bundle();
				bundle.putString("item_id", "size: " + list.size());
				bundle.putString("content_type", "pulse.export");
				MiBandageApp.logEvent("select_content", bundle);
			}
			catch (IOException e) {

				MiBandageApp.logError("PulseActivity.exportPulse()", e);
			}
		}
	}
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_navigation_tab);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getTitle());
		getSupportActionBar().setHomeActionContentDescription(R.string.drawer_open);

		viewPager = findViewById(R.id.pager);

		pagerAdapter

		= new PulsePagerAdapter(this, getSupportFragmentManager(), viewPager);

		viewPager.setAdapter(pagerAdapter);
		viewPager.setPageTransformer(new PageChangeAdapter());

		// With a limit of 6 and six pages, ViewPager2 keeps every page's fragment alive, so
		// findViewById can reach views on pages that are not visible, such as the settings
		// switches and recycler views.
		viewPager.setOffscreenPageLimit(6);

		tabLayout = (TabLayout) findViewById(R.id.tabs);

		// TabLayoutMediator pairs each tab with a page; TabTitleProvider supplies the tab titles.
		new TabLayoutMediator(tabLayout, viewPager, TabTitleProvider.INSTANCE).attach();

		viewPager.setVisibility(View.INVISIBLE);

		fab = findViewById(R.id.fab);

		// The step database is opened next to the pulse database.
		stepDatabase = new ActivityDatabase(this);
		pulseDatabase = new PulseDatabase(this);

		progressContainer = (ViewGroup) findViewById(R.id.progress_container);
		statusIcon = (AppCompatImageView) findViewById(R.id.status_icon);
		progressBar = (ContentLoadingProgressBar) findViewById(R.id.progress);
		statusText = (MaterialTextView) findViewById(R.id.status_text);

		setupNavigationDrawer();
	}
	@Override
	public void onStart() {

		super.onStart();

		// Recreates a database only when its field is null, so each field holds at most one open
		// instance.
		if (stepDatabase == null) {

			stepDatabase = new ActivityDatabase(this);
		}
		if (pulseDatabase == null) {

			pulseDatabase = new PulseDatabase(this);
		}
	}
	@Override
	public void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		// setIntent makes getIntent return this intent, which refreshContent checks for the
		// notification action.
		setIntent(intent);
	}
	@Override
	public void onResume() {

		// Marks the pulse item in the navigation drawer as the current screen each time the
		// activity resumes.
		super.onResume();

		((NavigationView) findViewById(R.id.nav_view)).setCheckedItem(R.id.nav_pulse);
	}
	@Override
	public void onStop() {

		super.onStop();
	}
	@Override
	public void onDestroy() {

		super.onDestroy();

		if (fetchReceiver != null) {

			// Unregistering first keeps late results from reaching a destroyed activity;
			// FETCH_CANCEL then asks AndroidBroadcastReceiver to stop the running fetch.
			unregisterReceiver(fetchReceiver);
			fetchReceiver = null;

			Intent fetchingIntent = new Intent(this, AndroidBroadcastReceiver.class);
			fetchingIntent.setAction("hu.selronia.mibandage.action.FETCH_CANCEL");
			sendBroadcast(fetchingIntent);
		}

		if (pagerAdapter != null) {

			if (pagerAdapter.fragmentManagerRef != null && pagerAdapter.fragmentManagerRef.get() != null
				&& pagerAdapter.viewPagerRef != null && pagerAdapter.viewPagerRef.get() != null) {

				final FragmentManager manager = pagerAdapter.fragmentManagerRef.get();
				final ViewPager2 pager = pagerAdapter.viewPagerRef.get();

				// The page fragments are removed only while the manager is not destroyed and has
				// not saved its state.
				if (!manager.isDestroyed() && !manager.isStateSaved()) {

					// FragmentStateAdapter tags each page fragment "f" plus its item id, which for
					// this adapter is the position, 0 to 5.
					final String t = "f";

					Fragment fragment = manager.findFragmentByTag(t + 0);
					if (fragment != null) {

						LayoutUtils.removeFragment(manager, fragment);
					}
					fragment = manager.findFragmentByTag(t + 1);
					if (fragment != null) {

						LayoutUtils.removeFragment(manager, fragment);
					}
					fragment = manager.findFragmentByTag(t + 2);
					if (fragment != null) {

						LayoutUtils.removeFragment(manager, fragment);
					}
					fragment = manager.findFragmentByTag(t + 3);
					if (fragment != null) {

						LayoutUtils.removeFragment(manager, fragment);
					}
					fragment = manager.findFragmentByTag(t + 4);
					if (fragment != null) {

						LayoutUtils.removeFragment(manager, fragment);
					}
					fragment = manager.findFragmentByTag(t + 5);
					if (fragment != null) {

						LayoutUtils.removeFragment(manager, fragment);
					}
				}
				// The weak references are cleared and dropped whether or not removal ran, so the
				// adapter no longer points at the manager or pager.
				pagerAdapter.fragmentManagerRef.clear();
				pagerAdapter.fragmentManagerRef = null;

				pagerAdapter.viewPagerRef.clear();
				pagerAdapter.viewPagerRef = null;
			}
			// The six fragment fields are nulled so the adapter no longer holds the page
			// fragments.
			pagerAdapter.pulseChartFragment = null;
			pagerAdapter.pulseListFragment = null;
			pagerAdapter.monthlyFragment = null;
			pagerAdapter.summaryFragment = null;
			pagerAdapter.detailFragment = null;
			pagerAdapter.dailyFragment = null;
			pagerAdapter = null;
		}
		viewPager = null;

		tabLayout.clearOnTabSelectedListeners();
		tabLayout = null;

		fab.setOnClickListener(null);
		fab = null;

		// Each database is closed only if it is still open, then nulled.
		if (stepDatabase != null) {

			stepDatabase.close();
			stepDatabase = null;
		}
		if (pulseDatabase != null) {

			pulseDatabase.close();
			pulseDatabase = null;
		}
	}
	// Merges the smaller array into the larger one; readings at the same time are averaged.
	public static ArrayList<PulseReading> mergePulseLists(LongSparseArray<PulseReading> pulses1, LongSparseArray<PulseReading> pulses2) {

		final int secondaryLength = pulses2.size();
		final int primaryLength = pulses1.size();
		ArrayList<PulseReading> result;

		// When either input is empty, the other's values are copied into a new list in key order
		// and neither input changes.
		if (primaryLength == 0) {

			result = new ArrayList<>(secondaryLength);

			for (int i = 0; i < secondaryLength; ++i) {

				result.add(pulses2.valueAt(i));
			}
		}
		else if (secondaryLength == 0) {

			result = new ArrayList<>(primaryLength);

			for (int i = 0; i < primaryLength; ++i) {

				result.add(pulses1.valueAt(i));
			}
		}
		else {

			// Names run against sizes: primaryArray becomes the smaller input, which is only read,
			// and secondaryArray the larger, which takes the merge and is changed in place; on
			// equal sizes pulses1 is iterated into pulses2.
			LongSparseArray<PulseReading> primaryArray;
			LongSparseArray<PulseReading> secondaryArray;

			if (primaryLength > secondaryLength) {

				primaryArray = pulses2;
				secondaryArray = pulses1;
			}
			else {

				primaryArray = pulses1;
				secondaryArray = pulses2;
			}

			final int size = primaryArray.size();

			for (int i = 0; i < size; ++i) {

				final PulseReading pulse = primaryArray.valueAt(i);
				// Lookup uses each reading's own timestamp, so keys are expected to equal
				// timestamps; indexOfKey returns a negative value when absent.
				int idx = secondaryArray.indexOfKey(pulse.getTimestamp());

				if (idx > -1) {

					PulseReading existing = secondaryArray.valueAt(idx);
					// Integer averaging truncates: 72 and 75 give 73. The reading object already
					// in the larger array is changed, so any caller holding it sees the new value.
					final int mean = (pulse.getPulse() + existing.getPulse()) / 2;

					existing.setPulse(mean);
				}
				else {

					// put keeps the keys sorted, so the list built below is in ascending time
					// order.
					secondaryArray.put(pulse.getTimestamp(), pulse);
				}
			}

			// Size is the larger input's size plus the smaller input's unmatched timestamps: 3 and
			// 5 readings sharing 2 timestamps give 6.
			final int secondaryMergedLength = secondaryArray.size();

			result = new ArrayList<>(secondaryMergedLength);

			for (int i = 0; i < secondaryMergedLength; ++i) {

				result.add(secondaryArray.valueAt(i));
			}
		}

		return result;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// The pulse menu is inflated after the superclass has added its own items.
		getMenuInflater().inflate(R.menu.settings_pulse, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Chart items save a preference, rebuild the menu through invalidateOptionsMenu and then
		// reload the adapter that draws the chart.
		final int itemId = item.getItemId();

		if (itemId == R.id.menu_help) {

			final InfoDialogFragment helpDialogFragment

			= InfoDialogFragment.newInstance(R.string.pulse_info);

			helpDialogFragment.show(getSupportFragmentManager(), InfoDialogFragment.class.getSimpleName());

			return true;
		}
		else if (itemId == R.id.menu_pulse_chart_normalize_minute) {

			// All four grouping choices, MINUTE included, need premium; without it only a snackbar
			// is shown and the preference stays unchanged.
			if (MainActivity2.premium) {

				// needsReload is set before reloadData is called, the order used at every chart
				// reload in this class.
				prefs.edit().putString("pref_pulse_chart_normalize", "MINUTE").commit();

				invalidateOptionsMenu();

				( (PulseFragment.PulseChartAdapter) ((RecyclerView) findViewById(R.id.recycler_view)).getAdapter()).needsReload = true;
				( (PulseFragment.PulseChartAdapter) ((RecyclerView) findViewById(R.id.recycler_view)).getAdapter()).reloadData();
			}
			else {

				final View container = findViewById(R.id.pager_container);
				final Snackbar snackbar

				= Snackbar.make(container, R.string.android_support_f, Snackbar.LENGTH_LONG);
				snackbar.show();
			}
			return true;
		}
		else if (itemId == R.id.menu_pulse_chart_normalize_quarter_hour) {

			if (MainActivity2.premium) {

				prefs.edit().putString("pref_pulse_chart_normalize", "QUARTER_HOUR").apply();

				invalidateOptionsMenu();

				( (PulseFragment.PulseChartAdapter) ((RecyclerView) findViewById(R.id.recycler_view)).getAdapter()).needsReload = true;
				( (PulseFragment.PulseChartAdapter) ((RecyclerView) findViewById(R.id.recycler_view)).getAdapter()).reloadData();
			}
			else {

				final View container = findViewById(R.id.pager_container);
				final Snackbar snackbar

				= Snackbar.make(container, R.string.android_support_f, Snackbar.LENGTH_LONG);
				snackbar.show();
			}
			return true;
		}
		else if (itemId == R.id.menu_pulse_chart_normalize_half_hour) {

			if (MainActivity2.premium) {

				prefs.edit().putString("pref_pulse_chart_normalize", "HALF_HOUR").apply();

				invalidateOptionsMenu();

				( (PulseFragment.PulseChartAdapter) ((RecyclerView) findViewById(R.id.recycler_view)).getAdapter()).needsReload = true;
				( (PulseFragment.PulseChartAdapter) ((RecyclerView) findViewById(R.id.recycler_view)).getAdapter()).reloadData();
			}
			else {

				final View container = findViewById(R.id.pager_container);
				final Snackbar snackbar

				= Snackbar.make(container, R.string.android_support_f, Snackbar.LENGTH_LONG);
				snackbar.show();
			}
			return true;
		}
		else if (itemId == R.id.menu_pulse_chart_normalize_hour) {

			if (MainActivity2.premium) {

				prefs.edit().putString("pref_pulse_chart_normalize", "HOUR").commit();

				invalidateOptionsMenu();

				( (PulseFragment.PulseChartAdapter) ((RecyclerView) findViewById(R.id.recycler_view)).getAdapter()).needsReload = true;
				( (PulseFragment.PulseChartAdapter) ((RecyclerView) findViewById(R.id.recycler_view)).getAdapter()).reloadData();
			}
			else {

				final View container = findViewById(R.id.pager_container);
				final Snackbar snackbar

				= Snackbar.make(container, R.string.android_support_f, Snackbar.LENGTH_LONG);
				snackbar.show();
			}
			return true;
		}
		else if (itemId == R.id.menu_pulse_chart_type_pulse) {

			// Chart type is free to change, with no premium check.
			prefs.edit().putString("pref_pulse_chart_type", "PULSE").commit();

			invalidateOptionsMenu();

			( (PulseFragment.PulseChartAdapter) ((RecyclerView) findViewById(R.id.recycler_view)).getAdapter()).needsReload = true;
			( (PulseFragment.PulseChartAdapter) ((RecyclerView) findViewById(R.id.recycler_view)).getAdapter()).reloadData();
			return true;
		}
		else if (itemId == R.id.menu_pulse_chart_type_pulse_and_step) {

			prefs.edit().putString("pref_pulse_chart_type", "PULSE_AND_STEP").commit();

			invalidateOptionsMenu();

			( (PulseFragment.PulseChartAdapter) ((RecyclerView) findViewById(R.id.recycler_view)).getAdapter()).needsReload = true;
			( (PulseFragment.PulseChartAdapter) ((RecyclerView) findViewById(R.id.recycler_view)).getAdapter()).reloadData();
			return true;
		}
		else if (itemId == R.id.menu_pulse_chart_monthly_type_calendar) {

			// The monthly adapter is marked loading at once, but reload only runs while the
			// monthly tab, position 2, is selected.
			prefs.edit().putString("pref_pulse_chart_monthly_type", "CALENDAR").apply();

			invalidateOptionsMenu();

			( (MonthlyChartsFragment.MonthlyChartsAdapter) ((RecyclerView) findViewById(R.id.pager_container_pulse_monthly_charts)).getAdapter()).loading = true;

			if (tabLayout.getSelectedTabPosition() == 2) {

				( (MonthlyChartsFragment.MonthlyChartsAdapter) ((RecyclerView) findViewById(R.id.pager_container_pulse_monthly_charts)).getAdapter()).reload();
			}
			return true;
		}
		else if (itemId == R.id.menu_pulse_chart_monthly_type_compact) {

			prefs.edit().putString("pref_pulse_chart_monthly_type", "COMPACT").apply();

			invalidateOptionsMenu();

			( (MonthlyChartsFragment.MonthlyChartsAdapter) ((RecyclerView) findViewById(R.id.pager_container_pulse_monthly_charts)).getAdapter()).loading = true;

			if (tabLayout.getSelectedTabPosition() == 2) {

				( (MonthlyChartsFragment.MonthlyChartsAdapter) ((RecyclerView) findViewById(R.id.pager_container_pulse_monthly_charts)).getAdapter()).reload();
			}
			return true;
		}
		else if (itemId == R.id.menu_pulse_export) {

			// Export runs at once with storage permission; otherwise the request goes out and the
			// export waits for onRequestPermissionsResult.
			if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

				exportPulse();
			}
			else {

				final String permissions[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this,
					                                  permissions,
					                                  PERMISSION_ID_WRITE_EXTERNAL_STORAGE);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onBackPressed() {

		final DrawerLayout drawer = findViewById(R.id.drawer_layout);
		// An open drawer takes the back press and closes; only a closed drawer lets back leave the
		// activity.
		if (drawer.isDrawerOpen(GravityCompat.START)) {

			drawer.closeDrawer(GravityCompat.START);
		}
		else {

			super.onBackPressed();
		}
	}
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {

		if (requestCode == PERMISSION_ID_WRITE_EXTERNAL_STORAGE) {

			// Exports only when exactly one result comes back and it is granted; a denial does
			// nothing.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				exportPulse();
			}
		}
	}
	/**
	 * Handles the end of a fetch: it may chain an ACTIVITY fetch, otherwise it tears down the
	 * receiver, screen flag and progress views, then flags the pulse adapters for reload.
	 */
	public void resetFetchUi() {

		// Skipped while the activity is finishing or destroyed, or before settings exist.
		if (!isDestroyed() && !isFinishing() && MiBandageApp.getSettings() != null) {

			// After the pulse fetch, offline pulse data also needs the activity fetch.
			if (fetchType == FetchServiceHelper.FetchType.PULSE && MiBandageApp.getSettings().getPulseOffline()) {

				// This chains fetches. A finished PULSE fetch with offline pulses enabled starts
				// an ACTIVITY fetch and returns early. The receiver stays registered and the
				// screen stays on, so the second fetch's results reach the same UI. Because
				// fetchType is now ACTIVITY, that fetch's END falls through to the teardown
				// below, so the chain stops after one step.
				fetchType = FetchServiceHelper.FetchType.ACTIVITY;

				Intent fetchingIntent = new Intent(PulseActivity.this, AndroidBroadcastReceiver.class);
				fetchingIntent.setAction("hu.selronia.mibandage.action.FETCH");
				fetchingIntent.putExtra("hu.selronia.mibandage.extra.FETCH_TYPE", fetchType);

				final Intent resultBroadcast = new Intent("hu.selronia.mibandage.action.FETCH_RESULT");
				resultBroadcast.setPackage(getPackageName());
				// Built like the one in syncPulse, with request code 0 and FLAG_UPDATE_CURRENT, so
				// results come back as FETCH_RESULT to the receiver that is still registered.
				final PendingIntent fetchCallback

				= PendingIntent.getBroadcast(PulseActivity.this, 0, resultBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
				fetchingIntent.putExtra("hu.selronia.mibandage.extra.FETCH_CALL_PENDING_INTENT", fetchCallback);
				getApplicationContext().sendBroadcast(fetchingIntent);

				return;
			}
			if (fetchReceiver != null) {

				unregisterReceiver(fetchReceiver);
				fetchReceiver = null;
			}
			// Clears the keep-screen-on flag that showFetchProgress set.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Clearing fetching lets the next non-forced syncPulse run again.
			fetching = false;
			if (fab != null) {

				fab.show();
			}

			findViewById(R.id.status_container).setVisibility(View.GONE);
			progressContainer.setVisibility(View.GONE);

			// An adapter is touched only if its recycler view is in the layout; the chart reloads
			// now, while the list and monthly adapters are only flagged.
			if (MiBandageApp.getSettings() != null) {

				RecyclerView stepChartRecycler = ((RecyclerView) findViewById(R.id.recycler_view));
				if (stepChartRecycler != null) {

					( (PulseFragment.PulseChartAdapter) stepChartRecycler.getAdapter()).needsReload = true;
					( (PulseFragment.PulseChartAdapter) stepChartRecycler.getAdapter()).reloadData();
				}
				stepChartRecycler = ((RecyclerView) findViewById(R.id.pager_container_pulse_list));
				if (stepChartRecycler != null) {

					( (WeeklyStepsFragment.WeeklyStepsAdapter) stepChartRecycler.getAdapter()).autoLoad = true;
				}
				stepChartRecycler = ((RecyclerView) findViewById(R.id.pager_container_pulse_monthly_charts));
				if (stepChartRecycler != null) {

					( (MonthlyChartsFragment.MonthlyChartsAdapter) stepChartRecycler.getAdapter()).loading = true;
				}
			}
		}
	}
	/**
	 * Enters the searching state: sets fetching, keeps the screen on, makes sure the receiver
	 * exists, hides the FAB and shows an indeterminate progress bar.
	 */
	public final void showFetchProgress() {

		fetching = true;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The receiver is registered once. A second call, such as from RESTART, reuses it.
		if (fetchReceiver == null) {

			fetchReceiver = new FetchResultReceiver(this);
			final IntentFilter fetchReceiverFilter = new IntentFilter();
			fetchReceiverFilter.addAction("hu.selronia.mibandage.action.FETCH_RESULT");
			MiBandageUtils.registerAppReceiver(this, fetchReceiver, fetchReceiverFilter);
		}

		if (fab != null) {

			fab.hide();
		}

		findViewById(R.id.status_container).setVisibility(View.VISIBLE);
		statusIcon.setImageResource(R.drawable.ic_fetch_searching);
		// Stays indeterminate until a START result gives the maximum.
		progressBar.setIndeterminate(true);
		progressBar.setProgress(0);
		progressContainer.setVisibility(View.VISIBLE);
		statusText.setText(R.string.android_fetch_dialog_searching);
	}
	/**
	 * Starts a PULSE fetch through AndroidBroadcastReceiver once its checks pass; force skips only
	 * the in-progress and freshness checks, while the Bluetooth, connection, lifecycle and
	 * signature checks apply every time.
	 */
	public void syncPulse(final boolean force) {

		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (!force && fetching) {

			return;
		}
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {

			return;
		}
		if (!UIBroadcastReceiver.wasConnectedAfterLastDisconnect(PrefsHelper.getDefaultSharedPreferences(this))) {

			return;
		}
		if (isDestroyed() || isFinishing()) {

			return;
		}
		// Any value from StepChartFragment.readSignatureByte other than 1 stops the sync.
		if (StepChartFragment.readSignatureByte(this) != 1) {

			return;
		}
		// The later of the newest synchronized reading and the saved last-sync time counts as the
		// last sync.
		final PulseReading latestPulseReading = pulseDatabase.getLatestSynchronizedPulse();
		long resultSaveTime = MiBandageApp.getSettings().getLong("pref_key_pulse_synchronized_last_time", 0L);

		if (latestPulseReading != null && latestPulseReading.getTimestamp() > resultSaveTime) {

			resultSaveTime = latestPulseReading.getTimestamp();
		}
		// Without force, fetch only if the last sync is older than 45 minutes.
		if (!force && resultSaveTime >= (System.currentTimeMillis() - 2700000L)) {

			return;
		}
		// Progress is shown first, so the receiver is registered before any FETCH_RESULT can
		// arrive; a last sync 50 minutes ago gets here, one 40 minutes ago has already returned.
		showFetchProgress();
		// fetchType must be PULSE when END arrives for resetFetchUi to chain the ACTIVITY fetch.
		fetchType = FetchServiceHelper.FetchType.PULSE;

		Intent fetchingIntent = new Intent(PulseActivity.this, AndroidBroadcastReceiver.class);
		fetchingIntent.setAction("hu.selronia.mibandage.action.FETCH");
		fetchingIntent.putExtra("hu.selronia.mibandage.extra.FETCH_TYPE", fetchType);

		final Intent resultBroadcast = new Intent("hu.selronia.mibandage.action.FETCH_RESULT");
		resultBroadcast.setPackage(getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT; resetFetchUi builds the same PendingIntent for
		// the chained fetch.
		final PendingIntent pendingIntent

		= PendingIntent.getBroadcast(PulseActivity.this, 0, resultBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
		fetchingIntent.putExtra("hu.selronia.mibandage.extra.FETCH_CALL_PENDING_INTENT", pendingIntent);
		getApplicationContext().sendBroadcast(fetchingIntent);
	}
	/**
	 * Feeds ViewPager2 six fixed fragments built once in the constructor; onDestroy removes them
	 * by tag and nulls the fields.
	 */
	public static class PulsePagerAdapter

	extends FragmentStateAdapter {

		/**
		 * Weak references keep the adapter from holding the manager and pager alive; onDestroy
		 * reads and then clears them.
		 */
		public WeakReference<FragmentManager> fragmentManagerRef;
		public WeakReference<ViewPager2> viewPagerRef;

		public PulseFragment pulseChartFragment;
		public WeeklyStepsFragment pulseListFragment;
		public MonthlyChartsFragment monthlyFragment;
		public PulseContinuousSettingsFragment dailyFragment;
		public PulseSettingsFragment summaryFragment;
		public PulseOfflineSettingsFragment detailFragment;

		public PulsePagerAdapter(final FragmentActivity fragment, final FragmentManager fm, final ViewPager2 pager) {

			super(fragment);

			fragmentManagerRef = new WeakReference<>(fm);
			viewPagerRef = new WeakReference<>(pager);

			// Fragments restored by the manager are found by their "f" plus position tags and
			// reused; a new instance is made only when none is found.
			pulseChartFragment = (PulseFragment) fm.findFragmentByTag("f" + 0);

			if (pulseChartFragment == null) {

				pulseChartFragment = new PulseFragment();
			}
			pulseListFragment = (WeeklyStepsFragment) fm.findFragmentByTag("f" + 1);

			if (pulseListFragment == null) {

				pulseListFragment = new WeeklyStepsFragment();
			}
			monthlyFragment = (MonthlyChartsFragment) fm.findFragmentByTag("f" + 2);

			if (monthlyFragment == null) {

				monthlyFragment = new MonthlyChartsFragment();
			}
			dailyFragment = (PulseContinuousSettingsFragment) fm.findFragmentByTag("f" + 3);

			if (dailyFragment == null) {

				dailyFragment = new PulseContinuousSettingsFragment();
			}
			summaryFragment = (PulseSettingsFragment) fm.findFragmentByTag("f" + 4);

			if (summaryFragment == null) {

				summaryFragment = new PulseSettingsFragment();
			}
			detailFragment = (PulseOfflineSettingsFragment) fm.findFragmentByTag("f" + 5);

			if (detailFragment == null) {

				detailFragment = new PulseOfflineSettingsFragment();
			}
		}
		@Override
		public int getItemCount() {

			// Six pages, matching positions 0 to 5 in createFragment and the six tags removed in
			// onDestroy.
			return 6;
		}
		@Override
		public Fragment createFragment(final int position) {

			// Returns the instance built in the constructor, so each position keeps one fragment;
			// positions outside 0 to 5 return null.
			switch (position) {

				case 0:

					return pulseChartFragment;

				case 1:

					return pulseListFragment;

				case 2:

					return monthlyFragment;

				case 3:

					return dailyFragment;

				case 4:

					return summaryFragment;

				case 5:

					return detailFragment;

				default:

					return null;
			}
		}
	}
	/**
	 * Turns FETCH_RESULT broadcasts into progress and status text on the activity, held weakly so
	 * a pending broadcast cannot keep a destroyed activity alive.
	 */
	public static class FetchResultReceiver

	extends BroadcastReceiver {

		/**
		 * Save time formatted at SAVE_START and reused in each SAVE status line after it.
		 */
		public String lastSyncText;
		public final WeakReference<PulseActivity> activityRef;

		public FetchResultReceiver(final PulseActivity activity) {

			super();

			activityRef = new WeakReference<>(activity);
		}
		@Override
		public void onReceive(final Context context, final Intent intent) {

			final PulseActivity activityContext = activityRef.get();

			// Broadcasts that arrive after the activity is gone, or before its progress bar is
			// bound, are ignored.
			if (activityContext != null && activityContext.progressBar != null) {

				switch (intent.getAction()) {

					case "hu.selronia.mibandage.action.FETCH_RESULT":

						final FetchServiceHelper.FetchState type = ((FetchServiceHelper.FetchState) intent.getSerializableExtra("hu.selronia.mibandage.extra.FETCH_RESULT_STATE"));

						// A result that carries no state is ignored.
						if (type == null) {

							return;
						}
						// The data value is 0 when the extra is absent.
						final int value = intent.getIntExtra("hu.selronia.mibandage.extra.FETCH_RESULT_DATA", 0);

						switch (type) {

							case START:

								if (activityContext.progressBar != null) {

									// START makes the bar determinate, with value as the total;
									// the percent is 100 times progress over max, cast to int, so
									// 30 of 120 shows 25 and START itself shows 0.
									activityContext.progressBar.setIndeterminate(false);
									activityContext.progressBar.setProgress(0);
									activityContext.progressBar.setMax(value);

									activityContext.statusIcon.setImageResource(R.drawable.ic_find_in_page);
									activityContext.statusText.setText(activityContext.getString(R.string.android_fetch_dialog_searching_progress,
											( (int) (100D * activityContext.progressBar.getProgress() / activityContext.progressBar.getMax()))));
								}
								break;

							case DATA:

								if (activityContext.progressBar != null) {

									// The DATA value is an absolute position, turned into a
									// delta for incrementProgressBy. At progress 40, a value of 55
									// adds 15.
									final int increment = value - activityContext.progressBar.getProgress();

									activityContext.progressBar.incrementProgressBy(increment);

									final Editable statusText = activityContext.statusText.getEditableText();

									statusText.replace(0, statusText.length(),

										       activityContext.getString(R.string.android_fetch_dialog_searching_progress,
												 ( (int) (100D * activityContext.progressBar.getProgress() / activityContext.progressBar.getMax()))));
								}
								break;

							case SAVE_START:

								if (activityContext.progressBar != null) {

									final long resultSaveTime = intent.getLongExtra("hu.selronia.mibandage.extra.FETCH_RESULT_SAVE_TIME", 0L);

									// A save time from today shows only the time; an older one
									// shows the abbreviated weekday and date without the year.
									if (DateUtils.isToday(resultSaveTime)) {

										lastSyncText = DateUtils.formatDateTime(
											activityContext,
											resultSaveTime,
											DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
									}
									else {

										lastSyncText = DateUtils.formatDateTime(
											activityContext,
											resultSaveTime,
											DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
									// SAVE_START starts the download phase. Progress restarts at 0
									// and value becomes the new maximum. lastSyncText is kept for
									// the SAVE updates that follow.
									activityContext.progressBar.setProgress(0);
									activityContext.progressBar.setMax(value);

									activityContext.statusIcon.setImageResource(R.drawable.ic_fetch_downloading);

									final Editable statusText = activityContext.statusText.getEditableText();

									statusText.replace(0, statusText.length(),

										       activityContext.getString(R.string.android_fetch_dialog_downloading_progress,
												 ( (int) (100D * activityContext.progressBar.getProgress() / activityContext.progressBar.getMax())),
												 lastSyncText));
								}
								break;

							case SAVE:

								if (activityContext.progressBar != null) {

									// SAVE also carries an absolute position, which is set
									// directly rather than added.
									activityContext.progressBar.setProgress(value);

									final Editable statusText = activityContext.statusText.getEditableText();

									statusText.replace(0, statusText.length(),

										       activityContext.getString(R.string.android_fetch_dialog_downloading_progress,
												 ( (int) (100D * activityContext.progressBar.getProgress() / activityContext.progressBar.getMax())),
												 lastSyncText));
								}
								break;

							case END:

								if (activityContext.progressBar != null) {

									// resetFetchUi may start the chained ACTIVITY fetch instead of
									// taking the UI down.
									activityContext.resetFetchUi();
								}
								break;

							case RESTART:

								if (activityContext.progressBar != null) {

									// Back to the searching state; the existing receiver is kept
									// because fetchReceiver is not null.
									activityContext.showFetchProgress();
								}
								break;
						}
						break;

					default:

						// Any other action ends the fetch UI and is logged as an error; the
						// console line is written only while the band session is connected.
						activityContext.resetFetchUi();

						if (MiBandSessionState.isConnected()) {

							Log.e("MiBandage", "INVALID ARGUMENT: " + intent.getAction());
						}
						MiBandageApp.logError("StepActivity.fetchType()" + FetchServiceHelper.FetchType.ACTIVITY,
							                                  new IllegalArgumentException("INVALID ARGUMENT: " + intent.getAction()));
						break;
				}
			}
		}
	}
}
