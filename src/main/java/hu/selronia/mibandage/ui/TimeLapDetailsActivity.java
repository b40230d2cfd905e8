/*
 * Shows one time lap entry passed in the starting intent by hosting a details fragment under a
 * toolbar with an up arrow. On creation it reads the entry and a premium flag from the intent and
 * adds the fragment once. Without premium, it also forces the chart sort preference back to time
 * ascending. The options menu shows the current sort as the icon and title of a single item.
 * Picking a sort, allowed only with premium, stores it in the shared preferences, rebuilds the
 * menu and asks the fragment to update; without premium a snackbar is shown instead.
 */
package hu.selronia.mibandage.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.R;

import unnamed.ThemeAwareBaseActivity;
import unnamed.TimeLap;
import unnamed.TimeLapDetailsFragment;

/**
 * Time Lap details activity.
 */
public final class TimeLapDetailsActivity extends ThemeAwareBaseActivity {
  /** Premium state passed with the starting intent. */
  public static boolean premiumUnlocked = false;
  /** The reference entry. */
  public TimeLap entry;

  @Override
  public boolean onSupportNavigateUp() {
    // Up navigation behaves exactly like the back button.
    this.onBackPressed();

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The enter transition stays postponed until startPostponedEnterTransition is called for this
    // activity.
    this.supportPostponeEnterTransition();

    this.entry =
        (TimeLap) this.getIntent()
            .getSerializableExtra("hu.selronia.mibandage.extra.TIME_LAP_DETAILS_ARGUMENT");

    // Static, so the value is shared by every instance and overwritten on each creation; a missing
    // extra counts as not premium.
    TimeLapDetailsActivity.premiumUnlocked = this.getIntent()
        .getBooleanExtra("hu.selronia.mibandage.extra.TIME_LAP_DETAILS_ARGUMENT_PREMIUM", false);

    this.setContentView(R.layout.activity_time_lap_details);
    this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
    ActionBar actionBar = this.getSupportActionBar();
    actionBar.setTitle(this.getTitle());
    actionBar.setSubtitle(R.string.desc_time_lap);
    actionBar.setDisplayHomeAsUpEnabled(true);

    FragmentManager fragmentManager = this.getSupportFragmentManager();
    TimeLapDetailsFragment details =
        (TimeLapDetailsFragment) fragmentManager.findFragmentById(R.id.content_container);
    // After recreation the fragment manager restores the existing fragment, so a new one is added
    // only when none is found, avoiding a duplicate.
    if (details == null) {
      FragmentTransaction ftb = fragmentManager.beginTransaction();
      details = new TimeLapDetailsFragment();
      // The entry is passed on under the same key the intent used; without an entry the fragment
      // gets no arguments.
      if (this.entry != null) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(
            "hu.selronia.mibandage.extra.TIME_LAP_DETAILS_ARGUMENT", this.entry);
        details.setArguments(arguments);
      }

      ftb.add(R.id.content_container, details, "TimeLapDetailsFragment");
      ftb.commit();
    }

    // Without premium only the default sort order is allowed
    if (!premiumUnlocked &&
        !prefs.getString("pref_time_lap_chart_sort",
            "SORT_TIME_ASC").equals("SORT_TIME_ASC")) {
      // Any stored value other than the default is overwritten, so the menu and the fragment then
      // see SORT_TIME_ASC.
      prefs.edit()
          .putString("pref_time_lap_chart_sort", "SORT_TIME_ASC")
          .apply();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // MenuBuilder is the support library's menu class; enabling optional icons also shows icons on
    // overflow items.
    if (menu instanceof MenuBuilder) {
      ((MenuBuilder) menu).setOptionalIconsVisible(true);
    }
    this.getMenuInflater().inflate(R.menu.time_lap_chart_menu, menu);

    // The stored sort picks the icon and title of the one sort item; an unknown value leaves the
    // item as inflated.
    String timeLapChartSort = prefs.getString(
        "pref_time_lap_chart_sort",
        "SORT_TIME_ASC");
    MenuItem selectedMenuItem;
    switch (timeLapChartSort) {
      case "SORT_LAP_ASC":
        selectedMenuItem = menu.findItem(R.id.option_time_lap_chart_option);
        selectedMenuItem.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_sort_lap_asc_white_24dp));
        selectedMenuItem.setTitle(this.getString(R.string.option_time_lap_chart_lap_asc));
        break;
      case "SORT_LAP_DESC":
        selectedMenuItem = menu.findItem(R.id.option_time_lap_chart_option);
        selectedMenuItem.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_sort_lap_desc_white_24dp));
        selectedMenuItem.setTitle(this.getString(R.string.option_time_lap_chart_lap_desc));
        break;
      case "SORT_TIME_DESC":
        selectedMenuItem = menu.findItem(R.id.option_time_lap_chart_option);
        selectedMenuItem.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_sort_time_desc_white_24dp));
        selectedMenuItem.setTitle(this.getString(R.string.option_time_lap_chart_time_desc));
        break;
      case "SORT_TIME_ASC":
        selectedMenuItem = menu.findItem(R.id.option_time_lap_chart_option);
        selectedMenuItem.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_sort_time_asc_white_24dp));
        selectedMenuItem.setTitle(this.getString(R.string.option_time_lap_chart_time_asc));
        break;
      default:
        break;
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // run first holds the item id and is then reused in each sort branch as a premium flag, 1 or
    // 0.
    int run = item.getItemId();
    // All four sort choices, the default included, follow the same path and require premium.
    if (run == R.id.option_time_lap_chart_time_asc) {
      if (TimeLapDetailsActivity.premiumUnlocked) {
        run = 1;
      } else {
        run = 0;
      }

      if (run != 0) {

        prefs.edit()
            .putString("pref_time_lap_chart_sort",
                "SORT_TIME_ASC")
            .apply();

        // Invalidating makes onCreateOptionsMenu run again, so the sort item shows the newly
        // stored choice.
        this.invalidateOptionsMenu();

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        TimeLapDetailsFragment timeLapDetailsFragment =
            (TimeLapDetailsFragment) fragmentManager.findFragmentById(R.id.content_container);
        // apply updates the in-memory preferences at once, so the sort stored just above is
        // already visible when the fragment updates.
        timeLapDetailsFragment.updateDetails();
      } else {
        Snackbar.make(this.findViewById(R.id.main_content), R.string.info_premium_landscape, Snackbar.LENGTH_LONG)
            .show();
      }
      // Returning true marks the item as handled, also when only the snackbar was shown.
      return true;
    } else if (run == R.id.option_time_lap_chart_time_desc) {
      if (TimeLapDetailsActivity.premiumUnlocked) {
        run = 1;
      } else {
        run = 0;
      }

      if (run != 0) {

        prefs.edit()
            .putString("pref_time_lap_chart_sort",
                "SORT_TIME_DESC")
            .apply();

        this.invalidateOptionsMenu();

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        TimeLapDetailsFragment timeLapDetailsFragment =
            (TimeLapDetailsFragment) fragmentManager.findFragmentById(R.id.content_container);
        timeLapDetailsFragment.updateDetails();
      } else {
        Snackbar.make(this.findViewById(R.id.main_content),
            R.string.info_premium_landscape, Snackbar.LENGTH_LONG)
            .show();
      }
      return true;
    } else if (run == R.id.option_time_lap_chart_lap_asc) {
      if (TimeLapDetailsActivity.premiumUnlocked) {
        run = 1;
      } else {
        run = 0;
      }

      if (run != 0) {

        prefs.edit()
            .putString("pref_time_lap_chart_sort",
                "SORT_LAP_ASC")
            .apply();

        this.invalidateOptionsMenu();

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        TimeLapDetailsFragment timeLapDetailsFragment =
            (TimeLapDetailsFragment) fragmentManager.findFragmentById(R.id.content_container);
        timeLapDetailsFragment.updateDetails();
      } else {
        Snackbar.make(this.findViewById(R.id.main_content),
            R.string.info_premium_landscape, Snackbar.LENGTH_LONG)
            .show();
      }
      return true;
    } else if (run == R.id.option_time_lap_chart_lap_desc) {
      if (TimeLapDetailsActivity.premiumUnlocked) {
        run = 1;
      } else {
        run = 0;
      }

      if (run != 0) {

        prefs.edit()
            .putString("pref_time_lap_chart_sort",
                "SORT_LAP_DESC")
            .apply();

        this.invalidateOptionsMenu();

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        TimeLapDetailsFragment timeLapDetailsFragment =
            (TimeLapDetailsFragment) fragmentManager.findFragmentById(R.id.content_container);
        timeLapDetailsFragment.updateDetails();
      } else {
        Snackbar.make(this.findViewById(R.id.main_content),
            R.string.info_premium_landscape, Snackbar.LENGTH_LONG)
            .show();
      }
      return true;
    }

    // Other items, such as home, are left to the base class.
    return super.onOptionsItemSelected(item);
  }
}
