/*
 * Handles popup menu clicks for one notification group row. Edit reuses the row's own click.
 * Remove deletes the group's record from the notification_group table, drops it from the
 * fragment's adapter list, and shows a snackbar whose undo action receives everything read before
 * the delete. The holder passed in supplies the position, the adapter's fragment reference and the
 * row's excluded apps.
 */
package unnamed;

import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.util.ArrayList;
import java.util.Objects;

public final class NotificationGroupMenuListener implements PopupMenu.OnMenuItemClickListener {
  public final NotificationFragment.GroupAdapter.GroupViewHolder holder;

  public NotificationGroupMenuListener(NotificationFragment.GroupAdapter.GroupViewHolder holder) {
    this.holder = holder;
  }
  
  @Override
  public final boolean onMenuItemClick(MenuItem menuItem) {
    NotificationFragment.GroupAdapter.GroupViewHolder dummy = this.holder;
    Objects.requireNonNull(dummy);
    int itemId = menuItem.getItemId();
    // Items other than edit and remove return false, leaving the click unhandled. The edit item
    // delegates to the card's own click handler, which opens the group.
    if (itemId != R.id.remove) {
      if (itemId != R.id.edit)
        return false; 
      dummy.itemView.callOnClick();
    } else {
      // A position of -1 means the holder has no list position, so nothing is deleted, though the
      // click is still reported as handled.
      if (dummy.getPosition() > -1) {
        NotificationFragment groupsFragment1 = dummy.groupAdapter.fragmentRef.get();
        // The group is read through the fragment's adapter at the holder's current position,
        // before the removal below shifts later items up.
        NotificationGroupEntry group = dummy.groupAdapter.fragmentRef.get().adapter.groups.get(dummy.getPosition());
        int position = dummy.getPosition();
        ArrayList<ExcludedApp> excludedApps = dummy.entriesHolder.items;
        NotificationFragment groupsFragment = groupsFragment1;
        NotificationGroupEntry entry = group;
        int groupPosition = position;
        ArrayList<ExcludedApp> matchGroupPosition = excludedApps;
        Objects.requireNonNull(groupsFragment);
        NotificationSQLiteHelper dbHelper = MiBandageApp.getAppComponent();
        // Corrections are read while the group record still exists, so the undo listener can be
        // given them after the delete.
        ArrayList<CorrectionEntry> corrections = dbHelper.getCorrectionsForGroup(entry);
        // Delete the group, then offer an undo action
        SupportSQLiteDatabase db = dbHelper.openHelper.getWritableDatabase();
        String[] whereArgs = new String[] { String.valueOf(entry.getId()) };
        db.delete("notification_group", "_id = ?", whereArgs);
        NotificationFragment.GroupAdapter adapter = groupsFragment.adapter;
        // The list removal comes before the notification so the adapter's size matches the range
        // it reports; removing position 2 of 5 leaves 4 items and moves the old items 3 and 4 to
        // positions 2 and 3.
        adapter.groups.remove(groupPosition);
        adapter.notifyItemRangeRemoved(groupPosition, 1);
        // A duration of 0 is Snackbar.LENGTH_LONG, and the snackbar is attached to the fragment's
        // view.
        Snackbar snackbar = Snackbar.make(groupsFragment.getView(), R.string.item_removed, 0);
        int i = R.string.undo;
        NotificationFragment groupsFragment2 = groupsFragment;
        Snackbar updatedSnackbar = snackbar;
        NotificationGroupEntry updatedEntry = entry;
        ArrayList<ExcludedApp> matchedExcludedApps = matchGroupPosition;
        ArrayList<CorrectionEntry> correctionList = corrections;
        int updatedGroupPosition = groupPosition;
        // Entry, excluded apps, corrections and original position are all captured here because
        // the list slot and the table record are already gone by the time undo is tapped.
        snackbar.setAction(i, new UndoClickListener4(groupsFragment2, updatedSnackbar, updatedEntry, matchedExcludedApps, correctionList, updatedGroupPosition));
        snackbar.show();
      } 
    } 
    return true;
  }
}
