package hu.selronia.mibandage.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hu.selronia.mibandage.R;

import unnamed.MainActivity2;
import unnamed.MiBandTimeAlarmFragment;
import unnamed.TabTitleSetter;
import unnamed.TimeDatabaseHelper;
import unnamed.TimeIntervalFragment;
import unnamed.TimeLapListFragment;
import unnamed.TimeStopperFragment;

/**
 * Time tools screen of the drawer (band alarm clocks, timers, lap history), opened from the time
 * alarm shortcut and the system alarm clock. Its tab pages read and write the time database
 * through dbHelper, which is open from onStart to onStop. The pages are the band alarm clocks
 * (MiBandTimeAlarmFragment, which takes the shared add button), the stopwatch lap history
 * (TimeLapListFragment), the timer and the stopwatch (TimeStopperFragment) and the interval timer
 * (TimeIntervalFragment, which adds intervals with the add button); TabTitleSetter names the tabs.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time);
        dbHelper = new TimeDatabaseHelper(this);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getTitle());
        getSupportActionBar().setSubtitle(R.string.time_tools);

        pager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabLayout);
        pager.setAdapter(new TimePagesAdapter(this));
        new TabLayoutMediator(tabLayout, pager, TabTitleSetter.INSTANCE).attach();
        pager.setCurrentItem(DEFAULT_TAB, false);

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

    /**
     * The time tool pages: 0 the band alarm clocks, 1 the stopwatch lap history, 2 the timer, 3 the
     * stopwatch, 4 the interval timer.
     */
    public static final class TimePagesAdapter extends FragmentStateAdapter {

        public TimePagesAdapter(TimeActivity activity) {
            super(activity);
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return new MiBandTimeAlarmFragment();
                case 1:
                    return new TimeLapListFragment();
                case 4:
                    return new TimeIntervalFragment();
                default:
                    return TimeStopperFragment.newInstance(position == 2);
            }
        }

        @Override
        public int getItemCount() {
            return 5;
        }
    }
}
