/*
 * Shows the alarm settings fragment in the navigation-drawer layout. As a screen with restricted
 * settings, it forces two alarm preferences back into allowed values. onCreate adds
 * AlarmSettingsFragment only when the container is empty, and it can ask the system to turn
 * Bluetooth on. checkRestrictedSettings applies its corrections after the base class's own check,
 * and only while the activity is alive and the settings object exists.
 */
package hu.selronia.mibandage.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import unnamed.InfoDialogFragment;
import unnamed.MainActivity2;
import unnamed.AlarmSettingsFragment;

public final class AlarmActivity extends MainActivity2
{

    @Override
    public void checkRestrictedSettings(final boolean create)
    {
        super.checkRestrictedSettings(create);
        if (!finishing && !isDestroyed() && MiBandageApp.getSettings() != null)
        {
            // Raises any interval below 180000 ms (three minutes) to exactly that value. For
            // example, a stored 60000 becomes 180000, while 180000 or more is left as is.
            if (MiBandageApp.getSettings().getAlarmMiBandInterval() < 180000L)
            {
                MiBandageApp.getSettings().setLong("pref_alarm_mi_band_interval", 180000L);
            }

            // Do-not-disturb is switched off both in the stored preference and on screen. The
            // switch lookup returns null when no view with that id is present, and then only the
            // preference changes.
            if (MiBandageApp.getSettings().getAlarmMiBandDnd())
            {
                MiBandageApp.getSettings().setBoolean("pref_alarm_mi_band_dnd", false);
                final SwitchCompat dndSwitch = (SwitchMaterial) findViewById(R.id.alarm_dnd_switch);
                if (dndSwitch != null)
                {
                    dndSwitch.setChecked(false);
                }
            }
        }
    }

    @Override
    public boolean showsNavigationDrawer()
    {
        return true;
    }

    @Override
    public boolean isStartScreen()
    {
        return false;
    }

    @Override
    public boolean hasRestrictedSettings()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer is closed first; only a back press with the drawer shut leaves the
        // screen.
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        } else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getTitle());
        getSupportActionBar().setSubtitle(R.string.alarms);

        // After recreation the fragment manager has already restored the fragment into
        // mainContainer, so a new one is added only on a fresh start.
        if (getSupportFragmentManager().findFragmentById(R.id.mainContainer) == null)
        {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.replace(R.id.mainContainer, new AlarmSettingsFragment(), "AlarmFragment");
            transaction.commit();
        }

        // The container is hidden with INVISIBLE, which keeps its layout while it is not shown.
        findViewById(R.id.mainContainer).setVisibility(View.INVISIBLE);
        setupNavigationDrawer();

        // When the starting intent sets this extra, the system prompt to enable Bluetooth opens
        // with request code 100 once the layout is built.
        if (getIntent().getBooleanExtra("hu.selronia.mibandage.extra.REQUEST_ENABLE_BLUETOOTH", false))
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 100);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The info action shows the alarm help text in a dialog tagged with the dialog class's
        // simple name; any other item goes to the base class.
        if (id == R.id.action_info)
        {
            InfoDialogFragment
                .newInstance(R.string.alarm_info_text)
                .show(getSupportFragmentManager(), InfoDialogFragment.class.getSimpleName());
            return true;
        } else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((NavigationView) findViewById(R.id.nav_view)).setCheckedItem(R.id.nav_alarms);
    }
}
