/*
 * Robolectric tests of the privacy policy screen, both reaching the policy fragment through the
 * activity's pager adapter. The first opens the EU consent form from a child fragment of the
 * policy fragment, picks the first item, and checks the stored consent status and the checked
 * label shown. The second opens the policy link, takes the screen through a stop and back, and
 * checks that both cards of the policy tab are visible again.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import hu.selronia.mibandage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.PrefsHelper;
import unnamed.PrivacyPolicyEuConsentFragment;
import unnamed.PrivacyPolicyFragment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    /**
     * The EU consent choice made in the consent form is kept and shown as the current consent.
     */
    @Test
    public void euConsentChoiceKept() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The consent fragment is a child of the policy fragment, found by its holder id in that
        // fragment's child manager.
        PrivacyPolicyEuConsentFragment consent = (PrivacyPolicyEuConsentFragment) activity.pagerAdapter
                .policyFragment.getChildFragmentManager().findFragmentById(R.id.privacy_eu_consent_holder);
        consent.getView().findViewById(R.id.eu_consent_button).performClick();
        // Lets the click's posted work run so the consent form dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(form.isShowing());
        // The first item of the form's list is picked; the test expects it to store PERSONALIZED.
        shadowOf(form).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        // The choice is kept in the default shared preferences under pref_consent_status.
        assertEquals("PERSONALIZED", PrefsHelper.getDefaultSharedPreferences(activity)
                .getString("pref_consent_status", null));
        AppCompatCheckedTextView personal = consent.getView().findViewById(R.id.eu_consent_personal_option);
        assertTrue(personal.isChecked());
        // The shown label comes from the eu_consent_personalized string, so the screen reflects
        // the stored choice.
        assertEquals(activity.getString(R.string.eu_consent_personalized), personal.getText().toString());
    }

    /** Back from the browser the policy link opened, both cards of the policy tab show again. */
    @Test
    public void cardsShowAgainAfterBrowser() {
        ActivityController<PrivacyPolicyActivity> screen = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        PrivacyPolicyFragment policy = screen.get().pagerAdapter.policyFragment;
        policy.getView().findViewById(R.id.privacy_policy_open_button).performClick();
        // The open button started a view intent, standing for the browser the test then returns
        // from.
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen.get()).getNextStartedActivity().getAction());
        // The same activity goes through pause, stop, restart, start and resume, as when coming
        // back from another app.
        screen.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, policy.primaryLayout.getVisibility());
        assertEquals(View.VISIBLE, policy.secondaryLayout.getVisibility());
    }
}
