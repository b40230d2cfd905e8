/*
 * One Robolectric test of the theme screen's premium gate on the widget logo switch. A hidden logo
 * is stored before the screen starts, and while unpaid the screen puts it back to visible and
 * turns down the switch. A purchase handed to onPurchasesUpdated then marks the settings as
 * premium, and after that the same switch can hide the logo.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.appcompat.widget.SwitchCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.util.Collections;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.MainActivity2;
import unnamed.PrefsHelper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumCheckTest {

    /**
     * With billing unpaid the free limits stay: a stored hidden widget logo is shown again and
     * the logo cannot be hidden. Only the purchase this test reports lifts the limit.
     */
    @Test
    public void unpaidKeepsWidgetLogoUntilPurchase() throws JSONException {
        MiBandageApp app = androidx.test.core.app.ApplicationProvider.getApplicationContext();
        // commit writes the preference synchronously, so the hidden logo is stored before the
        // activity reads it on creation.
        PrefsHelper.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_theme_widget_logo_visibility", false).commit();
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainActivity2.premium);
        assertFalse(MiBandageApp.getSettings().isPremium());
        // The stored false was replaced: the default passed here is true, but the assertions on
        // both sides show the value was reset while unpaid.
        assertTrue(activity.prefs.getBoolean("pref_theme_widget_logo_visibility", true));

        SwitchCompat logo = activity.findViewById(R.id.fragment_theme_widget_logo_switch);
        logo.setChecked(false);
        // Unchecking is undone, and the preference still reads true even with false as its
        // default.
        assertTrue(logo.isChecked());
        assertTrue(activity.prefs.getBoolean("pref_theme_widget_logo_visibility", false));

        // In the Play Billing library a purchaseState of 1 in the purchase JSON means purchased;
        // the signature argument is empty.
        activity.onPurchasesUpdated(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase(
                        "{\"purchaseState\":1,\"acknowledged\":true,\"purchaseToken\":\"test\"}", "")));
        assertTrue(MiBandageApp.getSettings().isPremium());
        logo.setChecked(false);
        assertFalse(activity.prefs.getBoolean("pref_theme_widget_logo_visibility", true));
    }
}
