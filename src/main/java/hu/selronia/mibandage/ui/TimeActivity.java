package hu.selronia.mibandage.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.R;

import unnamed.MainActivity2;
import unnamed.TimeDatabaseHelper;

/**
 * Time tools screen of the drawer (band alarm clocks, timers, lap history), opened from the time
 * alarm shortcut and the system alarm clock. Its tab pages read and write the time database
 * through dbHelper, which is open from onStart to onStop.
 */
public final class TimeActivity extends MainActivity2 {

    /**
     * The tab shown first.
     */
    public static final int DEFAULT_TAB = 0;

    public TimeDatabaseHelper dbHelper;
    public ViewPager2 pager;
    public TabLayout tabLayout;

    @Override
    public boolean showsNavigationDrawer() {
        return true;
    }

    @Override
    public boolean isStartScreen() {
        return false;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time);
        dbHelper = new TimeDatabaseHelper(this);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getTitle());
        getSupportActionBar().setSubtitle(R.string.time_tools);

        pager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabLayout);

        setupNavigationDrawer();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reopens the helper that onStop closed.
        if (dbHelper == null) {
            dbHelper = new TimeDatabaseHelper(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    @Override
    public void onDestroy() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        pager = null;
        tabLayout = null;
        super.onDestroy();
    }
}
