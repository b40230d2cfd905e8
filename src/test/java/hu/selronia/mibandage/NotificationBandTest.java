/*
 * Drives the app's notification listener, phone-state receiver and group editor, and checks what
 * each of them writes to a FakeBand that records every write. setUp pairs the band, turns on two
 * connected-notification settings, then creates the listener service and connects it. Each test
 * posts notifications or sends broadcasts, then polls with ServiceRunner.runUntil until the
 * expected write appears or the timeout passes. Writes are matched by their text, or through
 * contains by the bytes of a BandCharacteristic. tearDown destroys the listener before it drops
 * the link and shuts the band down.
 */
package hu.selronia.mibandage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import androidx.test.core.app.ApplicationProvider;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.ExcludedApp;
import unnamed.NotificationGroupEntry;
import unnamed.NotificationSQLiteHelper;

/** Notifications, the alarm clock and calls reaching the band stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationBandTest {
    private FakeBand band;
    private Application app;
    /**
     * Held past setUp because tearDown destroys the service through it; listener is the instance
     * this controller created.
     */
    private org.robolectric.android.controller.ServiceController<AndroidNotificationListenerService> controller;
    private AndroidNotificationListenerService listener;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        band = FakeBand.install(app, "C8:0F:10:A1:B2:C3", null, FakeBand.SAMPLE);
        band.pairWithApp();
        // If ServiceRunner.settle does not return true within its 20000 budget, setUp fails before
        // any test body runs.
        assertTrue(ServiceRunner.settle(20000));
        // Both settings are set before the listener connects, so every test in this class starts
        // with them on.
        MiBandageApp.getSettings().setBoolean("pref_connected_have_notif", true);
        MiBandageApp.getSettings().setBoolean("pref_connected_have_notif_immediate", true);
        // Android binds the listener once the user allowed notification access
        controller = Robolectric.buildService(AndroidNotificationListenerService.class).create();
        listener = controller.get();
        // create() only runs the service's onCreate, so the connect callback the system would
        // deliver after binding is called by hand.
        listener.onListenerConnected();
    }

    @After
    public void tearDown() {
        // unbound, so later tests find no listener (its instance is static)
        controller.destroy();
        BandConnection.disconnect();
        band.shutdown();
    }

    /**
     * Adds the notification to the shadow's active list before delivering it, so code that calls
     * getActiveNotifications during onNotificationPosted already sees it. The key is built from
     * user, package, id, a null tag and uid, so posts that differ only in id get different keys.
     * The returned object lets a test remove it later.
     */
    private StatusBarNotification post(String packageName, int id, Notification notification) {
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, id, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis());
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        return sbn;
    }

    /**
     * A plain title-and-text notification on channel "chat"; only its title and text are checked
     * on the band.
     */
    private Notification message(String title, String text) {
        return new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text).build();
    }

    /** A posted notification of a group's app arrives as the group's alert; one no rule enables does not. */
    @Test
    public void groupNotificationReachesBandOthersDoNot() {
        // The same constructor arguments appear in three tests, with alert kind
        // ALERT_MESSAGE_TEXT; group.getId() is read only after insertGroup has stored the row.
        NotificationSQLiteHelper helper = MiBandageApp.getAppComponent();
        NotificationGroupEntry group = new NotificationGroupEntry(0L, "Chats", true, "ALERT_MESSAGE_TEXT", false, null, null,
                true, true, 1, true, false, false, false, NotificationGroupEntry.CounterMode.BY_NOTIFICATION, false,
                false, false, false, "", "");
        helper.insertGroup(group);
        // Only com.example.chat is tied to the group, so com.example.other has no row to match.
        helper.insertNotification(new ExcludedApp(group.getId(), "com.example.chat"));

        // The unlinked post is delivered first, so by the time the chat text arrives the other
        // post has had the same chance to reach the band, which gives the assertNull below its
        // meaning.
        post("com.example.other", 1, message("Shop", "Sale today"));
        post("com.example.chat", 2, message("Anna", "See you at eight"));
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.contains("See you at eight")) != null, 30000));
        FakeBand.Write alert = band.find(w -> w.text != null && w.text.contains("See you at eight"));
        // The band text joins the title and the text with '|' and carries a further '|' after
        // them.
        assertTrue(alert.text, alert.text.startsWith("Anna|See you at eight|"));
        // the transfer's header names the group's alert (its icon on the band)
        assertTrue(band.received.toString(), band.find(w -> contains(w.bytes, BandCharacteristic.ALERT_MESSAGE_TEXT.getValue())) != null);
        assertNull(band.find(w -> w.text != null && w.text.contains("Sale today")));
    }

    /** The phone's alarm clock rings the band; the wearer's touches dismiss the alarm. */
    @Test
    public void alarmClockRingsBandTouchDismisses() {
        MiBandageApp.getSettings().setBoolean("pref_time_alarm_mi_band_signal", true);
        MiBandageApp.getSettings().setBoolean("pref_time_alarm_mi_band_signal_alarm_off", true);
        android.app.PendingIntent snooze = android.app.PendingIntent.getBroadcast(app, 1, new Intent("com.example.SNOOZE"), android.app.PendingIntent.FLAG_IMMUTABLE);
        android.app.PendingIntent dismiss = android.app.PendingIntent.getBroadcast(app, 2, new Intent("com.example.DISMISS"), android.app.PendingIntent.FLAG_IMMUTABLE);
        post("com.google.android.deskclock", 3, new Notification.Builder(app, "alarm").setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("Alarm").setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Snooze", snooze).build())
                .addAction(new Notification.Action.Builder(null, "Dismiss", dismiss).build()).build());
        // The bell may arrive as its own write or inside the bytes of a larger transfer, so either
        // form ends the wait.
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.is(BandCharacteristic.ALERT_BELL)
                || contains(w.bytes, BandCharacteristic.ALERT_BELL.getValue())) != null, 30000));

        band.touch();
        // 1300 ms pass between the two touches; the checks below expect this pair to end in the
        // Dismiss action and not in Snooze.
        ServiceRunner.run(1300);
        band.touch();
        assertTrue(ServiceRunner.runUntil(() -> broadcasts().contains("com.example.DISMISS"), 20000));
        assertTrue(!broadcasts().contains("com.example.SNOOZE"));
    }

    /**
     * Lists the action of each broadcast the app has sent so far, in the order the shadow recorded
     * them; an intent sent without an action adds null.
     */
    private java.util.List<String> broadcasts() {
        java.util.List<String> actions = new java.util.ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        return actions;
    }

    /** A ringing phone alerts the band with the caller's name (PHONE_STATE through AndroidBroadcastReceiver); answering stops it. */
    @Test
    public void incomingCallShowsCallersNameOnBand() {
        MiBandageApp.getSettings().setBoolean("pref_call", true);
        MiBandageApp.getSettings().setBoolean("pref_call_text", true);
        // READ_CONTACTS is granted and a contacts provider is registered under
        // ContactsContract.AUTHORITY, so the incoming number can be looked up to a name. The
        // provider class is shared with AndroidNotificationListenerServiceTest.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Robolectric.buildContentProvider(AndroidNotificationListenerServiceTest.ContactsStandIn.class).create(android.provider.ContactsContract.AUTHORITY);

        // RINGING with EXTRA_INCOMING_NUMBER is the broadcast shape of an incoming call; the wait
        // below ends when the band text holds the name the provider gives for that number.
        app.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(android.telephony.TelephonyManager.EXTRA_STATE, android.telephony.TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(android.telephony.TelephonyManager.EXTRA_INCOMING_NUMBER, "+3612345678"));
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.contains("Anna Kovacs")) != null, 30000));
        // the transfer's header is the call alert with text
        assertTrue(band.find(w -> contains(w.bytes, BandCharacteristic.ALERT_CALL_TEXT.getValue())) != null);

        // answering stops the band's alert
        app.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(android.telephony.TelephonyManager.EXTRA_STATE, android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK));
        // The OFFHOOK broadcast carries no number; the wait ends on any RESET_ALERT write.
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.is(BandCharacteristic.RESET_ALERT)) != null, 30000));
    }

    /** A ringing phone that shows no caller number alerts the band at the first ring. */
    @Test
    public void incomingCallWithoutNumberAlertsBand() {
        MiBandageApp.getSettings().setBoolean("pref_call", true);
        MiBandageApp.getSettings().setBoolean("pref_call_text", true);

        // With no EXTRA_INCOMING_NUMBER there is no name to look up, so the wait is for a plain
        // ALERT_CALL write, not the text variant. band.received is the failure message, showing
        // what did arrive.
        app.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(android.telephony.TelephonyManager.EXTRA_STATE, android.telephony.TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(band.received.toString(), ServiceRunner.runUntil(() -> band.find(w -> w.is(BandCharacteristic.ALERT_CALL)) != null, 30000));
    }

    /**
     * A notification removed on the phone leaves the band; one cleared on the band leaves the
     * phone, for a group stored while the band is linked.
     */
    @Test
    public void clearingOnEitherSideClearsTheOther() {
        // The link to the first band is dropped before another band is installed in its place, so
        // the app links the new address afterwards.
        BandConnection.disconnect();
        // a model whose alerts carry the notification's id (it takes the first band's place)
        band = FakeBand.install(app, "C8:0F:10:A1:B2:C4", "Mi Band 4", FakeBand.SAMPLE);
        band.pairWithApp();
        assertTrue(ServiceRunner.settle(20000));
        // the band comes in range: the app links it and reads its battery
        band.setInRange(true);
        // A battery read shows that the app has linked the band; waiting for it makes sure the
        // group below is stored only while the link is up.
        assertTrue(ServiceRunner.runUntil(() -> band.reads(BandCharacteristic.Gatt.BATTERY) > 0, 60000));
        NotificationSQLiteHelper helper = MiBandageApp.getAppComponent();
        NotificationGroupEntry group = new NotificationGroupEntry(0L, "Chats", true, "ALERT_MESSAGE_TEXT", false, null, null,
                true, true, 1, true, false, false, false, NotificationGroupEntry.CounterMode.BY_NOTIFICATION, false,
                false, false, false, "", "");
        // The two halves of this test check one of these settings each: the removal on the phone,
        // then the dismissal on the band.
        group.setRemoveMiBand(true);
        group.setRemoveDevice(true);
        helper.insertGroup(group);
        helper.insertNotification(new ExcludedApp(group.getId(), "com.example.chat"));

        StatusBarNotification first = post("com.example.chat", 1, message("Anna", "See you at eight"));
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.contains("See you at eight")) != null, 30000));
        // Called directly, as the system would call it when the notification goes away, with the
        // same object the post returned.
        listener.onNotificationRemoved(first);
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.is(BandCharacteristic.REMOVE_NOTIFICATION)) != null, 30000));
        // the removal names the id the alert was sent under (the alert's header: category, 0, id)
        FakeBand.Write sent = band.find(w -> w.text != null && w.text.contains("See you at eight"));
        // Byte 6 of the text transfer and byte 1 of the removal must match: if the alert went out
        // with id 5, the removal must carry 5.
        assertEquals(sent.bytes[6], band.find(w -> w.is(BandCharacteristic.REMOVE_NOTIFICATION)).bytes[1]);

        StatusBarNotification second = post("com.example.chat", 2, message("Bob", "Lunch at noon"));
        assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.contains("Lunch at noon")) != null, 30000));
        // The id is taken from byte 6 of the second transfer and handed to dismissNotification,
        // which acts as the wearer clearing it on the band.
        byte id = band.find(w -> w.text != null && w.text.contains("Lunch at noon")).bytes[6];
        band.dismissNotification(id);
        // The phone's active list drops from two to one, and the one left must be the first post,
        // which shows that the band's dismissal cancelled the second post and not just any post.
        assertTrue(ServiceRunner.runUntil(() -> listener.getActiveNotifications().length == 1, 20000));
        assertEquals(first.getKey(), listener.getActiveNotifications()[0].getKey());
    }

    /** The group editor's test plays the group's alert with the test title and text on the band. */
    @Test
    public void editorTestPlaysOnBand() {
        NotificationSQLiteHelper helper = MiBandageApp.getAppComponent();
        NotificationGroupEntry group = new NotificationGroupEntry(0L, "Chats", true, "ALERT_MESSAGE_TEXT", false, null, null,
                true, true, 1, true, false, false, false, NotificationGroupEntry.CounterMode.BY_NOTIFICATION, false,
                false, false, false, "", "");
        helper.insertGroup(group);
        // The editor opens on the stored group through its id extra, which exists only after
        // insertGroup.
        Intent open = new Intent(app, hu.selronia.mibandage.ui.NotificationEditActivity.class)
                .putExtra("hu.selronia.mibandage.extra.ARGUMENT_GROUP_ENTRY_ID", group.getId());
        hu.selronia.mibandage.ui.NotificationEditActivity editor = Robolectric.buildActivity(
                hu.selronia.mibandage.ui.NotificationEditActivity.class, open).setup().get();
        // Clicking the play item adds PlayTestDialog; idling the main looper lets that fragment
        // transaction commit, so findFragmentByTag can find it by its simple class name.
        shadowOf(editor).clickMenuItem(R.id.notification_edit_play);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = ((androidx.fragment.app.DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(hu.selronia.mibandage.ui.NotificationEditActivity.PlayTestDialog.class.getSimpleName())).getDialog();
        ((android.widget.TextView) dialog.findViewById(R.id.titleInput)).setText("Test");
        ((android.widget.TextView) dialog.findViewById(R.id.contentInput)).setText("Hello band");
        // The wait is for the typed content on the band; the check after it requires that the same
        // write also carries the typed title.
        dialog.findViewById(R.id.playButton).performClick();
        assertTrue(band.received.toString(), ServiceRunner.runUntil(() -> band.find(w -> w.text != null && w.text.contains("Hello band")) != null, 30000));
        assertTrue(band.find(w -> w.text != null && w.text.contains("Hello band")).text.contains("Test"));
    }

    /**
     * Slides a window of part.length across bytes and compares a copy at each offset. For bytes
     * {1,2,3} and part {2,3}, the copy at i = 1 matches and the method returns true. An empty part
     * matches at i = 0. A part longer than bytes never enters the loop, so the method returns
     * false.
     */
    static boolean contains(byte[] bytes, byte[] part) {
        for (int i = 0; i + part.length <= bytes.length; i++) {
            if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(bytes, i, i + part.length), part)) {
                return true;
            }
        }
        return false;
    }
}
