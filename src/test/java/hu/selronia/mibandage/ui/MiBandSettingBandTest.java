package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.MiBandMenuFragment;
import unnamed.MiBandPreferences;

/** The band settings screen's jobs reach the stand-in band. */
@RunWith(RobolectricTestRunner.class)
public class MiBandSettingBandTest {
    private static final String MAC = "C8:0F:10:A1:B2:C4";
    private static final String KEY = "0123456789abcdef0123456789abcdef";

    private FakeBand band;
    private Application app;
    private MiBandPreferences settings;
    private MiBandSettingActivity activity;

    @Before
    public void setUp() {
        // Frames are not drawn: the tabs' text fields relayout on every frame under the test's clock.
        ShadowChoreographer.setPaused(true);
        app = ApplicationProvider.getApplicationContext();
        band = FakeBand.install(app, MAC, "Mi Band 4", FakeBand.SAMPLE);
        band.pairWithApp();
        settings = MiBandageApp.getSettings();
        settings.setString("pref_auth", "STANDALONE");
        settings.setBoolean("pref_auth_authenticated", true);
        settings.setString("pref_auth_key", MAC + ";" + KEY);
        assertTrue(ServiceRunner.settle(20000));
        activity = Robolectric.buildActivity(MiBandSettingActivity.class).setup().get();
        ServiceRunner.run(300);
    }

    @After
    public void tearDown() {
        BandConnection.disconnect();
        band.shutdown();
    }

    private FakeBand.Write sent(BandCharacteristic command) {
        assertTrue(command.name(), ServiceRunner.runUntil(() -> band.find(w -> w.is(command)) != null, 60000));
        return band.find(w -> w.is(command));
    }

    private void select(int item) {
        activity.bottomNavigation.setSelectedItemId(item);
        ServiceRunner.run(300);
    }

    /**
     * The typed key authenticates the band; the gender chosen in its picker while the screen links
     * the band again after the result reaches it over that link, though the phone reports the end of
     * the link closed before only then.
     */
    @Test
    public void authenticationAndProfileReachBand() {
        band.linkEndReportMs = 500;
        activity.authFragment.startAuthButton.performClick();
        assertTrue(ServiceRunner.runUntil(() -> settings.getAuthAuthenticated(), 30000));
        assertEquals("STANDALONE", settings.getString("pref_auth", null));
        assertTrue(ServiceRunner.runUntil(band::isConnecting, 30000));
        int links = band.connections();

        activity.authFragment.genderEdit.performClick();
        NotificationActivityTest.choose(activity, "Female");
        assertEquals("FEMALE", settings.getUserGender());
        // gender 1 (female) after the birthday in the profile
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.is(BandCharacteristic.USER_INFO) && w.bytes[5] == 1) != null, 60000));
        assertEquals(links, band.connections());
    }

    /**
     * Switching the 24-hour clock on the band tab writes the new format to the band; lift wrist
     * switched off reaches the band as off, switched on again (all day) as on, at any hour.
     */
    @Test
    public void displaySettingReachesBand() {
        select(R.id.item_band_activity);
        boolean time24h = !settings.getMiBandTime24h();
        activity.activityFragment.time24hSwitch.performClick();
        assertArrayEquals(new byte[]{0x33, (byte) (time24h ? 1 : 0)}, sent(BandCharacteristic.TIME_FORMAT).bytes);
        activity.activityFragment.liftWristSwitch.performClick();
        sent(BandCharacteristic.LIFT_WRIST_CLEARED);
        activity.activityFragment.liftWristSwitch.performClick();
        sent(BandCharacteristic.LIFT_WRIST_SCHEDULED);
    }

    /** The distance unit chosen in its picker on the band tab is stored, shown and written to the band. */
    @Test
    public void distanceUnitReachesBand() {
        select(R.id.item_band_activity);
        activity.activityFragment.dateFormatEdit.performClick();
        NotificationActivityTest.choose(activity, "Imperial (mi)");
        assertEquals("IMPERIAL", settings.getUserDistanceUnit());
        assertEquals("Imperial (mi)", activity.activityFragment.dateFormatEdit.getText().toString());
        assertArrayEquals(new byte[]{0x32, 1}, sent(BandCharacteristic.DISTANCE_UNIT).bytes);
    }

    /** Removing a screen from the band's menu sends the menu without it, in its order. */
    @Test
    public void menuOrderReachesBand() {
        select(R.id.item_music);
        MiBandMenuFragment menu = activity.pulseFragment;
        View root = menu.getView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        int weather = menu.menuAdapter.items.indexOf("WEATHER");
        RecyclerView.ViewHolder row = menu.menuRecycler.findViewHolderForAdapterPosition(weather);
        row.itemView.findViewById(R.id.menu_item_remove).performClick();
        assertEquals("CLOCK,STATUS,HEART_RATE,WORKOUT,NOTIFICATION,MORE", settings.getString("pref_mi_band_menu", null));
        // CLOCK, STATUS, HEART_RATE, WORKOUT, NOTIFICATION, MORE as the band's screen ids
        assertArrayEquals(new byte[]{0x38, 0x12, 0x01, 0x02, 0x03, 0x06, 0x07}, sent(BandCharacteristic.DISPLAY_MENU).bytes);
    }

    /** With a character replacement, conversion and upper case on, a notification's text reaches the band converted. */
    @Test
    public void notificationTextReachesBandConverted() {
        select(R.id.item_text);
        if (!settings.getTextConversion()) {
            activity.textFragment.binding.vibrateSwitch.performClick();
        }
        if (!settings.getTextUppercase()) {
            activity.textFragment.binding.alarmSwitch.performClick();
        }
        if (!settings.getTextCharacterReplacement()) {
            activity.textFragment.binding.notifySwitch.performClick();
        }
        activity.textFragment.binding.nameInput.setText("ő");
        activity.textFragment.binding.timeInput.setText("oe");
        ServiceRunner.run(200);
        activity.textFragment.binding.chip.performClick();
        ServiceRunner.run(200);
        assertTrue(settings.getTextConversion());
        assertTrue(settings.getTextUppercase());

        MiBandIntentService.start(app, new Intent(app, MiBandIntentService.class).setAction("ALERT_MESSAGE_TEXT")
                .putExtra("hu.selronia.mibandage.extra.TEXT", "Árvíztűrő tükörfúrógép"));
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null) != null, 30000));
        String text = band.find(w -> w.text != null).text;
        assertTrue(text, text.contains("ARVIZTUROE TUKORFUROGEP"));
    }

    /** With emoticon replacement off, a notification's letters and emoji reach the band as written. */
    @Test
    public void notificationTextKeepsLettersAndEmoji() {
        settings.setBoolean("pref_text_emoticon", false);
        MiBandIntentService.start(app, new Intent(app, MiBandIntentService.class).setAction("ALERT_MESSAGE_TEXT")
                .putExtra("hu.selronia.mibandage.extra.TEXT", "Hello \uD83D\uDC4D"));
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null) != null, 30000));
        String text = band.find(w -> w.text != null).text;
        assertTrue(text, text.contains("Hello \uD83D\uDC4D"));
    }

    /** Call alerts switched on in the calls tab make a ringing phone alert the band. */
    @Test
    public void callAlertSettingReachesBand() {
        select(R.id.item_band);
        settings.setBoolean("pref_call", false);
        activity.settingsFragment.refreshSwitches(true);
        activity.settingsFragment.callSwitch.performClick();
        assertTrue(settings.getCall());
        assertFalse(settings.getCallText());

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+3612345678"));
        assertNotNull(sent(BandCharacteristic.ALERT_CALL));
    }
}
