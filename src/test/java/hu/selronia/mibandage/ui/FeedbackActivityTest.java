/*
 * Exercises the feedback screen for a user without premium. The feature request card starts a mail
 * intent, and the debug log menu item stores the log setting and broadcasts an update. On first
 * open, both the feature request card and the translation card are visible.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    /**
     * A free user's feature request mails the free contact with the device and the app's version (the
     * pom's, 1) in the subject, and the debug log switch stores pref_log and tells the service side.
     */
    @Test
    public void featureRequestMailAndLogSwitch() {
        MiBandageApp app = ApplicationProvider.getApplicationContext();
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        activity.findViewById(R.id.card_home_featurerequest).performClick();
        // Only the started intent is checked, so no mail app needs to be installed.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:contact-two@mail.example?subject="));
        // The data string is URI-encoded, so it is decoded before the subject text is searched.
        assertTrue(Uri.decode(mail.getDataString()).contains("#1_C@"));

        // The log toggle is run with storage write permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Calls the menu handler directly with a RoboMenuItem instead of inflating and clicking
        // the menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggleLog));
        assertTrue(MiBandageApp.getSettings().getLog());
        boolean updateLog = false;
        // Any sent broadcast with the update-log action counts, wherever it sits in the list.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            updateLog |= "hu.selronia.mibandage.action.ACTION_UPDATE_LOG".equals(intent.getAction());
        }
        assertTrue(updateLog);
    }

    /** A free user's first open shows the feature request and translation cards. */
    @Test
    public void firstOpenShowsCards() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // One second of clock time lets the screen's posted work set the cards' visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_home_featurerequest).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_home_translation).getVisibility());
    }
}
