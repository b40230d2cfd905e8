/*
 * Undoes a battery record deletion when clicked. It dismisses the snackbar, writes the record back
 * to the fragment's database and appends it to the holder's items, then redraws the list and
 * reloads the chart for the selected index.
 */
package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class UndoClickListener2 implements View.OnClickListener {
    public final ClickHandler.ItemHolder holder;
    public final Snackbar snackbar;
    public final BatteryEntry record;
    public final int position;

    public UndoClickListener2(ClickHandler.ItemHolder holder, Snackbar snackbar, BatteryEntry record, int position) {
        this.holder = holder;
        this.snackbar = snackbar;
        this.record = record;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        snackbar.dismiss();
        holder.fragmentRef.get().database.insertBatteryRecord(record);
        // Negative positions keep the current selection; either way the record is appended, not
        // inserted at position.
        if (position > -1) {
            holder.selectedIndex = position;
        }
        holder.items.add(record);
        holder.fragmentRef.get().recyclerView.invalidateItemDecorations();
        holder.notifyDataSetChanged();
        holder.loadChartData(holder.selectedIndex);
        holder.fragmentRef.get().recyclerView.scrollToPosition(position);
    }  // undo is selected, restore the deleted item
}
