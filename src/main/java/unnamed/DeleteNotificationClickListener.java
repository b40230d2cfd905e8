/*
 * Click handler that deletes one stored notification entry and offers to undo it. It deletes the
 * database row whose _id matches the entry, drops the entry from the adapter by its key, and then
 * shows a Snackbar on the fragment's view. The Snackbar's action holds the entry and the holder so
 * the entry can be restored.
 */
package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.MiBandageApp;

import java.util.Objects;

public class DeleteNotificationClickListener implements View.OnClickListener {
    public final NotificationListFragment.GroupEntriesHolder holder;
    public final ExcludedApp notification;
    public final int position;

    public DeleteNotificationClickListener(NotificationListFragment.GroupEntriesHolder holder, ExcludedApp notification, int position) {
        this.holder = holder;
        this.notification = notification;
        this.position = position;
    }

    @Override
    public void onClick(final View view) {
        NotificationListFragment fragment = holder.adapter.fragmentReference.get();
        // Throws if the adapter's fragment reference yields null, before any row is deleted.
        Objects.requireNonNull(fragment);
        SqlDatabase database = MiBandageApp.getInstance().appDatabase.getWritableDatabase();
        String[] whereArgs = {String.valueOf(notification.getId())};
        ((SqlDatabaseImpl) database).delete("notification", "_id = ?", whereArgs);
        holder.adapter.removeItem(notification.getKey());
        Snackbar snackbar = Snackbar.make(fragment.getView(), 2131820842, 0);
        // The action puts the deleted entry back
        snackbar.setAction(2131820896, new UndoDeleteClickListener(fragment, snackbar, notification, holder));
        snackbar.n();
    }
}
