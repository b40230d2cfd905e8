/*
 * Shows a pulse details screen in a hosted fragment and lets the toolbar menu switch chart type,
 * time normalization and sort order. onCreate reads the period and the premium flag from the
 * launching intent, installs PulseDetailsFragment once, and sets a default result telling the
 * caller no refresh is needed. The chosen options live in the inherited prefs store:
 * onCreateOptionsMenu reads them to pick each menu item's icon and title, and
 * onOptionsItemSelected writes them, rebuilds the menu and asks the fragment to redraw.
 * Normalization and sort choices are applied only when isPremium is set; otherwise a snackbar is
 * shown.
 */
package hu.selronia.mibandage.ui;

import android.app.Activity;
import android.content.Intent;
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
import unnamed.PulseDetailsFragment;
import unnamed.PulseSettingsFragment;
import unnamed.ThemeAwareBaseActivity;

/**
 * Activity to display pulse details
 * 
 */
public class PulseDetailsActivity extends ThemeAwareBaseActivity {
  
  /**
   * Static, so one value is shared by every instance; each onCreate overwrites it from the intent
   * (false when the extra is absent) and onOptionsItemSelected reads it to gate normalization and
   * sort changes.
   */
  public static boolean isPremium = false;

  /** The pulse details. */
  public DailyPeriod      pulseDetails;

  /**
   * Treats the toolbar's up arrow as back, so the screen closes with whatever result was last set
   * by onCreate or sendRefreshResult.
   */
  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    supportPostponeEnterTransition();

    // Null when the launching intent carries no such extra; in that case the fragment below is
    // created without arguments.
    pulseDetails = (DailyPeriod) getIntent().getSerializableExtra("hu.selronia.mibandage.extra.PULSE_DETAILS_ARGUMENT");
    isPremium = getIntent().getBooleanExtra("hu.selronia.mibandage.extra.PULSE_DETAILS_ARGUMENT_PREMIUM", false);
    
    setContentView(R.layout.activity_pulse_details);

    // The layout must contain tb_toolbar; it becomes the action bar, so the getSupportActionBar
    // calls below return a non-null bar.
    final Toolbar toolbar = findViewById(R.id.tb_toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle(getTitle());
    getSupportActionBar().setHomeActionContentDescription(R.string.content_description_back);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    /* Create a details fragment instance */
    PulseDetailsFragment fragment = (PulseDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fl_pulse_details_container);
    // After a configuration change the FragmentManager restores the fragment into the container,
    // so a new one is created only when none is there, avoiding a second copy.
    if (fragment == null) {
      FragmentManager supportFragmentManager = getSupportFragmentManager();
      FragmentTransaction transaction = supportFragmentManager.beginTransaction();
      Fragment newFragment = new PulseDetailsFragment();
      if (pulseDetails != null) {
        Bundle arguments = new Bundle();
        // The fragment receives the period under the same key the activity read it with.
        arguments.putSerializable("hu.selronia.mibandage.extra.PULSE_DETAILS_ARGUMENT", pulseDetails);
        newFragment.setArguments(arguments);
      }
      // The tag also lets the fragment be found by name; later lookups in this class use the
      // container id instead.
      transaction.replace(R.id.fl_pulse_details_container, newFragment, "PulseDetailsFragment");
      transaction.commit();
    }
    
    //Tell the caller whether a refresh is needed
    Intent data = new Intent();
    // Default result: RESULT_OK with NEED_REFRESH false, so leaving without changing chart options
    // tells the caller not to reload; sendRefreshResult replaces it with true.
    data.putExtra("hu.selronia.mibandage.extra.NEED_REFRESH", false);
    setResult(Activity.RESULT_OK, data);

    //Close the screen unless the check character matches
    if (PulseSettingsFragment.signatureCharAt(this, 234) != '4') {
      // The result set above is already in place, so the caller still receives RESULT_OK with
      // NEED_REFRESH false when the screen closes here.
      finish();
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // prefs is inherited from ThemeAwareBaseActivity; each block below reads one stored option and
    // sets the matching item's icon and title.
    getMenuInflater().inflate(R.menu.menu_pulse_details, menu);
    // Lets icons show for items placed in the overflow menu, which otherwise display text only.
    if (menu instanceof MenuBuilder) {
      ((MenuBuilder) menu).setOptionalIconsVisible(true);
    }
    
    // Toggle pulse chart type selection
    String chartType = prefs.getString("pref_pulse_chart_type", "PULSE");
    // A stored value that matches no case leaves the icon and title defined in menu_pulse_details;
    // for example "PULSE", also the default when nothing is stored, picks the show-chart icon.
    MenuItem chartItem = menu.findItem(R.id.action_pulse_chart_type);
    switch (chartType) {
      case "PULSE":
        chartItem.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_show_chart_white_24dp));
        chartItem.setTitle(getString(R.string.action_pulse_chart_type_pulse));
        break;
      case "PULSE_AND_STEP":
        chartItem.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_timeline_white_24dp));
        chartItem.setTitle(getString(R.string.action_pulse_chart_type_pulse_and_step));
        break;
    }
    
    // Toggle normalize item selection
    String chartNormalize = prefs.getString("pref_pulse_chart_normalize", "MINUTE");
    MenuItem normalizeItem = menu.findItem(R.id.action_pulse_chart_normalize);
    switch (chartNormalize) {
      case "MINUTE":
        normalizeItem.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_timer_white_24dp));
        normalizeItem.setTitle(getString(R.string.action_pulse_chart_normalize_minute));
        break;
      case "HOUR":
        normalizeItem.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_access_time_white_24dp));
        normalizeItem.setTitle(getString(R.string.action_pulse_chart_normalize_hour));
        break;
      case "QUARTER_HOUR":
        normalizeItem.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_timelapse_white_24dp));
        normalizeItem.setTitle(getString(R.string.action_pulse_chart_normalize_quarter_hour));
        break;
      case "HALF_HOUR":
        normalizeItem.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_timer_10_white_24dp));
        normalizeItem.setTitle(getString(R.string.action_pulse_chart_normalize_half_hour));
        break;
    }
    
    // Toggle sort item selection
    String chartSort = prefs.getString("pref_pulse_chart_sort", "SORT_TIME_ASC");
    MenuItem sortItem = menu.findItem(R.id.action_pulse_chart_sort);
    switch (chartSort) {
      case "SORT_TIME_ASC":
        sortItem.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_sort_by_alpha_white_24dp));
        sortItem.setTitle(getString(R.string.action_pulse_chart_sort_time_asc));
        break;
      case "SORT_TIME_DESC":
        sortItem.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_sort_by_alpha_white_24dp_desc));
        sortItem.setTitle(getString(R.string.action_pulse_chart_sort_time_desc));
        break;
      case "SORT_PULSE_ASC":
        sortItem.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_sort_white_24dp));
        sortItem.setTitle(getString(R.string.action_pulse_chart_sort_pulse_asc));
        break;
      case "SORT_PULSE_DESC":
        sortItem.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_sort_white_24dp_desc));
        sortItem.setTitle(getString(R.string.action_pulse_chart_sort_pulse_desc));
        break;
    }
    
    // Returning true makes the menu visible; invalidateOptionsMenu in onOptionsItemSelected
    // re-runs this method so the icons follow the newly stored preference.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Each handled id follows the same order: store the preference, rebuild the menu, then redraw
    // the fragment's charts. apply() updates the in-memory preferences at once and writes to disk
    // later, so refreshCharts already sees the new value.
    final int id = item.getItemId();

    if (id == R.id.action_pulse_chart_normalize_minute) {
      // Normalization is premium-only; without the flag nothing is stored and a long snackbar is
      // shown in cl_content.
      if (isPremium) {
        prefs.edit().putString("pref_pulse_chart_normalize", "MINUTE").apply();
        /* Refresh menu */
        invalidateOptionsMenu();
        /* Update */
        PulseDetailsFragment fragment = (PulseDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fl_pulse_details_container);
        // Marks the result as needing a refresh before the charts are redrawn; the caller sees it
        // when this screen closes.
        sendRefreshResult();
        fragment.refreshCharts(false);
      } else {
        Snackbar.make(findViewById(R.id.cl_content), R.string.msg_premium_feature, Snackbar.LENGTH_LONG).show();
      }
      
      return true;
    } else if (id == R.id.action_pulse_chart_normalize_quarter_hour) {
      if (isPremium) {
        prefs.edit().putString("pref_pulse_chart_normalize", "QUARTER_HOUR").apply();
        /* Refresh menu */
        invalidateOptionsMenu();
        /* Update */
        PulseDetailsFragment fragment = (PulseDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fl_pulse_details_container);
        sendRefreshResult();
        fragment.refreshCharts(false);
      } else {
        Snackbar.make(findViewById(R.id.cl_content), R.string.msg_premium_feature, Snackbar.LENGTH_LONG).show();
      }
      
      return true;
    } else if (id == R.id.action_pulse_chart_normalize_half_hour) {
      if (isPremium) {
        prefs.edit().putString("pref_pulse_chart_normalize", "HALF_HOUR").apply();
        /* Refresh menu */
        invalidateOptionsMenu();
        /* Update */
        PulseDetailsFragment fragment = (PulseDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fl_pulse_details_container);
        sendRefreshResult();
        fragment.refreshCharts(false);
      } else {
        Snackbar.make(findViewById(R.id.cl_content), R.string.msg_premium_feature, Snackbar.LENGTH_LONG).show();
      }
      
      return true;
    } else if (id == R.id.action_pulse_chart_normalize_hour) {
      if (isPremium) {
        prefs.edit().putString("pref_pulse_chart_normalize", "HOUR").apply();
        /* Refresh menu */
        invalidateOptionsMenu();
        /* Update */
        PulseDetailsFragment fragment = (PulseDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fl_pulse_details_container);
        sendRefreshResult();
        fragment.refreshCharts(false);
      } else {
        Snackbar.make(findViewById(R.id.cl_content), R.string.msg_premium_feature, Snackbar.LENGTH_LONG).show();
      }
      
      return true;
    }
    else if (id == R.id.action_pulse_chart_type_pulse) {
      prefs.edit().putString("pref_pulse_chart_type", "PULSE").apply();
      /* Refresh menu */
      invalidateOptionsMenu();
      /* Update */
      PulseDetailsFragment fragment = (PulseDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fl_pulse_details_container);
      sendRefreshResult();
      fragment.refreshCharts(false);

      return true;
    } else if (id == R.id.action_pulse_chart_type_pulse_and_step) {
      prefs.edit().putString("pref_pulse_chart_type", "PULSE_AND_STEP").apply();
      /* Refresh menu */
      invalidateOptionsMenu();
      /* Update */
      PulseDetailsFragment fragment = (PulseDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fl_pulse_details_container);
      sendRefreshResult();
      fragment.refreshCharts(false);

      return true;
    } else if (id == R.id.action_pulse_chart_sort_time_asc) {
      if (isPremium) {
        prefs.edit().putString("pref_pulse_chart_sort", "SORT_TIME_ASC").apply();
        /* Refresh menu */
        invalidateOptionsMenu();
        /* Update */
        PulseDetailsFragment fragment = (PulseDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fl_pulse_details_container);
        fragment.refreshCharts(false);
      } else {
        Snackbar.make(findViewById(R.id.cl_content), R.string.msg_premium_feature, Snackbar.LENGTH_LONG).show();
      }
      
      return true;
    } else if (id == R.id.action_pulse_chart_sort_time_desc) {
      if (isPremium) {
        prefs.edit().putString("pref_pulse_chart_sort", "SORT_TIME_DESC").apply();
        /* Refresh menu */
        invalidateOptionsMenu();
        /* Update */
        PulseDetailsFragment fragment = (PulseDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fl_pulse_details_container);
        fragment.refreshCharts(false);
      } else {
        Snackbar.make(findViewById(R.id.cl_content), R.string.msg_premium_feature, Snackbar.LENGTH_LONG).show();
      }
      
      return true;
    } else if (id == R.id.action_pulse_chart_sort_pulse_asc) {
      if (isPremium) {
        prefs.edit().putString("pref_pulse_chart_sort", "SORT_PULSE_ASC").apply();
        /* Refresh menu */
        invalidateOptionsMenu();
        /* Update */
        PulseDetailsFragment fragment = (PulseDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fl_pulse_details_container);
        fragment.refreshCharts(false);
      } else {
        Snackbar.make(findViewById(R.id.cl_content), R.string.msg_premium_feature, Snackbar.LENGTH_LONG).show();
      }
      
      return true;
    } else if (id == R.id.action_pulse_chart_sort_pulse_desc) {
      if (isPremium) {
        prefs.edit().putString("pref_pulse_chart_sort", "SORT_PULSE_DESC").apply();
        /* Refresh menu */
        invalidateOptionsMenu();
        /* Update */
        PulseDetailsFragment fragment = (PulseDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fl_pulse_details_container);
        fragment.refreshCharts(false);
      } else {
        Snackbar.make(findViewById(R.id.cl_content), R.string.msg_premium_feature, Snackbar.LENGTH_LONG).show();
      }
      
      return true;
    }

    // Any other id falls through to the base class handling.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Overwrites the result set in onCreate; calling it several times has the same effect as calling
   * it once.
   */
  public void sendRefreshResult() {
    Intent data = new Intent();
    data.putExtra("hu.selronia.mibandage.extra.NEED_REFRESH", true);
    setResult(Activity.RESULT_OK, data);
  }
}
