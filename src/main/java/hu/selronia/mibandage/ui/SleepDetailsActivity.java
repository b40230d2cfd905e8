/*
 * Hosts the detailed sleep chart screen. It reads a StepRecord and a premium flag from the
 * launching intent and adds a SleepDetailsFragment carrying that record. The sort order of the
 * fragment's data is kept in the pref_sleep_chart_sort preference. The options menu shows the
 * current sort; choosing a sort item writes the preference, rebuilds the menu and tells the
 * fragment to reload, but only when premium is set, otherwise a snackbar hint appears.
 */
package hu.selronia.mibandage.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.R;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.view.menu.MenuBuilder;
import unnamed.InfoDialogFragment;
import unnamed.SleepDetailsFragment;
import unnamed.StepRecord;
import unnamed.ThemeAwareBaseActivity;

public final class SleepDetailsActivity extends ThemeAwareBaseActivity {

    /**
     * Static, so the value from the latest launch is shared by every instance and read again when
     * a sort item is chosen.
     */
    public static boolean premium;
    public StepRecord sleepDetailsArgument;

    /**
     * The toolbar's up arrow acts like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The enter transition waits until supportStartPostponedEnterTransition is called.
        supportPostponeEnterTransition();
        sleepDetailsArgument = (StepRecord) getIntent().getSerializableExtra("hu.selronia.mibandage.extra.SLEEP_DETAILS_ARGUMENT");
        premium = getIntent().getBooleanExtra("hu.selronia.mibandage.extra.SLEEP_DETAILS_ARGUMENT_PREMIUM", false);
        setContentView(R.layout.activity_sleep_details);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getTitle());
        getSupportActionBar().setSubtitle(R.string.sleep_chart_tab_detailed);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A fragment is added only when the container is empty, so a recreated activity keeps the
        // restored fragment instead of stacking a second one.
        if ((SleepDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = new SleepDetailsFragment();
            // Without a record the fragment gets no argument bundle at all.
            if (sleepDetailsArgument != null) {
                Bundle arguments = new Bundle();
                arguments.putSerializable("hu.selronia.mibandage.extra.SLEEP_DETAILS_ARGUMENT", sleepDetailsArgument);
                fragment.setArguments(arguments);
            }
            transaction.add(R.id.fragment_container, fragment, "SleepDetailsFragment");
            transaction.commit();
        }
        // Without premium, a stored sort that differs from the key string is replaced by
        // SORT_TIME_ASC, written synchronously with commit.
        if (!premium) {
            if (!prefs.getString("pref_sleep_chart_sort", "SORT_TIME_ASC").equals("pref_sleep_chart_sort")) {
                prefs.edit().putString("pref_sleep_chart_sort", "SORT_TIME_ASC").commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sleep_details, menu);
        // Makes item icons show in the overflow menu, which AppCompat hides by default.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        final String sortPref = prefs.getString("pref_sleep_chart_sort", "SORT_TIME_ASC");
        final MenuItem sortMenu = menu.findItem(R.id.menu_sleep_sort);
        // Any value other than the two known ones leaves the icon and title as inflated from the
        // menu resource.
        switch (sortPref) {
            case "SORT_TIME_ASC":
                sortMenu.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_sort_down));
                sortMenu.setTitle(getString(R.string.menu_sort_time_asc));
                break;
            case "SORT_TIME_DESC":
                sortMenu.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_sort_up));
                sortMenu.setTitle(getString(R.string.menu_sort_time_desc));
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_sleep_info) {
            InfoDialogFragment.newInstance(R.string.sleep_details_sort_info).show(getSupportFragmentManager(), InfoDialogFragment.class.getSimpleName());
            return true;
        } else if (id == R.id.menu_sleep_sort_up) {
            if (premium) {
                // commit writes synchronously before the fragment reloads, and
                // invalidateOptionsMenu reruns onCreateOptionsMenu so the icon and title follow
                // the new order.
                prefs.edit().putString("pref_sleep_chart_sort", "SORT_TIME_ASC").commit();
                invalidateOptionsMenu();
                ((SleepDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).loadData(false);
            } else {
                // Non-premium users get a hint anchored to root_container and the preference stays
                // unchanged.
                Snackbar.make(findViewById(R.id.root_container), R.string.sleep_details_sort_premium_hint, Snackbar.LENGTH_LONG).show();
            }
            return true;
        } else if (id == R.id.menu_sleep_sort_down) {
            if (premium) {
                prefs.edit().putString("pref_sleep_chart_sort", "SORT_TIME_DESC").commit();
                invalidateOptionsMenu();
                ((SleepDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).loadData(false);
            } else {
                Snackbar.make(findViewById(R.id.root_container), R.string.sleep_details_sort_premium_hint, Snackbar.LENGTH_LONG).show();
            }
            return true;
        }
        // Any other item goes to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
