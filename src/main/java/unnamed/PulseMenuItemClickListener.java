/*
 * Handles clicks in a pulse card's popup menu. Delete removes all pulse readings stored for the
 * card's day from the database, drops the card and offers undo through a snackbar. Details hands
 * off to the card's menu button, and any other item returns false so it stays unhandled.
 */
package unnamed;

import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.PulseActivity;

import java.util.ArrayList;
import java.util.List;

public final class PulseMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    public final PulseFragment.PulseChartAdapter.PulseCardHolder pulseHolder;


    public PulseMenuItemClickListener(PulseFragment.PulseChartAdapter.PulseCardHolder pulseHolder) {
        this.pulseHolder = pulseHolder;
    }


    @Override
    final public boolean onMenuItemClick(MenuItem menuItem) {
        PulseFragment.PulseChartAdapter.PulseCardHolder pulseHolder = this.pulseHolder;

        switch (menuItem.getItemId()) {
            case R.id.menu_delete: {
                // getAdapterPosition is -1 when the card is no longer bound; the click is still
                // reported as handled.
                if (pulseHolder.getAdapterPosition() > -1) {
                    PulseFragment fragment = pulseHolder.chartAdapter.fragmentRef.get();

                    List<DailyPeriod> dateList = pulseHolder.chartAdapter.dates;

                    int adapterPosition = pulseHolder.getAdapterPosition();

                    DailyPeriod dailyPeriod = dateList.get(adapterPosition);
                    // The day's readings are loaded before the delete so that the undo listener
                    // still has them afterwards.
                    ArrayList<PulseReading> data = ((PulseActivity) fragment.getActivity()).pulseDatabase.getPulsesOnDate(dailyPeriod.year, dailyPeriod.month, dailyPeriod.day);
                    PulseDatabase pulseDatabase = ((PulseActivity) fragment.getActivity()).pulseDatabase;
                    SupportSQLiteDatabase database = pulseDatabase.database.getWritableDatabase();
                    String[] whereArgs = {String.valueOf(dailyPeriod.year), String.valueOf(dailyPeriod.month), String.valueOf(dailyPeriod.day)};
                    // One statement removes every row that matches the card's year, month and day.
                    database.delete("pulse", "year = ? AND month = ? AND day = ?", whereArgs);

                    // Removing the date and notifying a one-item range drops only this card from
                    // the list.
                    fragment.adapter.dates.remove(adapterPosition);
                    fragment.adapter.notifyItemRangeRemoved(adapterPosition, 1);

                    fragment.adapter.needsReload = true;
                    fragment.adapter.reloadData();

                    Snackbar snackbar = Snackbar.make(fragment.getView(), 2131820842, Snackbar.LENGTH_LONG);
                    // Undo receives the fragment, the snackbar, the saved readings and the card's
                    // old position.
                    snackbar.setAction(2131820896, new PulseSaveClickListener(fragment, snackbar, data, adapterPosition));
                    snackbar.show();
                }

                return true;
            }
            case R.id.menu_details: {
                // Delegate the details option to the menu button's click listener
                pulseHolder.menuButton.callOnClick();
                return true;
            }
            default: {
                return false;
            }
        }
    }
}
