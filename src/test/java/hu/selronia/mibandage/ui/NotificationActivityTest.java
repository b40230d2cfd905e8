/*
 * Robolectric tests drive the notification screens from their views and check what lands in the
 * notification.db helper and the settings, both reached through MiBandageApp. storeGroup puts a
 * group and one app row in the helper before a screen is built, so the screen reads it while it
 * starts. The tests cover four things: groups listed, removed and restored by undo; the group
 * editor on save and across a stop; the settings tab's pickers and forwarding switch. choose and
 * findView are shared helpers, and the band settings tests also use choose to answer a list
 * picker.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import unnamed.ExcludedApp;
import unnamed.NotificationFragment;
import unnamed.NotificationGroupEntry;
import unnamed.NotificationHistoryFragment;
import unnamed.NotificationSQLiteHelper;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    /** A monitored group of notification.db, as the editor stores it, with one app. */
    static NotificationGroupEntry storeGroup(String name, String packageName) {
        NotificationSQLiteHelper helper = MiBandageApp.getAppComponent();
        // The entry starts with id 0 and goes to insertGroup before its getId() links the app row,
        // so that row and every later lookup use whatever id the entry holds after insertion.
        NotificationGroupEntry group = new NotificationGroupEntry(0L, name, true, "ALERT_MESSAGE_TEXT", false, null, null,
                true, true, 1, true, false, false, false, NotificationGroupEntry.CounterMode.BY_NOTIFICATION, false,
                false, false, false, "", "");
        helper.insertGroup(group);
        // This app row is what getNotificationsForPackage returns, so the removal and undo checks
        // can count it.
        helper.insertNotification(new ExcludedApp(group.getId(), packageName));
        return group;
    }

    /** The drawer opens the groups; a group shows its apps, its menu removes it with undo. */
    @Test
    public void groupsAreListedRemovedAndRestored() {
        NotificationGroupEntry group = storeGroup("Chats", "com.example.chat");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_notifications, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, started).setup().get();
        // Runs the work posted during setup, so the pager's fragments are attached before they are
        // looked up by tag.
        ShadowLooper.idleMainLooper();

        // f0 is the tag of the first page's fragment, the group list.
        NotificationFragment groups = (NotificationFragment) activity.getSupportFragmentManager().findFragmentByTag("f0");
        RecyclerView list = groups.getView().findViewById(R.id.recycler);
        // measure(0, 0) is unspecified in both directions; the fixed layout that follows makes the
        // list create its row views, and without it getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View card = list.getChildAt(0);
        assertEquals("Chats", ((android.widget.TextView) card.findViewById(R.id.group_name)).getText().toString());
        assertEquals("com.example.chat", ((android.widget.TextView) card.findViewById(R.id.group_apps)).getText().toString());

        card.findViewById(R.id.group_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called with the remove item directly instead of tapping a shown
        // popup row.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.remove));
        NotificationSQLiteHelper helper = MiBandageApp.getAppComponent();
        assertNull(helper.getGroup(group.getId()));
        // Removing a group also drops its app rows: the package no longer matches any group.
        assertTrue(helper.getNotificationsForPackage("com.example.chat").isEmpty());

        // the snackbar's undo stores the group and its app again
        ShadowLooper.idleMainLooper();
        // The search starts at the window's decor view because the snackbar is attached there, not
        // under the fragment's view.
        findView(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals("Chats", helper.getGroup(group.getId()).getName());
        assertEquals(1, helper.getNotificationsForPackage("com.example.chat").size());
    }

    /** The editor opens a stored group; saving stays behind the integrity check. */
    @Test
    public void editorShowsGroupAndSaveStaysBehindIntegrityCheck() {
        NotificationGroupEntry group = storeGroup("Mail", "com.example.mail");
        Intent intent = new Intent().putExtra("hu.selronia.mibandage.extra.ARGUMENT_GROUP_ENTRY_ID", group.getId());
        // Naming the editor class as the intent's component makes it look like a normal launch of
        // that screen.
        intent.setClassName("hu.selronia.mibandage", NotificationEditActivity.class.getName());
        NotificationEditActivity editor = Robolectric.buildActivity(NotificationEditActivity.class, intent).setup().get();
        TextInputEditText name = editor.findViewById(R.id.nameInput);
        name.setText("Mail and news");

        shadowOf(editor).clickMenuItem(R.id.notification_edit_save);
        // the signature check fails on this build, so the screen closes and nothing is stored
        assertTrue(editor.isFinishing());
        assertEquals("Mail", MiBandageApp.getAppComponent().getGroup(group.getId()).getName());
    }

    /** What the editor holds unsaved stays when the user leaves the app and comes back. */
    @Test
    public void editorKeepsUnsavedEditsOverStop() {
        NotificationGroupEntry group = storeGroup("Mail", "com.example.mail");
        Intent intent = new Intent().putExtra("hu.selronia.mibandage.extra.ARGUMENT_GROUP_ENTRY_ID", group.getId());
        intent.setClassName("hu.selronia.mibandage", NotificationEditActivity.class.getName());
        // The controller is kept so that the same editor instance can be taken through a stop and
        // back later.
        org.robolectric.android.controller.ActivityController<NotificationEditActivity> controller =
                Robolectric.buildActivity(NotificationEditActivity.class, intent).setup();
        NotificationEditActivity editor = controller.get();
        ((TextInputEditText) editor.findViewById(R.id.nameInput)).setText("Mail and news");
        ((com.google.android.material.bottomnavigation.BottomNavigationView) editor.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.nav_notification_edit);
        // Lets the bottom navigation's switch to the corrections page finish before editFragment
        // is read.
        ShadowLooper.idleMainLooper();
        unnamed.NotificationEditFragment corrections = editor.editFragment;
        corrections.entryList.measure(0, 0);
        corrections.entryList.layout(0, 0, 1080, 1920);
        // Row 0 is the editable row; after typing and done, the adapter holds 2 entries, and entry
        // 0 is the one typed.
        unnamed.NotificationEditFragment.CorrectionEntryAdapter.CorrectionEntryHolder row =
                (unnamed.NotificationEditFragment.CorrectionEntryAdapter.CorrectionEntryHolder) corrections.entryList.findViewHolderForAdapterPosition(0);
        row.titleEdit.setText("teh");
        row.contentEdit.setText("the");
        row.doneButton.performClick();
        assertEquals(2, corrections.adapter.entries.size());

        // The activity is paused, stopped and restarted on the same instance without being
        // recreated, so the check is that a stop and start does not reset the name field or the
        // corrections list.
        controller.pause().stop().restart().start().resume();
        assertEquals("Mail and news", ((TextInputEditText) editor.findViewById(R.id.nameInput)).getText().toString());
        assertEquals(2, corrections.adapter.entries.size());
        assertEquals("teh", corrections.adapter.entries.get(0).getFind());
    }

    /** Each picker of the settings tab closes on a choice and stores it in its own setting. */
    @Test
    public void intervalAndCounterPickersStoreTheirOwnSettings() {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        NotificationHistoryFragment settings = (NotificationHistoryFragment) activity.getSupportFragmentManager().findFragmentByTag("f1");
        assertTrue(settings.isResumed());

        settings.getView().findViewById(R.id.ev_notification_interval).performClick();
        choose(activity, "10 minutes");
        assertEquals("10", MiBandageApp.getSettings().getConnectedHaveNotifInterval());
        // The counter still reads -1 after the interval choice, so the interval picker wrote only
        // its own setting.
        assertEquals("-1", MiBandageApp.getSettings().getConnectedHaveNotifCounter());

        // The fragment keeps the time of the last tap; clearing it keeps the interval tap just
        // made from affecting the counter tap.
        settings.lastClickTime = 0;
        settings.getView().findViewById(R.id.ev_notification_counter).performClick();
        choose(activity, "Count per alert type");
        // "Count per alert type" is stored as -2, while the interval stays at 10.
        assertEquals("-2", MiBandageApp.getSettings().getConnectedHaveNotifCounter());
        assertEquals("10", MiBandageApp.getSettings().getConnectedHaveNotifInterval());
    }

    /** Taps the row with the label on the open list picker and waits until the sheet has closed. */
    public static void choose(androidx.fragment.app.FragmentActivity activity, String label) {
        // The picker sheet added by the click is committed first, so it can be found by its tag,
        // the class's simple name.
        activity.getSupportFragmentManager().executePendingTransactions();
        unnamed.ListPickerSheet picker = (unnamed.ListPickerSheet) activity.getSupportFragmentManager()
                .findFragmentByTag(unnamed.ListPickerSheet.class.getSimpleName());
        RecyclerView list = picker.recyclerView;
        // Exact width and at most 4000 pixels high let the list measure to its rows; laying it out
        // at that height gives every row a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // The label must match a picker row exactly: with indexOf at -1,
        // findViewHolderForAdapterPosition returns null and the click throws.
        int row = java.util.Arrays.asList(picker.adapter.labels).indexOf(label);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Up to 100 steps of 100 ms each, so at most 10 seconds of main-looper time, are allowed
        // for the sheet to close before the final check.
        for (int i = 0; i < 100 && activity.getSupportFragmentManager().findFragmentByTag(unnamed.ListPickerSheet.class.getSimpleName()) != null; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(unnamed.ListPickerSheet.class.getSimpleName()));
    }

    /** Without notification access the forwarding switch stays off. */
    @Test
    public void forwardingSwitchNeedsNotificationAccess() {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        NotificationHistoryFragment settings = (NotificationHistoryFragment) activity.getSupportFragmentManager().findFragmentByTag("f1");
        android.widget.CompoundButton forward = settings.getView().findViewById(R.id.sw_notification_alarm);
        forward.setChecked(true);
        // Without notification access, checking the switch is undone at once and the setting stays
        // false.
        assertFalse(forward.isChecked());
        assertFalse(MiBandageApp.getSettings().getConnectedHaveNotif());

        // Access is set on the fragment's field instead of being granted through the system, and
        // the same setChecked call is then kept.
        settings.accessEnabled = true;
        forward.setChecked(true);
        assertTrue(MiBandageApp.getSettings().getConnectedHaveNotif());
    }

    /** The view with the id anywhere under root, snackbars included. */
    static View findView(View root, int id) {
        // Breadth-first walk with a queue: the first view in that order with the id is returned,
        // or null when none matches, which the undo tap would not survive.
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(root);
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view.getId() == id) {
                return view;
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            }
        }
        return null;
    }
}
