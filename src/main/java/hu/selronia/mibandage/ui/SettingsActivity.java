/*
 * Hosts NotificationSettingsFragment in main_holder and moves between preference screens by key.
 * The starting key comes from an intent extra and reaches the fragment as an argument.
 * onPreferenceStartScreen opens a nested screen as a new fragment on the back stack, and the key
 * survives recreation through instance state. Up navigation reuses back handling, so it pops
 * nested screens first.
 */
package hu.selronia.mibandage.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import hu.selronia.mibandage.R;

import unnamed.MainActivity2;
import unnamed.NotificationSettingsFragment;

/*
 * Settings UI of the app.
 *
 */
public final class SettingsActivity extends MainActivity2
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    /**
     * Key of the preference screen being shown; it is null when the intent carries no extra and
     * nothing was restored.
     */
    public String preferenceScreenKey;

    @Override
    public boolean hasTabs() { return false; }

    @Override
    public boolean supportsNavigationUp() { return true; }

    @Override
    public boolean hasActionButton() { return false; }

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        getWindow().setBackgroundDrawable( null );

        final Intent localIntent = getIntent();
        preferenceScreenKey =
                localIntent.getStringExtra( "hu.selronia.mibandage.extra.PREFERENCE_SCREEN" );

        setContentView( R.layout.activity_settings );
        setSupportActionBar( findViewById( R.id.toolbar ) );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        final NotificationSettingsFragment settingsFragment = (NotificationSettingsFragment)
                getSupportFragmentManager().findFragmentById( R.id.main_holder );
        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only on first creation and two never stack in main_holder.
        if( settingsFragment == null ) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            final Fragment fragment = new NotificationSettingsFragment();
            final Bundle arguments = new Bundle();
            arguments.putString( "hu.selronia.mibandage.extra.PREFERENCE_SCREEN", preferenceScreenKey );
            fragment.setArguments( arguments );
            transaction.replace( R.id.main_holder, fragment, null );
            transaction.commit();
        }

        findViewById( R.id.main_holder ).setVisibility( View.INVISIBLE );

        setupNavigationDrawer();
    }

    @Override
    public void onSaveInstanceState( final Bundle outState ) {
        // Saved so that the key of the current nested screen survives recreation.
        outState.putString( "hu.selronia.mibandage.extra.PREFERENCE_SCREEN", preferenceScreenKey );
        super.onSaveInstanceState( outState );
    }

    @Override
    public void onRestoreInstanceState( final Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
        // onRestoreInstanceState runs after onCreate, so a key from the intent is kept and the
        // saved key fills in only when the intent carried none.
        if( preferenceScreenKey == null ) {
            preferenceScreenKey =
                    savedInstanceState.getString( "hu.selronia.mibandage.extra.PREFERENCE_SCREEN" );
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Treats the toolbar's up arrow as back, so a nested preference screen pops its back-stack
        // entry before the activity closes.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onPreferenceStartFragment( final PreferenceFragmentCompat caller, final Preference pref ) {
        // Returns false, reporting that this activity did not handle the fragment request.
        return false;
    }

    @Override
    public boolean onPreferenceStartScreen( final PreferenceFragmentCompat caller, final PreferenceScreen pref ) {
        // The key is remembered so that onSaveInstanceState stores the nested screen being opened.
        preferenceScreenKey = pref.getKey();

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final Fragment fragment = new NotificationSettingsFragment();
        final Bundle arguments = new Bundle();
        arguments.putString( "hu.selronia.mibandage.extra.PREFERENCE_SCREEN", preferenceScreenKey );
        fragment.setArguments( arguments );
        transaction.replace( R.id.main_holder, fragment, null );

        // Add the transaction to the back stack under the fragment's class name
        final String backStackName = NotificationSettingsFragment.class.getSimpleName();
        transaction.addToBackStack( backStackName );
        transaction.commit();

        return true;
    }
}
