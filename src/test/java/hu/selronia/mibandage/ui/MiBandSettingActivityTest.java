/*
 * Tests the band settings screen, opened from the main screen's settings button, with a Mi Band 4
 * stored as the bonded and authenticated band. Each test opens the screen anew through open() and
 * switches tabs through the bottom navigation. It then acts on the tab's views and checks the
 * values held by the app's settings object. Because frames are paused, main-thread work runs in
 * bounded clock steps through idle() and never idles until empty.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import unnamed.CharReplacementFragment;
import unnamed.MiBandPreferences;
import unnamed.MiBandSessionState;
import unnamed.PrefsHelper;
import unnamed.TextInputDialog;

@RunWith(RobolectricTestRunner.class)
public class MiBandSettingActivityTest {

    /**
     * Stored as the band's address, and expected as the prefix of the saved auth key.
     */
    private static final String MAC = "C8:0F:10:11:12:13";

    private MiBandPreferences settings;

    /** A Mi Band 4 is the stored band, authenticated by this app. */
    @Before
    public void storeBand() {
        // Frames are not drawn: the tabs' text fields relayout on every frame under the test's clock.
        ShadowChoreographer.setPaused(true);
        // The same address and device name go into both the service preferences and the default
        // preferences, so whichever store is read holds the band.
        for (SharedPreferences prefs : new SharedPreferences[]{MiBandageApp.getServicePreferences(MiBandageApp.instance),
                PrefsHelper.getDefaultSharedPreferences(MiBandageApp.instance)}) {
            prefs.edit().putString("pref_mi_band_mac_address", MAC)
                    .putString("pref_mi_band_bonded_device_name", "Mi Band 4").commit();
        }
        MiBandSessionState.setBondedDevice("Mi Band 4");
        settings = MiBandageApp.getSettings();
        // The band is marked as authenticated under the STANDALONE auth mode.
        settings.setString("pref_auth", "STANDALONE");
        settings.setBoolean("pref_auth_authenticated", true);
    }

    /**
     * Goes through the main screen's button and builds the activity from the intent it starts,
     * then idles one second so the tabs are added.
     */
    private static MiBandSettingActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.band_settings_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MiBandSettingActivity.class.getName(), started.getComponent().getClassName());
        MiBandSettingActivity activity = Robolectric.buildActivity(MiBandSettingActivity.class, started).setup().get();
        idle();
        return activity;
    }

    /** Runs the main thread for a second of clock time: long enough for posted work, bounded while views animate. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void select(MiBandSettingActivity activity, int item) {
        activity.bottomNavigation.setSelectedItemId(item);
        idle();
    }

    /** The band page opens the screen; each bottom navigation item shows its tab alone. */
    @Test
    public void bandPageOpensScreenAndItsTabs() {
        MiBandSettingActivity activity = open();
        assertTrue(activity.authFragment.isVisible());
        // items and tabs are in the same order, so index i pairs a menu item with its tab; after
        // each selection only the matching tab may be visible.
        int[] items = {R.id.item_band_activity, R.id.item_text, R.id.item_band, R.id.item_music, R.id.item_auth};
        for (int item : items) {
            select(activity, item);
            Fragment[] tabs = {activity.activityFragment, activity.textFragment, activity.settingsFragment,
                    activity.pulseFragment, activity.authFragment};
            for (int i = 0; i < tabs.length; i++) {
                assertEquals(items[i] == item, tabs[i].isVisible());
            }
        }
        assertEquals("Mi Band 4 settings", activity.getSupportActionBar().getTitle().toString());
    }

    /** A typed auth key shorter than 32 characters is refused with the app's message; a full one is stored. */
    @Test
    public void authKeyOfWrongLengthIsRefused() {
        MiBandSettingActivity activity = open();
        // 16 characters, half the required length of 32.
        typeAuthKey(activity, "0123456789abcdef");
        assertEquals(activity.getString(R.string.pref_authentication_key_manual_wrong_length_error),
                activity.authFragment.authKeyInputLayout.getError().toString());
        assertFalse(activity.authFragment.startAuthButton.isEnabled());

        typeAuthKey(activity, "0123456789abcdef0123456789abcdef");
        assertNull(activity.authFragment.authKeyInputLayout.getError());
        assertTrue(activity.authFragment.startAuthButton.isEnabled());
        // The stored value is the band's address, a semicolon, then the 32 typed characters.
        assertEquals(MAC + ";0123456789abcdef0123456789abcdef", settings.getAuthKey());
    }

    private static void typeAuthKey(MiBandSettingActivity activity, String key) {
        // lastClickTime is set to 0 before each tap, so a tap from the previous call does not
        // carry over.
        activity.authFragment.lastClickTime = 0L;
        activity.authFragment.authKeyEdit.performClick();
        idle();
        TextInputDialog dialog = (TextInputDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(TextInputDialog.class.getSimpleName());
        dialog.editText.setText(key);
        dialog.confirmButton.performClick();
        // the sheet slides away before the dialog is dismissed and the key is handed back
        for (int i = 0; i < 100 && dialog.isAdded(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The band settings and profile values chosen on the screen are kept in the settings. */
    @Test
    public void settingsAreKept() {
        MiBandSettingActivity activity = open();
        select(activity, R.id.item_band_activity);
        // The switch flips whatever is stored, so the value is read first and no default is
        // assumed.
        boolean time24h = settings.getMiBandTime24h();
        activity.activityFragment.time24hSwitch.performClick();
        assertEquals(!time24h, settings.getMiBandTime24h());

        select(activity, R.id.item_band);
        activity.settingsFragment.callSwitch.performClick();
        assertTrue(settings.getCall());
    }

    /** Character replacements are added, edited (same text, new replacement) and deleted; more than one needs premium. */
    @Test
    public void characterReplacementsAddEditDelete() {
        MiBandSettingActivity activity = open();
        select(activity, R.id.item_text);
        CharReplacementFragment text = activity.textFragment;
        // notifySwitch turns character replacement on before any replacement is added.
        text.binding.notifySwitch.performClick();
        idle();
        assertTrue(settings.getBoolean("pref_text_character_replacement", false));

        addReplacement(text, "ő", "o");
        // One replacement is stored as a JSON array of objects, with f for the text and r for its
        // replacement.
        assertEquals("[{\"f\":\"ő\",\"r\":\"o\"}]", settings.getTextCharacterReplacementValue());
        addReplacement(text, "ű", "u");
        // Without premium, the second distinct replacement is not added, and the chip group keeps
        // its one chip.
        assertEquals(1, text.binding.chipGroup.getChildCount());

        settings.setBoolean("pref_premium", true);
        // With premium, adding ő again replaces its existing entry instead of adding a second one.
        addReplacement(text, "ő", "oe");
        assertEquals("[{\"f\":\"ő\",\"r\":\"oe\"}]", settings.getTextCharacterReplacementValue());
        addReplacement(text, "ű", "u");
        assertEquals(2, text.binding.chipGroup.getChildCount());
        ((Chip) text.binding.chipGroup.getChildAt(0)).performCloseIconClick();
        ((Chip) text.binding.chipGroup.getChildAt(0)).performCloseIconClick();
        // Each close click removes the chip currently first; after both, no value is stored at
        // all, not even an empty array.
        assertNull(settings.getTextCharacterReplacementValue());
    }

    private static void addReplacement(CharReplacementFragment text, String from, String to) {
        // nameInput takes the text to replace and timeInput its replacement, and the chip click
        // adds the pair.
        text.binding.nameInput.setText(from);
        text.binding.timeInput.setText(to);
        idle();
        text.binding.chip.performClick();
        idle();
    }

    /** The text conversion options are kept as the switches are changed. */
    @Test
    public void textConversionOptionsAreKept() {
        MiBandSettingActivity activity = open();
        select(activity, R.id.item_text);
        CharReplacementFragment text = activity.textFragment;
        // Both values are read first, since each switch flips what is stored.
        boolean conversion = settings.getTextConversion();
        boolean uppercase = settings.getTextUppercase();
        text.binding.vibrateSwitch.performClick();
        text.binding.alarmSwitch.performClick();
        idle();
        assertEquals(!conversion, settings.getTextConversion());
        assertEquals(!uppercase, settings.getTextUppercase());
        // valueLayout shows only while conversion is on: if conversion was off before the flip,
        // the layout is now visible, and if it was on, the layout is now gone.
        assertEquals(conversion ? View.GONE : View.VISIBLE, text.binding.valueLayout.getVisibility());
    }
}
