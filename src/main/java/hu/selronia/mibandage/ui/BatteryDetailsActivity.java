/*
 * Shows the charging details screen: a single ClickHandler fragment in mainContainer, under a
 * toolbar whose Up arrow acts as back.
 */
package hu.selronia.mibandage.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import hu.selronia.mibandage.R;

import unnamed.ThemeAwareBaseActivity;
import unnamed.ClickHandler;
import androidx.fragment.app.FragmentTransaction;

public final class BatteryDetailsActivity extends ThemeAwareBaseActivity
{
    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Holds the enter transition back until supportStartPostponedEnterTransition is called;
        // onCreate itself never calls it.
        supportPostponeEnterTransition();

        setContentView(R.layout.activity_battery_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getTitle());
        getSupportActionBar().setSubtitle(R.string.charging);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only when the container is empty, so recreation keeps the restored
        // fragment instead of stacking a duplicate.
        if ((ClickHandler) getSupportFragmentManager().findFragmentById(R.id.mainContainer) == null)
        {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.replace(R.id.mainContainer, new ClickHandler(),
                BatteryDetailsActivity.class.getSimpleName());
            transaction.commit();
        }
    }
}
