/*
 * Hosts AppChooserFragment in a single-fragment layout and hands it the two extras from the
 * starting intent. onCreate copies the chooser argument and the launchable filter into fields,
 * then into the new fragment's arguments under the same keys. The fragment is added only when the
 * container is empty.
 */
package hu.selronia.mibandage.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import hu.selronia.mibandage.R;

import java.io.Serializable;

import unnamed.ThemeAwareBaseActivity;
import androidx.fragment.app.FragmentTransaction;
import unnamed.AppChooserFragment;

public final class AppChooserActivity extends ThemeAwareBaseActivity
{
    public Object argument;
    public boolean filterLaunchable;

    @Override
    public boolean onSupportNavigateUp()
    {
        // The toolbar Up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        argument = getIntent().getSerializableExtra("hu.selronia.mibandage.extra.APP_CHOOSER_ARGUMENT");
        // Defaults to false when the extra is absent.
        filterLaunchable = getIntent().getBooleanExtra("hu.selronia.mibandage.extra.ARGUMENT_FILTER_LAUNCHABLE", false);

        setContentView(R.layout.activity_single_fragment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getTitle());
        getSupportActionBar().setSubtitle(R.string.notification_apps);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if ((AppChooserFragment) getSupportFragmentManager().findFragmentById(R.id.mainContainer) == null)
        {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            Fragment fragment = new AppChooserFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean("hu.selronia.mibandage.extra.ARGUMENT_FILTER_LAUNCHABLE", filterLaunchable);
            // A missing argument is left out of the bundle, so the fragment finds no entry for
            // that key. A present one came from getSerializableExtra, so the cast to Serializable
            // holds.
            if (argument != null)
            {
                arguments.putSerializable("hu.selronia.mibandage.extra.APP_CHOOSER_ARGUMENT", (Serializable) argument);
            }
            fragment.setArguments(arguments);
            transaction.replace(R.id.mainContainer, fragment, "AppChooserFragment");
            transaction.commit();
        }
    }
}
