package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.ui.SleepActivity;

import java.util.List;

public class UndoClickListener implements View.OnClickListener {
    public boolean clicked;
    public final List items;
    public final StepRecord item;
    public final int position;
    public final Snackbar snackbar;
    public final SleepHistoryFragment fragment;
    public UndoClickListener(SleepHistoryFragment f, Snackbar s, List sleepItemList, StepRecord oldSleepItem, int oldSleepItemPosition) {
        fragment = f;
        snackbar = s;
        items = sleepItemList;
        item = oldSleepItem;
        position = oldSleepItemPosition;
        clicked = false;
    }
    @Override
    public void onClick(View v) {
        // The flag keeps the restore to a single run even if Undo is clicked again.
        if(!clicked)
        {
            clicked = true;
            snackbar.b(3);
            ((SleepActivity)fragment.getActivity()).sleepDatabase.insertSleepItems(items);

            // Put the removed item back, at the end when it had no position
            if (position == -1) {
                fragment.adapter.items.add(item);
                // The appended item sits at index size - 1.
                fragment.adapter.g(fragment.adapter.items.size() - 1);
            } else {
                fragment.adapter.items.add(position, item);
                fragment.adapter.a_9.e(position, 1);
            }
            // Notifies the row after the inserted one when such a row exists.
            if(position < fragment.adapter.items.size() - 1)
                fragment.adapter.f(position+1);

            fragment.recyclerView.m0(position);
        }
    }
}
