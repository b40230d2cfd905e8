/*
 * Runs AndroidNotificationListenerService under Robolectric with the notification settings on and
 * its dispatcher looper paused, so each intent the listener hands on for the band stays in that
 * looper's queue. post() delivers a notification as the system would, sentToBand() reads the
 * queued intents, and storeGroup() writes a group with one app to notification.db. The tests check
 * which notifications are forwarded. They also check that a reminder interval chosen on the
 * settings tab becomes the repeat interval of the scheduled alarm.
 */
package hu.selronia.mibandage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import unnamed.ExcludedApp;
import unnamed.NotificationGroupEntry;
import unnamed.NotificationSQLiteHelper;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationListenerServiceTest {

    org.robolectric.android.controller.ServiceController<AndroidNotificationListenerService> controller;
    AndroidNotificationListenerService listener;
    Looper dispatcherLooper;

    @Before
    public void connectListener() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MiBandageApp.getSettings().setBoolean("pref_connected_have_notif", true);
        MiBandageApp.getSettings().setBoolean("pref_connected_have_notif_immediate", true);
        controller = Robolectric.buildService(AndroidNotificationListenerService.class).create();
        listener = controller.get();
        listener.onListenerConnected();
        // what the listener hands to MiBandIntentService waits in its dispatcher's queue
        dispatcherLooper = AndroidNotificationListenerService.getNotificationHandler().handler.getLooper();
        // The looper is paused before any test posts, so nothing queued here runs and sentToBand
        // can still read it.
        shadowOf(dispatcherLooper).pause();
    }

    /** The listener is unbound, so later tests find none (its instance is static). */
    @org.junit.After
    public void disconnectListener() {
        // The looper is released before the service is destroyed, so it is not left paused.
        shadowOf(dispatcherLooper).unPause();
        controller.destroy();
    }

    /** A notification as Android posts it to the listener. */
    StatusBarNotification post(String packageName, int id, String title, String text) {
        Notification notification = new Notification.Builder(listener, "chat")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .build();
        // Package and op package are the same, tag and override group key are null, and the post
        // time is now.
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, id, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis());
        // Also listed among the shadow's active notifications, as a notification still on screen
        // would be.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        return sbn;
    }

    /** The intents waiting for MiBandIntentService, oldest first. */
    List<Intent> sentToBand() {
        List<Intent> intents = new ArrayList<>();
        // MessageQueue keeps pending messages as a linked list headed by its private mMessages
        // field, ordered by due time, and the walk follows each private next link.
        Message head = ReflectionHelpers.getField(dispatcherLooper.getQueue(), "mMessages");
        for (Message m = head; m != null; m = ReflectionHelpers.getField(m, "next")) {
            // Only messages carrying an Intent are taken; other messages on the queue are skipped.
            if (m.obj instanceof Intent) {
                intents.add((Intent) m.obj);
            }
        }
        return intents;
    }

    /** A group of notification.db with one app; the filter forwards only texts containing mustContain. */
    static NotificationGroupEntry storeGroup(String packageName, boolean monitoring, String mustContain) {
        NotificationSQLiteHelper helper = MiBandageApp.getAppComponent();
        // The id is 0 before insert; the arguments tied to mustContain are on only when it is
        // given, with an empty filter text otherwise.
        NotificationGroupEntry group = new NotificationGroupEntry(0L, "Chats", monitoring, "ALERT_MESSAGE_TEXT", false, null, null,
                true, true, 1, true, false, false, false, NotificationGroupEntry.CounterMode.BY_NOTIFICATION, false,
                mustContain != null, true, true, mustContain != null ? mustContain : "", "");
        helper.insertGroup(group);
        // Written after the group, because the app row takes the group's id.
        helper.insertNotification(new ExcludedApp(group.getId(), packageName));
        return group;
    }


    /** Apps in no group, in a group that is not monitored, or filtered out, reach no band. */
    @Test
    public void notificationNoRuleEnablesIsNotForwarded() {
        // There are three cases with no forward: com.example.other is in no group,
        // com.example.muted is in an unmonitored group, and the news text lacks "urgent".
        storeGroup("com.example.muted", false, null);
        storeGroup("com.example.news", true, "urgent");
        post("com.example.other", 1, "Shop", "Sale today");
        post("com.example.muted", 2, "Bob", "Hello");
        post("com.example.news", 3, "News", "Weather is fine");
        assertTrue(sentToBand().isEmpty());

        // The same app with "urgent" in its text passes the filter, and the one queued intent
        // carries the title and then the text.
        post("com.example.news", 4, "News", "urgent: road closed");
        List<Intent> sent = sentToBand();
        assertEquals(1, sent.size());
        assertArrayEquals(new String[]{"News", "urgent: road closed"}, sent.get(0).getStringArrayExtra("hu.selronia.mibandage.extra.TEXT_ARRAY"));
    }

    /** With the reminder on, choosing an interval on the settings tab repeats the reminder at it while a notification is unread. */
    @Test
    public void reminderRepeatsAtChosenIntervalWhileUnread() {
        storeGroup("com.example.chat", true, null);
        post("com.example.chat", 7, "Anna", "See you at eight");
        // Switched on after the post, while the notification is still among the active ones.
        MiBandageApp.getSettings().setBoolean("pref_connected_have_notif_reminder", true);

        hu.selronia.mibandage.ui.NotificationActivity screen = Robolectric.buildActivity(hu.selronia.mibandage.ui.NotificationActivity.class).setup().get();
        ((com.google.android.material.tabs.TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(1).select();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // FragmentStateAdapter tags each fragment "f" plus its item id, so the second tab's
        // fragment is f1.
        unnamed.NotificationHistoryFragment settings = (unnamed.NotificationHistoryFragment) screen.getSupportFragmentManager().findFragmentByTag("f1");
        settings.getView().findViewById(R.id.ev_notification_interval).performClick();
        // Picks the 15 minutes entry from the chooser the click opened.
        hu.selronia.mibandage.ui.NotificationActivityTest.choose(screen, "15 minutes");

        android.app.AlarmManager alarms = (android.app.AlarmManager) listener.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm reminder = shadowOf(alarms).getNextScheduledAlarm();
        // 15 minutes times 60,000 ms is 900,000 ms.
        assertEquals(15 * 60000L, reminder.interval);
    }

    /** The phone's contacts, as far as PhoneLookup asks: one number with its name. */
    public static class ContactsStandIn extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor always has one column, the display name, whatever projection is asked.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME});
            // A PhoneLookup URI ends with the number, so any other number gives an empty cursor,
            // as an unknown caller would.
            if (uri.getLastPathSegment().equals("+3612345678")) {
                cursor.addRow(new Object[]{"Anna Kovacs"});
            }
            return cursor;
        }

        @Override
        public String getType(android.net.Uri uri) {
            // Type, insert, delete and update are not used by the lookup and do nothing.
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
