/*
 * Hosts the Do Not Disturb list, an AlarmListFragment in main_frame, and guards both back and
 * toolbar up so the user must confirm before leaving while the list's adapter holds pending ids.
 * canLeaveScreen blocks that first exit and shows a ConfirmDialogFragment aimed at the list
 * fragment with request code 103.
 */
package hu.selronia.mibandage.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import hu.selronia.mibandage.R;

import unnamed.AlarmListFragment;
import unnamed.ConfirmDialogFragment;
import unnamed.ThemeAwareBaseActivity;

public final class DnDActivity extends ThemeAwareBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131492921);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getTitle());
        ActionBar actionBar = getSupportActionBar();
        actionBar.setSubtitle(R.string.menu_doNotDisturb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Checks for an existing fragment instead of testing savedInstanceState, so a fragment
        // kept across recreation is reused and a new one, with empty arguments, is added only when
        // none exists.
        AlarmListFragment alarmListFragment = (AlarmListFragment)fragmentManager.findFragmentById(R.id.main_frame);
        if(alarmListFragment == null)
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            alarmListFragment = new AlarmListFragment();
            Bundle args = new Bundle();
            alarmListFragment.setArguments(args);
            transaction.replace(R.id.main_frame, alarmListFragment, "DnDFragment");
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed(){
        if(canLeaveScreen()){
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            if(canLeaveScreen()){
                return super.onOptionsItemSelected(item);
            }
            else {
                // When leaving is blocked, the home click is consumed here so the superclass does
                // not navigate.
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // Asks for confirmation before leaving while the list still has rows in edit mode (unsaved)
    public final boolean canLeaveScreen(){
        boolean canLeave = true;
        FragmentManager fragmentManager = getSupportFragmentManager();
        AlarmListFragment alarmListFragment = (AlarmListFragment)fragmentManager.findFragmentById(R.id.main_frame);

        if(alarmListFragment != null && !alarmListFragment.adapter.pendingIds.isEmpty())
        {
            ConfirmDialogFragment dialogFragment = (ConfirmDialogFragment) fragmentManager.findFragmentByTag(ConfirmDialogFragment.class.getSimpleName());
            // If the dialog is already showing, canLeave stays true, so a second back or up while
            // it is open leaves the screen; otherwise the first attempt is blocked and the dialog
            // is shown.
            if (dialogFragment == null)
            {
                canLeave = false;
                dialogFragment = ConfirmDialogFragment.newInstance(alarmListFragment, 103, null, getString(R.string.confirm_leave_message));
                dialogFragment.show(fragmentManager, ConfirmDialogFragment.class.getSimpleName());
            }
        }
        return canLeave;
    }

}
