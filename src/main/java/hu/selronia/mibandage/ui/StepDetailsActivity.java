/*
 * Shows one day's step details by hosting a StepDetailsFragment under a toolbar, handing it the
 * DailyPeriod received in the launching intent. Chart options (tracker type, normalization
 * interval, activity filter and sort order) are kept as strings in the inherited prefs.
 * onCreateOptionsMenu reads those strings to choose each menu item's icon and title.
 * onOptionsItemSelected writes a new value, rebuilds the menu and asks the fragment to redraw its
 * chart. Every option except tracker type can be changed only when the intent marked the user as
 * premium; otherwise a snackbar appears and nothing is stored.
 */
package hu.selronia.mibandage.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.R;
import unnamed.DailyPeriod;
import unnamed.InfoDialogFragment;
import unnamed.StepDetailsFragment;
import unnamed.ThemeAwareBaseActivity;

/**
 * The menu resource, the layout and the fragment container id must all match the ids used here,
 * because each handler looks its views up by id.
 */
public final class StepDetailsActivity extends ThemeAwareBaseActivity {
	/**
	 * Static, so one value is shared by every instance in the process; each onCreate overwrites it
	 * from the launching intent, defaulting to false when the extra is missing.
	 */
	public static boolean premium;
	/**
	 * Null when the intent carries no DailyPeriod extra; in that case the fragment is created
	 * without an arguments bundle.
	 */
	public DailyPeriod stepDetails;
	
	/**
	 * Makes the toolbar's Up arrow act exactly like the back button, returning to whatever screen
	 * opened this one; returning true marks the navigation as handled.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The enter transition stays postponed until supportStartPostponedEnterTransition is
		// called, which this class never does itself.
		supportPostponeEnterTransition();
		
		// The same extra key is reused below as the fragment's argument key, so the fragment reads
		// it under the name the intent used.
		stepDetails = (DailyPeriod)getIntent().getSerializableExtra("hu.selronia.mibandage.extra.STEP_DETAILS_ARGUMENT");
		premium = getIntent().getBooleanExtra("hu.selronia.mibandage.extra.STEP_DETAILS_ARGUMENT_PREMIUM", false);
		
		setContentView(R.layout.activity_base__common);
		
		final Toolbar toolbar = findViewById(R.id.activity_base__common__toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getTitle());
		getSupportActionBar().setHomeActionContentDescription(R.string.base_hometitle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// After a configuration change the fragment manager restores the existing fragment into
		// R.id.base_fragment, so adding another here would stack a duplicate; only a first
		// creation adds one.
		if ((StepDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.base_fragment) == null) {
			final FragmentManager fragmentManager = getSupportFragmentManager();
			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			final Fragment fragment = new StepDetailsFragment();
			if (stepDetails != null) {
				final Bundle arguments = new Bundle();
				arguments.putSerializable("hu.selronia.mibandage.extra.STEP_DETAILS_ARGUMENT", stepDetails);
				fragment.setArguments(arguments);
			}
			// The tag "StepDetailsFragment" lets the fragment be found by tag as well as by
			// container id.
			transaction.add(R.id.base_fragment, fragment, "StepDetailsFragment");
			transaction.commit();
		}
		
		// Non-premium users cannot pick a sort order, so any stored order other than SORT_TIME_ASC
		// (for example SORT_STEP_DESC saved while premium) is reset to the default before the menu
		// is built.
		if (!premium && !prefs.getString("pref_step_chart_sort", "SORT_TIME_ASC").equals("SORT_TIME_ASC"))
			prefs.edit().putString("pref_step_chart_sort", "SORT_TIME_ASC").apply();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// setOptionalIconsVisible makes the icons appear next to overflow menu entries as well, so
		// the state icons set below are shown there too.
		if (menu instanceof MenuBuilder)
			((MenuBuilder)menu).setOptionalIconsVisible(true);
		
		getMenuInflater().inflate(R.menu.menu_activity_step_details, menu);
		
		// Each switch below has no default branch: a stored value it does not recognise leaves
		// that item with the icon and title inflated from the menu XML.
		switch (prefs.getString("pref_step_chart_tracker_type", "STEP")) {
			case "STEP":
				menu.findItem(R.id.menu_activity_step_details__tracker_type).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_directions_walk));
				menu.findItem(R.id.menu_activity_step_details__tracker_type).setTitle(getString(R.string.menu_activity_step_details__tracker_type__step_long));
				break;
			case "DISTANCE":
				menu.findItem(R.id.menu_activity_step_details__tracker_type).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_directions_run));
				menu.findItem(R.id.menu_activity_step_details__tracker_type).setTitle(getString(R.string.menu_activity_step_details__tracker_type__distance_long));
				break;
			case "CALORIE":
				menu.findItem(R.id.menu_activity_step_details__tracker_type).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_local_fire_department));
				menu.findItem(R.id.menu_activity_step_details__tracker_type).setTitle(getString(R.string.menu_activity_step_details__tracker_type__calorie_long));
				break;
		}
		
		// The fallback "MINUTE" matches the first case, so a user who never chose an interval sees
		// the plain clock icon; a stored "HOUR" picks ic_clock_60 and the hour title instead.
		switch (prefs.getString("pref_step_chart_normalize", "MINUTE")) {
			case "MINUTE":
				menu.findItem(R.id.menu_activity_step_details__normalize).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_clock));
				menu.findItem(R.id.menu_activity_step_details__normalize).setTitle(getString(R.string.menu_activity_step_details__normalize__minute_long));
				break;
			case "QUARTER_HOUR":
				menu.findItem(R.id.menu_activity_step_details__normalize).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_clock_15));
				menu.findItem(R.id.menu_activity_step_details__normalize).setTitle(getString(R.string.menu_activity_step_details__normalize__quarter_hour_long));
				break;
			case "HALF_HOUR":
				menu.findItem(R.id.menu_activity_step_details__normalize).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_clock_30));
				menu.findItem(R.id.menu_activity_step_details__normalize).setTitle(getString(R.string.menu_activity_step_details__normalize__half_hour_long));
				break;
			case "HOUR":
				menu.findItem(R.id.menu_activity_step_details__normalize).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_clock_60));
				menu.findItem(R.id.menu_activity_step_details__normalize).setTitle(getString(R.string.menu_activity_step_details__normalize__hour_long));
				break;
		}
		
		// Only two activity filter states exist, "NO" and "ACTIVE"; the item shows a close icon
		// when no filtering is applied.
		switch (prefs.getString("pref_step_chart_filter_activity", "NO")) {
			case "NO":
				menu.findItem(R.id.menu_activity_step_details__filter_activity).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_close));
				menu.findItem(R.id.menu_activity_step_details__filter_activity).setTitle(getString(R.string.menu_activity_step_details__filter_activity__no_long));
				break;
			case "ACTIVE":
				menu.findItem(R.id.menu_activity_step_details__filter_activity).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_filter_activity_active));
				menu.findItem(R.id.menu_activity_step_details__filter_activity).setTitle(getString(R.string.menu_activity_step_details__filter_activity__active_long));
				break;
		}
		
		// After the reset in onCreate, a non-premium user always lands in the SORT_TIME_ASC case
		// here.
		switch (prefs.getString("pref_step_chart_sort", "SORT_TIME_ASC")) {
			case "SORT_TIME_ASC":
				menu.findItem(R.id.menu_activity_step_details__filter_sort).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_access_alarm_asc));
				menu.findItem(R.id.menu_activity_step_details__filter_sort).setTitle(getString(R.string.menu_activity_step_details__filter_sort__time_asc_long));
				break;
			case "SORT_TIME_DESC":
				menu.findItem(R.id.menu_activity_step_details__filter_sort).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_access_alarm_desc));
				menu.findItem(R.id.menu_activity_step_details__filter_sort).setTitle(getString(R.string.menu_activity_step_details__filter_sort__time_desc_long));
				break;
			case "SORT_STEP_ASC":
				menu.findItem(R.id.menu_activity_step_details__filter_sort).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_directions_walk_asc));
				menu.findItem(R.id.menu_activity_step_details__filter_sort).setTitle(getString(R.string.menu_activity_step_details__filter_sort__step_asc_long));
				break;
			case "SORT_STEP_DESC":
				menu.findItem(R.id.menu_activity_step_details__filter_sort).setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_directions_walk_desc));
				menu.findItem(R.id.menu_activity_step_details__filter_sort).setTitle(getString(R.string.menu_activity_step_details__filter_sort__step_desc_long));
				break;
		}
		
		return true;
	}
	
	/**
	 * Each branch follows the same order: store the choice, call invalidateOptionsMenu so
	 * onCreateOptionsMenu runs again and shows the new icon and title, then refresh the chart.
	 * apply() updates the in-memory preferences at once, so the menu rebuild and the chart refresh
	 * both read the new value even though the disk write happens later.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The help dialog is tagged with its own class name in the fragment manager.
		if (item.getItemId() == R.id.menu_activity_step_details__info) {
			InfoDialogFragment.newInstance(R.string.help_step_details)
					.show(getSupportFragmentManager(), InfoDialogFragment.class.getSimpleName());
			
			return true;
		} else if (item.getItemId() == R.id.menu_activity_step_details__tracker_type__step) {
			prefs.edit().putString("pref_step_chart_tracker_type", "STEP").apply();
			
			invalidateOptionsMenu();
			((StepDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.base_fragment)).refreshChart(false);
			// Tracker type branches also invalidate the activity layout so the whole screen is
			// redrawn, which the premium options below do not do.
			findViewById(R.id.activity_layout).invalidate();
			
			return true;
		} else if (item.getItemId() == R.id.menu_activity_step_details__tracker_type__distance) {
			prefs.edit().putString("pref_step_chart_tracker_type", "DISTANCE").apply();
			
			invalidateOptionsMenu();
			((StepDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.base_fragment)).refreshChart(false);
			findViewById(R.id.activity_layout).invalidate();
			
			return true;
		} else if (item.getItemId() == R.id.menu_activity_step_details__tracker_type__calorie) {
			prefs.edit().putString("pref_step_chart_tracker_type", "CALORIE").apply();
			
			invalidateOptionsMenu();
			((StepDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.base_fragment)).refreshChart(false);
			findViewById(R.id.activity_layout).invalidate();
			
			return true;
		} else if (item.getItemId() == R.id.menu_activity_step_details__normalize__minute) {
			if (premium) {
				prefs.edit().putString("pref_step_chart_normalize", "MINUTE").apply();
				
				invalidateOptionsMenu();
				((StepDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.base_fragment)).refreshChart(false);
			} else {
				// The snackbar is anchored to the coordinator layout so it appears at the bottom
				// of this screen.
				Snackbar.make(findViewById(R.id.coordinator_layout), R.string.alert_premium_required, Snackbar.LENGTH_LONG).show();
			}
			
			return true;
		} else if (item.getItemId() == R.id.menu_activity_step_details__normalize__quarter_hour) {
			if (premium) {
				prefs.edit().putString("pref_step_chart_normalize", "QUARTER_HOUR").apply();
				
				invalidateOptionsMenu();
				((StepDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.base_fragment)).refreshChart(false);
			} else {
				Snackbar.make(findViewById(R.id.coordinator_layout), R.string.alert_premium_required, Snackbar.LENGTH_LONG).show();
			}
			
			return true;
		} else if (item.getItemId() == R.id.menu_activity_step_details__normalize__half_hour) {
			if (premium) {
				prefs.edit().putString("pref_step_chart_normalize", "HALF_HOUR").apply();
				
				invalidateOptionsMenu();
				((StepDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.base_fragment)).refreshChart(false);
			} else {
				Snackbar.make(findViewById(R.id.coordinator_layout), R.string.alert_premium_required, Snackbar.LENGTH_LONG).show();
			}
			
			return true;
		} else if (item.getItemId() == R.id.menu_activity_step_details__normalize__hour) {
			if (premium) {
				prefs.edit().putString("pref_step_chart_normalize", "HOUR").apply();
				
				invalidateOptionsMenu();
				((StepDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.base_fragment)).refreshChart(false);
			} else {
				Snackbar.make(findViewById(R.id.coordinator_layout), R.string.alert_premium_required, Snackbar.LENGTH_LONG).show();
			}
			
			return true;
		} else if (item.getItemId() == R.id.menu_activity_step_details__filter_activity__no) {
			if (premium) {
				prefs.edit().putString("pref_step_chart_filter_activity", "NO").apply();
				
				invalidateOptionsMenu();
				((StepDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.base_fragment)).refreshChart(false);
			} else {
				Snackbar.make(findViewById(R.id.coordinator_layout), R.string.alert_premium_required, Snackbar.LENGTH_LONG).show();
			}
			
			return true;
		} else if (item.getItemId() == R.id.menu_activity_step_details__filter_activity__active) {
			if (premium) {
				prefs.edit().putString("pref_step_chart_filter_activity", "ACTIVE").apply();
				
				invalidateOptionsMenu();
				((StepDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.base_fragment)).refreshChart(false);
			} else {
				Snackbar.make(findViewById(R.id.coordinator_layout), R.string.alert_premium_required, Snackbar.LENGTH_LONG).show();
			}
			
			return true;
		} else if (item.getItemId() == R.id.menu_activity_step_details__filter_sort__time_asc) {
			if (premium) {
				prefs.edit().putString("pref_step_chart_sort", "SORT_TIME_ASC").apply();
				
				invalidateOptionsMenu();
				((StepDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.base_fragment)).refreshChart(false);
			} else {
				Snackbar.make(findViewById(R.id.coordinator_layout), R.string.alert_premium_required, Snackbar.LENGTH_LONG).show();
			}
			
			return true;
		} else if (item.getItemId() == R.id.menu_activity_step_details__filter_sort__time_desc) {
			if (premium) {
				prefs.edit().putString("pref_step_chart_sort", "SORT_TIME_DESC").apply();
				
				invalidateOptionsMenu();
				((StepDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.base_fragment)).refreshChart(false);
			} else {
				Snackbar.make(findViewById(R.id.coordinator_layout), R.string.alert_premium_required, Snackbar.LENGTH_LONG).show();
			}
			
			return true;
		} else if (item.getItemId() == R.id.menu_activity_step_details__filter_sort__step_asc) {
			if (premium) {
				prefs.edit().putString("pref_step_chart_sort", "SORT_STEP_ASC").apply();
				
				invalidateOptionsMenu();
				((StepDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.base_fragment)).refreshChart(false);
			} else {
				Snackbar.make(findViewById(R.id.coordinator_layout), R.string.alert_premium_required, Snackbar.LENGTH_LONG).show();
			}
			
			return true;
		} else if (item.getItemId() == R.id.menu_activity_step_details__filter_sort__step_desc) {
			if (premium) {
				prefs.edit().putString("pref_step_chart_sort", "SORT_STEP_DESC").apply();
				
				invalidateOptionsMenu();
				((StepDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.base_fragment)).refreshChart(false);
			} else {
				Snackbar.make(findViewById(R.id.coordinator_layout), R.string.alert_premium_required, Snackbar.LENGTH_LONG).show();
			}
			
			// Ids not matched above, such as the home button, fall through to the superclass.
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}
}
