/*
 * Presents backup settings, restore and cloud pages in a tabbed ViewPager2 under the navigation
 * drawer, and resets the restore-selection preferences as restricted settings. BackupPagerAdapter
 * recovers or creates the three page fragments once. onCreate binds that adapter and a
 * TabLayoutMediator to the pager, and onDestroy releases the adapter, pager and tab references.
 * checkRestrictedSettings turns off each enabled restore flag in the shared preferences and
 * unchecks its switch when that view exists.
 */
package hu.selronia.mibandage.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.io.File;
import java.lang.ref.WeakReference;

import unnamed.PageChangeAdapter;
import unnamed.BackupSettingsFragment;
import unnamed.BackupTabConfigurer;
import unnamed.BackupRestoreFragment;
import unnamed.MainActivity2;
import unnamed.BackupCloudFragment;

public final class BackupActivity extends MainActivity2
{
    //relative folder of the backups
    public static final String backupFolderPath = "MiBandage" + File.separator + "Backup";
    //relative path of the backup file
    public static final String backupFilePath = backupFolderPath + File.separator + "MiBandage.backup";

    public BackupPagerAdapter adapter;
    public ViewPager2 pager;
    public TabLayout tabLayout;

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
    public void checkRestrictedSettings(final boolean create)
    {
        super.checkRestrictedSettings(create);
        // Runs after the base check, and only while the activity is neither finishing nor
        // destroyed and both the preferences and the settings object exist; otherwise nothing
        // changes.
        if (!finishing && !isDestroyed() && prefs != null && MiBandageApp.getSettings() != null)
        {
            // Each of the seven restore flags follows the same pattern. A true value is written
            // back as false with apply, which saves asynchronously, and the matching switch is
            // unchecked if it is on screen. A flag that is already false is left alone, so no
            // write happens.
            if (prefs.getBoolean("pref_backup_restore_notification", false))
            {
                prefs.edit().putBoolean("pref_backup_restore_notification", false).apply();
                // findViewById returns null when no view with this id is in the layout, and then
                // only the stored value changes.
                final SwitchCompat backup = (SwitchMaterial) findViewById(R.id.restore_notification);
                if (backup != null)
                {
                    backup.setChecked(false);
                }
            }

            if (prefs.getBoolean("pref_backup_restore_touch", false))
            {
                prefs.edit().putBoolean("pref_backup_restore_touch", false).apply();
                final SwitchCompat backup = (SwitchMaterial) findViewById(R.id.restore_touch);
                if (backup != null)
                {
                    backup.setChecked(false);
                }
            }

            if (prefs.getBoolean("pref_backup_restore_time", false))
            {
                prefs.edit().putBoolean("pref_backup_restore_time", false).apply();
                final SwitchCompat backup = (SwitchMaterial) findViewById(R.id.restore_time);
                if (backup != null)
                {
                    backup.setChecked(false);
                }
            }

            if (prefs.getBoolean("pref_backup_restore_weather", false))
            {
                prefs.edit().putBoolean("pref_backup_restore_weather", false).apply();
                final SwitchCompat backup = (SwitchMaterial) findViewById(R.id.restore_weather);
                if (backup != null)
                {
                    backup.setChecked(false);
                }
            }

            if (prefs.getBoolean("pref_backup_restore_alarm", false))
            {
                prefs.edit().putBoolean("pref_backup_restore_alarm", false).apply();
                final SwitchCompat backup = (SwitchMaterial) findViewById(R.id.restore_alarm);
                if (backup != null)
                {
                    backup.setChecked(false);
                }
            }

            if (prefs.getBoolean("pref_backup_restore_agent", false))
            {
                prefs.edit().putBoolean("pref_backup_restore_agent", false).apply();
                final SwitchCompat backup = (SwitchMaterial) findViewById(R.id.restore_agent);
                if (backup != null)
                {
                    backup.setChecked(false);
                }
            }

            if (prefs.getBoolean("pref_backup_restore_settings", false))
            {
                prefs.edit().putBoolean("pref_backup_restore_settings", false).apply();
                final SwitchCompat backup = (SwitchMaterial) findViewById(R.id.restore_settings);
                if (backup != null)
                {
                    backup.setChecked(false);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer only closes; back leaves the screen only with the drawer shut.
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
        setContentView(R.layout.activity_backup_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getTitle());
        getSupportActionBar().setSubtitle(R.string.backup_restore);

        //Create the adapter that will return a fragment for each of the three
        //primary sections of the activity.
        pager = findViewById(R.id.mainContainer);
        // Passing the fragment manager lets the adapter reuse page fragments restored after
        // recreation.
        adapter = new BackupPagerAdapter(this, getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setPageTransformer(new PageChangeAdapter());
        // A limit of 3 with three pages keeps every page fragment alive, so switching tabs never
        // recreates one.
        pager.setOffscreenPageLimit(3);

        tabLayout = findViewById(R.id.tabs);
        // BackupTabConfigurer is the mediator's strategy for configuring each tab as the pager's
        // pages are bound.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, pager, BackupTabConfigurer.INSTANCE);
        tabLayoutMediator.attach();

        // INVISIBLE keeps the pager in the layout while it is not shown.
        pager.setVisibility(View.INVISIBLE);

        setupNavigationDrawer();
    }

    @Override
    public void onDestroy()
    {
        // Releases the adapter's fragments, the pager and the tab references, and removes tab
        // selection listeners before the base teardown; these fields are null afterwards.
        adapter.firstFragment = null;
        adapter.secondFragment = null;
        adapter.thirdFragment = null;
        adapter = null;
        pager = null;
        tabLayout.clearOnTabSelectedListeners();
        tabLayout = null;
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((NavigationView) findViewById(R.id.nav_view)).setCheckedItem(R.id.nav_backup);
    }

    /**
     * Returns three fixed fragment instances by position. Because they are created or recovered
     * once in the constructor, createFragment gives the same object for a position each time.
     */
    public static class BackupPagerAdapter extends FragmentStateAdapter
    {
        public BackupSettingsFragment firstFragment;
        public BackupRestoreFragment secondFragment;
        public BackupCloudFragment thirdFragment;

        public BackupPagerAdapter(FragmentActivity fa, FragmentManager fm)
        {
            super(fa);
            WeakReference<FragmentManager> fragmentManagerWeakReference = new WeakReference<>(fm);
            // reuse the fragments that ViewPager2 restored under its "f" + position tags
            firstFragment = (BackupSettingsFragment) fm.findFragmentByTag("f" + 0);
            // A missing f0 tag means a fresh start, so a new fragment is made; a restored fragment
            // keeps its saved state.
            if (firstFragment == null)
            {
                firstFragment = new BackupSettingsFragment();
            }
            // Tags f1 and f2 follow the same rule for positions 1 and 2; a fragment of another
            // class under a tag would make its cast throw ClassCastException.
            secondFragment = (BackupRestoreFragment) fm.findFragmentByTag("f" + 1);
            if (secondFragment == null)
            {
                secondFragment = new BackupRestoreFragment();
            }
            thirdFragment = (BackupCloudFragment) fm.findFragmentByTag("f" + 2);
            if (thirdFragment == null)
            {
                thirdFragment = new BackupCloudFragment();
            }
        }

        @Override
        public int getItemCount()
        {
            return 3;
        }

        @Override
        public Fragment createFragment(int i)
        {
            switch (i)
            {
                case 0:
                    return firstFragment;
                case 1:
                    return secondFragment;
                case 2:
                    return thirdFragment;
                default:
                    // Not reached while getItemCount returns 3, since the pager requests only
                    // positions 0 to 2.
                    return null;
            }
        }
    }
}
