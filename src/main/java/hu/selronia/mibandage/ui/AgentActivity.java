/*
 * Hosts two pager tabs of disconnected-agent fragments under the navigation drawer. It also clears
 * the "new" flag on stored disconnect records whenever the user leaves through the back button or
 * the drawer. onCreate wires a ViewPager2 to AgentPagerAdapter and a TabLayoutMediator, and
 * onDestroy releases those same references. markDisconnectedAgentsSeen reads every row flagged new
 * from the disconnected_agent table before writing any back, so the read cursor is closed before
 * the updates start.
 */
package hu.selronia.mibandage.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hu.selronia.mibandage.R;

import java.util.ArrayList;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import unnamed.PageChangeAdapter;
import unnamed.InfoDialogFragment;
import unnamed.DisconnectedAgentsFragment;
import unnamed.MainActivity2;
import unnamed.DisconnectedAgentFragment;
import unnamed.DisconnectedRecord;
import unnamed.DisconnectedAgentDb;
import unnamed.TabTextConfigurator2;

public final class AgentActivity extends MainActivity2
    implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Position of the disconnected agents list page; createFragment matches it as its first case.
     */
    public static final int FIRST_PAGE = 0;
    public AgentPagerAdapter adapter;
    public ViewPager2 pager;
    public TabLayout tabLayout;
    public FloatingActionButton fab;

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
        return false;
    }

    @Override
    public void refreshContent()
    {
        super.refreshContent();
    }

    /**
     * Loads all records whose new column is 1, newest _id first, then writes each one back with
     * new set to false. On an empty result moveToFirst fails, isAfterLast is true, and no update
     * runs. A stored type name that is not a RecordType constant makes valueOf throw
     * IllegalArgumentException.
     */
    public final void markDisconnectedAgentsSeen()
    {
        DisconnectedAgentDb database = new DisconnectedAgentDb(this);
        List<DisconnectedRecord> disconnectedRecords = new ArrayList<>();
        SupportSQLiteDatabase readableDatabase = database.database.getReadableDatabase();
        // No columns are given, so the query selects every column in table order; the reads below
        // rely on _id, new, type and time being columns 0 to 3.
        SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("disconnected_agent");
        queryBuilder.selection("new == 1", null);
        queryBuilder.orderBy("_id DESC");
        SupportSQLiteQuery query = queryBuilder.create();
        Cursor cursor = readableDatabase.query(query);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            // Column 1 is read as an integer, so any nonzero value counts as true; column 2 must
            // hold an exact RecordType name.
            disconnectedRecords.add(new DisconnectedRecord(cursor.getLong(0), cursor.getInt(1) != 0,
                DisconnectedRecord.RecordType.valueOf(cursor.getString(2)), cursor.getLong(3)));
            cursor.moveToNext();
        }
        cursor.close();

        for (DisconnectedRecord record : disconnectedRecords)
        {
            // False is stored as 0, so the row no longer matches the new == 1 filter on the next
            // call.
            record.isNew = false;
            SupportSQLiteDatabase writableDatabase = database.database.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("new", record.isNew);
            // The type and time columns get the values just read, so only the new column actually
            // changes.
            values.put("type", record.type.toString());
            values.put("time", record.time);
            // conflict algorithm 2 is ABORT
            writableDatabase.update("disconnected_agent", 2, values, "_id = ?",
                new String[] {String.valueOf(record.id)});
        }
        database.close();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Flags are cleared before the base class handles the chosen item, and every item is
        // reported as handled.
        markDisconnectedAgentsSeen();
        super.onNavigationItemSelected(item);
        return true;
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer absorbs the back press: it closes and the flags stay set. Only a back
        // press with the drawer shut marks records seen and leaves.
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        } else
        {
            markDisconnectedAgentsSeen();
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getTitle());
        getSupportActionBar().setSubtitle(R.string.agent);

        //Create the adapter that will return a fragment for each of the two
        //primary sections of the activity.
        pager = findViewById(R.id.mainContainer);
        // The fragment manager is passed so the adapter can pick up fragments restored after
        // recreation instead of creating duplicates.
        adapter = new AgentPagerAdapter(this, getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setPageTransformer(new PageChangeAdapter());
        // With a limit of 2 and only two pages, both fragments stay alive whichever tab is shown.
        pager.setOffscreenPageLimit(2);

        tabLayout = findViewById(R.id.tabs);
        // The mediator uses TabTextConfigurator2 to configure each tab and keeps the tab selection
        // and the pager position in sync.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, pager, TabTextConfigurator2.INSTANCE);
        tabLayoutMediator.attach();

        // INVISIBLE rather than GONE, so the pager is still laid out while hidden.
        pager.setVisibility(View.INVISIBLE);
        fab = findViewById(R.id.fab);

        setupNavigationDrawer();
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
    public void onDestroy()
    {
        // Drops the references to fragments, views and listeners held by this activity and its
        // adapter before the base class tears down; these fields read null afterwards.
        adapter.firstFragment = null;
        adapter.secondFragment = null;
        adapter = null;
        pager = null;
        tabLayout.clearOnTabSelectedListeners();
        tabLayout = null;
        fab.setOnClickListener(null);
        fab = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_info)
        {
            InfoDialogFragment
                .newInstance(R.string.disconnect_info_text)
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
        ((NavigationView) findViewById(R.id.nav_view)).setCheckedItem(R.id.nav_agents);
    }

    /**
     * Serves exactly two pages from fragment instances created or recovered once in the
     * constructor, so createFragment returns the same object for a position each time. ViewPager2
     * tags them "f" plus the item id, which by default is the position.
     */
    public static class AgentPagerAdapter extends FragmentStateAdapter
    {
        public DisconnectedAgentsFragment firstFragment;
        public DisconnectedAgentFragment secondFragment;

        public AgentPagerAdapter(FragmentActivity fa, FragmentManager fm)
        {
            super(fa);
            // reuse the fragments that ViewPager2 restored under its "f" + position tags
            firstFragment = (DisconnectedAgentsFragment) fm.findFragmentByTag("f" + 0);
            // A missing f0 tag means a fresh start, so a new fragment is made; a restored one
            // keeps its saved state.
            if (firstFragment == null)
            {
                firstFragment = new DisconnectedAgentsFragment();
            }
            // Position 1 follows the same rule under tag f1; a fragment of another class under
            // that tag would make the cast throw ClassCastException.
            secondFragment = (DisconnectedAgentFragment) fm.findFragmentByTag("f" + 1);
            if (secondFragment == null)
            {
                secondFragment = new DisconnectedAgentFragment();
            }
        }

        @Override
        public int getItemCount()
        {
            return 2;
        }

        @Override
        public Fragment createFragment(int i)
        {
            switch (i)
            {
                case FIRST_PAGE:
                    return firstFragment;
                case 1:
                    return secondFragment;
                default:
                    // Not reached while getItemCount returns 2, since the pager asks only for
                    // positions 0 and 1.
                    return null;
            }
        }
    }

}
