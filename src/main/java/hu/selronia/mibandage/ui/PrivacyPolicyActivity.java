/*
 * Shows two fragment pages, a PrivacyPolicyFragment and a TermsOfUseFragment, in a ViewPager2
 * linked to a TabLayout under the base activity's toolbar. onCreate builds the pager with
 * PrivacyPolicyPagerAdapter, which reuses fragments the manager holds under the "f0" and "f1"
 * tags, or creates new ones. refreshContent forwards to the policy fragment's refreshState only
 * after both readiness checks pass. onPause hides the policy fragment's two layouts, and onDestroy
 * releases the adapter, pager and tab references.
 */
package hu.selronia.mibandage.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hu.selronia.mibandage.R;

import java.lang.ref.WeakReference;

import unnamed.MainActivity2;
import unnamed.PageChangeAdapter;
import unnamed.PrivacyPolicyFragment;
import unnamed.PrivacyTabConfigurator;
import unnamed.TermsOfUseFragment;

public final class PrivacyPolicyActivity extends
        MainActivity2 {

    public ViewPager2 viewPager;
    public TabLayout tabLayout;
    public PrivacyPolicyPagerAdapter pagerAdapter;

    public static final int DEFAULT_TAB_INDEX = 0;

    @Override
    public boolean showsNavigationDrawer() {
        // No drawer and no up navigation on this screen; onBackPressed still closes the drawer if
        // it is open.
        return false;
    }

    @Override
    public boolean supportsNavigationUp() {
        return false;
    }

    @Override
    public boolean isBandConnectionRequired() {
        return false;
    }

    @Override
    public void refreshContent() {

        // Until the state is loaded nothing happens. The base sync runs first, and the policy page is
        // refreshed only when the activity reports ready.
        if (!isContentReady()) return;

        super.refreshContent();
        // The readiness check is repeated after the base refresh, because refreshState should only
        // run once the activity reports it is ready.
        if (!isReady()) return;

        // The adapter may already be gone after onDestroy, so a missing adapter or fragment skips
        // the refresh.
        PrivacyPolicyFragment fragment = pagerAdapter != null ? pagerAdapter.policyFragment : null;

        if (fragment != null)
            fragment.refreshState();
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

        setContentView(R.layout.activity_privpol);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getTitle());
        getSupportActionBar().setSubtitle(R.string.nav_privpol);

        viewPager = findViewById(R.id.viewpager);
        pagerAdapter =
                new PrivacyPolicyPagerAdapter(this, getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(new PageChangeAdapter());
        // With two pages, a limit of 2 keeps both the policy and the terms page created at the
        // same time.
        viewPager.setOffscreenPageLimit(2);

        tabLayout = findViewById(R.id.tab_layout);

        new TabLayoutMediator(tabLayout, viewPager, PrivacyTabConfigurator.INSTANCE).attach();

        // The pager starts hidden; nothing in this class shows it again.
        viewPager.setVisibility(View.INVISIBLE);

        setupNavigationDrawer();
    }

    @Override
    public void onDestroy() {

        // Drops the fragment instances held by the adapter, then the adapter itself, before the
        // tab listeners are removed and the base teardown runs.
        pagerAdapter.policyFragment = null;
        pagerAdapter.termsFragment = null;
        pagerAdapter = null;

        viewPager = null;

        tabLayout.clearOnTabSelectedListeners();
        tabLayout = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();


        // Each step checks for null, because the fragment's layouts may not exist yet when the
        // activity pauses.
        if (pagerAdapter != null) {
            PrivacyPolicyFragment fragment = pagerAdapter.policyFragment;

            if (fragment != null) {

                if (fragment.primaryLayout != null)
                    fragment.primaryLayout.setVisibility(View.GONE);

                if (fragment.secondaryLayout != null)
                    fragment.secondaryLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_privpol);
    }

    /**
     * Hands out the two fragment instances prepared in its constructor for positions 0 and 1.
     */
    public static class PrivacyPolicyPagerAdapter
            extends FragmentStateAdapter {

        public PrivacyPolicyFragment policyFragment;
        public TermsOfUseFragment termsFragment;

        public PrivacyPolicyPagerAdapter(FragmentActivity fa, FragmentManager fm) {
            super(fa);

            new WeakReference<>(fm);

            // After recreation, a page the manager restored under the pager's "f" plus position
            // tag is reused instead of creating a second instance.
            policyFragment = (PrivacyPolicyFragment) fm.findFragmentByTag("f" + 0);
            if (policyFragment == null)
                policyFragment = new PrivacyPolicyFragment();

            termsFragment = (TermsOfUseFragment) fm.findFragmentByTag("f" + 1);
            if (termsFragment == null)
                termsFragment = new TermsOfUseFragment();
        }

        @Override
        public int getItemCount() {
            return 2;
        }

        @Override
        public Fragment createFragment(int position) {

            // Only positions 0 and 1 are requested, because getItemCount returns 2; any other
            // position returns null.
            switch (position) {
                case 0:
                    return policyFragment;
                case 1:
                    return termsFragment;
            }

            return null;
        }

    }

}
