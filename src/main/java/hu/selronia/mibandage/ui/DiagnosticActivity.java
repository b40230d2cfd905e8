/*
 * Shows the diagnostic screen: a toolbar with up navigation over a DiagnosticFragment in
 * main_frame, with the sync action, the band connection requirement and the banner of the
 * MainActivity2 base all switched off.
 */
package hu.selronia.mibandage.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import hu.selronia.mibandage.R;

import unnamed.DiagnosticFragment;
import unnamed.MainActivity2;

public final class DiagnosticActivity extends MainActivity2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131492920);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getTitle());
        ActionBar actionBar = getSupportActionBar();
        actionBar.setSubtitle(R.string.activity_diagnostic);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // the existing one, and adding another would put a duplicate in main_frame.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.main_frame, new DiagnosticFragment(), "DiagnosticFragment");
            transaction.commit();
        }
    }

    @Override
    public boolean isSyncActionShown() {
        return false;
    }

    @Override
    public boolean isBandConnectionRequired() {
        return false;
    }

    @Override
    public boolean isBannerShown() {
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like the back button, and returning true marks the event
        // as handled.
        onBackPressed();
        return true;
    }

}
