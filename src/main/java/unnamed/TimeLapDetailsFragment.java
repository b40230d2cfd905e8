/*
 * This fragment shows one time lap. onCreate reads the TimeLap from the arguments,
 * onActivityCreated builds the list and the chart, and updateDetails fills both. The inner adapter
 * loads the rows whose time_start matches the lap's start time into two SortedLists: sortedEntries
 * follows the sort preference and backs the list, and timeSortedEntries is always in lap-time
 * order and is copied out for the chart by getTimeLapEntries. A row click toggles a selected
 * position that the list and the chart share. The delete button removes the row from the database,
 * reloads both lists and offers an undo snackbar. onDestroy drops the adapter, the holders and the
 * view references.
 */
package unnamed;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.TimeLapAndDetailsView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

/**
 * Fragment for displaying the details of a time lap using a custom chart view
 * <p>
 * Lists the lap entries of the selected time lap
 */
public final class TimeLapDetailsFragment extends BaseFragment {

    /**
     * The time lap
     */
    public TimeLap timeLapDetails;

    /**
     * Reusable time format for the header
     */
    public DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());

    /**
     * The chart view to display all the time laps
     */
    public TimeLapAndDetailsView detailsView;

    /**
     * The list of the time lap entries
     */
    public RecyclerView recyclerView;

    /**
     * An adapter which generates the rows in the list of the time lap entries
     */
    public TimeLapAdapter adapter;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Find the details view
        detailsView = getView().findViewById(R.id.tl_details_view);
        // Find the recycler view
        recyclerView = getView().findViewById(R.id.tl_detail_list);

        // Apply a linear layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // This lets the scrollbar size follow average item heights instead of jumping by whole
        // items.
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        // Apply the linear layout manager to the recycler view
        recyclerView.setLayoutManager(linearLayoutManager);
        // Row changes never resize the RecyclerView itself, so it can skip a full relayout when
        // items change.
        recyclerView.setHasFixedSize(true);
        // Up to 14 off-screen holders stay bound before they go to the shared recycled pool.
        recyclerView.setItemViewCacheSize(14);
        // Apply an animator object to the recycler view
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The divider lines run along the layout manager's orientation, which is vertical by
        // default.
        DividerItemDecoration dividerItemDecoration =
            new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(
            dividerItemDecoration
        );
        // Adapter which creates the items in the recycler view
        adapter = new TimeLapAdapter();
        // Item ids are the ids of the entries
        adapter.setHasStableIds(true);
        // Apply the adapter to the recycler view
        recyclerView.setAdapter(adapter);

        // Show the start date and time of the time lap
        Date dateTime = new Date(timeLapDetails.getTimeStart());
        ((TextView) getView().findViewById(R.id.date_picker_actions))
            .setText(
                DateUtils.formatDateTime(
                    getContext(), timeLapDetails.getTimeStart(), 32786
                ) + " " + timeFormat.format(dateTime)
            );
        // This must come after the adapter and detailsView are set, because updateDetails uses
        // both; it returns early if the view is already gone.
        updateDetails();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyDefaults(getContext());
        ResourcesCompat.getColor(getResources(), 2131099873, null);
        // The time lap is passed in the arguments
        if (getArguments() != null) {
            // timeLapDetails stays null without arguments, and onActivityCreated reads it
            // unchecked, so the argument must be supplied.
            timeLapDetails = (TimeLap) getArguments()
                .getSerializable("hu.selronia.mibandage.extra.TIME_LAP_DETAILS_ARGUMENT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here; the fragment manager adds it.
        View rootView = inflater.inflate(2131493050, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The adapter's lists are emptied and then nulled; getItemCount checks for null, so it
        // returns 0 afterwards.
        if (adapter != null) {
            adapter.timeFormat = null;
            adapter.sortedEntries.clear();
            adapter.sortedEntries = null;
            adapter.timeSortedEntries.clear();
            adapter.timeSortedEntries = null;
            adapter.timeFormat = null;
            adapter = null;
        }
        timeFormat = null;
        detailsView.release();
        detailsView = null;
        timeLapDetails = null;
        if (recyclerView != null) {
            // The adapter is detached before the loop, so no holder is bound again while its views
            // are cleared below.
            recyclerView.setAdapter(null);
            int recyclerViewChildCount = recyclerView.getChildCount();
            // The loop visits each attached child; the cast holds because onCreateViewHolder only
            // ever creates EntryViewHolder.
            for (int i = 0; i <= recyclerViewChildCount - 1; ++i) {
                RecyclerView.ViewHolder rowViewHolderForAdapterPosition =
                    recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                TimeLapAdapter.EntryViewHolder entryViewHolder =
                    (TimeLapAdapter.EntryViewHolder) rowViewHolderForAdapterPosition;
                entryViewHolder.itemView.setOnClickListener(null);
                entryViewHolder.lapIcon = null;
                entryViewHolder.timeIcon = null;
                entryViewHolder.elapsedIcon = null;
                entryViewHolder.dateText = null;
                entryViewHolder.elapsedText = null;
                entryViewHolder.totalText = null;
                entryViewHolder.deleteButton.setOnClickListener(null);
                entryViewHolder.deleteButton = null;
            }
            recyclerView = null;
        }
        super.onDestroy();
    }

    /**
     * An adapter which creates view holder views for the row items in the list of the time lap entries
     */
    public class TimeLapAdapter
        extends RecyclerView.Adapter {

        /**
         * The adapter keeps its own time format for each row's lap time, apart from the fragment's
         * header format.
         */
        public DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());

        /**
         * Entries in the order chosen in the preferences
         */
        public SortedList<TimeLap> sortedEntries = new SortedList<>(
            TimeLap.class,
            new SortedList.Callback() {

                @Override
                public int compare(Object o1, Object o2) {
                    TimeLap item1 = (TimeLap) o1;
                    TimeLap item2 = (TimeLap) o2;

                    // The sort preference is read on every comparison, so a new setting applies
                    // when loadEntries next clears and re-adds the entries.
                    SharedPreferences prefs = getSharedPrefs();
                    String sortStyle = prefs.getString(
                        "pref_time_lap_chart_sort",
                        "SORT_TIME_ASC"
                    );
                    switch (sortStyle) {
                        case "SORT_TIME_ASC":
                            // Entries sort by ascending lap time, and ties fall back to ascending
                            // id, so the order is total.
                            int instantCompare = Long.valueOf(item1.getTimeLap()).compareTo(
                                item2.getTimeLap()
                            );
                            if (instantCompare != 0) {
                                return instantCompare;
                            } else {
                                return Long.valueOf(item1.getId()).compareTo(item2.getId());
                            }
                        // Entries sort by ascending lap duration, and equal durations fall back to
                        // ascending lap time.
                        case "SORT_LAP_ASC":
                            int elapsedCompare = Long.valueOf(item1.getLapElapsed()).compareTo(
                                item2.getLapElapsed()
                            );
                            if (elapsedCompare != 0) {
                                return elapsedCompare;
                            } else {
                                return Long.valueOf(item1.getTimeLap()).compareTo(item2.getTimeLap());
                            }
                        case "SORT_LAP_DESC":
                            // Negating the comparison reverses the order; comparing durations 3000
                            // and 5000 gives -1 × -1 = 1, so 5000 comes first.
                            int elapsedCompareDesc = Long.valueOf(item1.getLapElapsed()).compareTo(
                                item2.getLapElapsed()
                            ) * -1;
                            if (elapsedCompareDesc != 0) {
                                return elapsedCompareDesc;
                            } else {
                                return Long.valueOf(item1.getTimeLap()).compareTo(item2.getTimeLap()) * -1;
                            }
                        case "SORT_TIME_DESC":
                            // Entries sort by descending lap time, and ties fall back to
                            // descending id.
                            int instantCompareDesc = Long.valueOf(item1.getTimeLap()).compareTo(
                                item2.getTimeLap()
                            ) * -1;
                            if (instantCompareDesc != 0) {
                                return instantCompareDesc;
                            } else {
                                return Long.valueOf(item1.getId()).compareTo(item2.getId()) * -1;
                            }
                        default:
                            // An unknown preference value sorts by ascending lap time with no id
                            // tie-break.
                            return Long.valueOf(item1.getTimeLap()).compareTo(item2.getTimeLap());
                    }
                }

                @Override
                public void onRemoved(int position, int count) {
                    // Each SortedList change is forwarded to the matching RecyclerView
                    // notification, so row animations stay in step with the list.
                    TimeLapAdapter.this.notifyItemRangeRemoved(position, count);
                }

                @Override
                public void onInserted(int position, int count) {
                    TimeLapAdapter.this.notifyItemRangeInserted(position, count);
                }

                @Override
                public void onChanged(int position, int count) {
                    TimeLapAdapter.this.notifyItemRangeChanged(position, count, null);
                }

                @Override
                public void onMoved(int position, int count) {
                    // SortedList passes the source and the target position here; the parameter
                    // named count receives the target.
                    TimeLapAdapter.this.notifyItemMoved(position, count);
                }

                @Override
                public boolean areContentsTheSame(Object oldItem, Object newItem) {
                    TimeLap item1 = (TimeLap) oldItem;
                    TimeLap item2 = (TimeLap) newItem;
                    // Contents count as equal whenever the ids match, so an entry with an existing
                    // id is never reported as changed.
                    return item1.getId() == item2.getId();
                }

                @Override
                public boolean areItemsTheSame(Object item, Object otherItem) {
                    TimeLap item1 = (TimeLap) item;
                    TimeLap item2 = (TimeLap) otherItem;
                    return item1.getId() == item2.getId();
                }
            }
        );

        /**
         * Entries ordered by their lap time
         */
        public SortedList<TimeLap> timeSortedEntries = new SortedList<>(
            TimeLap.class,
            new SortedList.Callback() {

                @Override
                public int compare(Object o1, Object o2) {
                    TimeLap item1 = (TimeLap) o1;
                    TimeLap item2 = (TimeLap) o2;

                    // The chart list sorts by lap time only, with no tie-break.
                    int instantCompare = Long.valueOf(item1.getTimeLap()).compareTo(
                        item2.getTimeLap()
                    );
                    return instantCompare;
                }

                // The adapter shows sortedEntries, which notifies it; changes of this list are
                // not shown, so they notify nothing.
                @Override
                public void onRemoved(int position, int count) {
                }

                @Override
                public void onInserted(int position, int count) {
                }

                @Override
                public void onChanged(int position, int count) {
                }

                @Override
                public void onMoved(int position, int count) {
                }

                @Override
                public boolean areContentsTheSame(Object oldItem, Object newItem) {
                    TimeLap item1 = (TimeLap) oldItem;
                    TimeLap item2 = (TimeLap) newItem;
                    return item1.getId() == item2.getId();
                }

                @Override
                public boolean areItemsTheSame(Object item, Object otherItem) {
                    TimeLap item1 = (TimeLap) item;
                    TimeLap item2 = (TimeLap) otherItem;
                    return item1.getId() == item2.getId();
                }
            }
        );

        /**
         * -1 is RecyclerView.NO_POSITION and means no row is selected.
         */
        public int selectedPosition = -1;

        @Override
        public long getItemId(int position) {
            // Stable ids come from the database ids, which matches setHasStableIds(true) in
            // onActivityCreated.
            return sortedEntries.get(position).getId();
        }

        @Override
        public int getItemCount() {
            // sortedEntries is null after onDestroy, so 0 is returned then.
            return sortedEntries != null ? sortedEntries.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType
        ) {
            // The row is not attached to the parent here, because RecyclerView attaches holders
            // itself.
            View entryView =
                LayoutUtils.inflate(parent, 2131493179, parent, false);
            return new EntryViewHolder(entryView);
        }

        @Override
        public void onBindViewHolder(
            RecyclerView.ViewHolder holder,
            int position
        ) {
            EntryViewHolder entryViewHolder = (EntryViewHolder) holder;
            // Positions index sortedEntries, the same list that getItemCount counts.
            TimeLap entry = sortedEntries.get(position);
            entryViewHolder.dateText.setText(
                timeFormat.format(new Date(entry.getTimeLap()))
            );
            // Milliseconds are divided into whole seconds for formatElapsedTime; for example,
            // 125000 ms becomes 125 s, shown as 02:05.
            entryViewHolder.elapsedText.setText(
                DateUtils.formatElapsedTime(entry.getLapElapsed() / 1000L)
            );
            entryViewHolder.totalText.setText(
                DateUtils.formatElapsedTime(entry.getTimeLapElapsed() / 1000L)
            );
            // Both branches set the selected state because holders are recycled; otherwise a
            // highlight from an earlier binding would remain.
            if (selectedPosition == position) {
                entryViewHolder.itemView.setSelected(true);
                entryViewHolder.lapIcon.setSelected(true);
                entryViewHolder.timeIcon.setSelected(true);
                entryViewHolder.elapsedIcon.setSelected(true);
            } else {
                entryViewHolder.itemView.setSelected(false);
                entryViewHolder.lapIcon.setSelected(false);
                entryViewHolder.timeIcon.setSelected(false);
                entryViewHolder.elapsedIcon.setSelected(false);
            }
        }

        /**
         * Loads the lap entries of the time lap from the database
         */
        public void loadEntries() {
            // A new database helper is opened for each load and closed once the cursor has been
            // read.
            TimeDatabaseHelper handler = new TimeDatabaseHelper(getContext());

            long timeLapStarts = timeLapDetails.getTimeStart();

            ArrayList<TimeLap> timeLapEntryHistory = new ArrayList<>();
            SupportSQLiteDatabase db = handler.db.getReadableDatabase();

            SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_lap");
            String[] selectionArgs = {String.valueOf(timeLapStarts)};
            // Only rows with this lap's start time are read, in ascending time_lap order, so each
            // entry's previous is the entry before it in lap time.
            queryBuilder.selection("time_start = ? ", selectionArgs);
            queryBuilder.orderBy("time_lap ASC");
            SupportSQLiteQuery query = queryBuilder.create();
            Cursor cursor = db.query(query);
            // On an empty result isAfterLast is already true, so no columns are looked up and both
            // lists end up empty.
            cursor.moveToFirst();
            TimeLap previous = null;
            // loop through all rows and adding to list
            if (cursor.isAfterLast() == false) {
                // Column indexes are looked up once, before the loop, rather than once per row.
                int c_id = cursor.getColumnIndex("_id");
                int c_time_start = cursor.getColumnIndex("time_start");
                int c_time_lap = cursor.getColumnIndex("time_lap");
                int c_time_lap_elapsed = cursor.getColumnIndex("time_lap_elapsed");

                int c_year = cursor.getColumnIndex("year");
                int c_week = cursor.getColumnIndex("week");
                int c_month = cursor.getColumnIndex("month");
                int c_day = cursor.getColumnIndex("day");
                int c_hour = cursor.getColumnIndex("hour");
                int c_minute = cursor.getColumnIndex("minute");
                int c_second = cursor.getColumnIndex("second");
                while (cursor.isAfterLast() == false) {
                    TimeLap entry = new TimeLap(
                        cursor.getLong(c_id),
                        cursor.getLong(c_time_start),
                        cursor.getLong(c_time_lap),
                        cursor.getLong(c_time_lap_elapsed),
                        cursor.getInt(c_year),
                        cursor.getInt(c_week),
                        cursor.getInt(c_month),
                        cursor.getInt(c_day),
                        cursor.getInt(c_hour),
                        cursor.getInt(c_minute),
                        cursor.getInt(c_second)
                        );
                    // The first entry gets a null previous; each later entry links to the one read
                    // just before it.
                    entry.setPrevious(
                        previous
                    );
                    timeLapEntryHistory.add(entry);
                    cursor.moveToNext();
                    previous = entry;
                }
            }
            // close the cursor
            cursor.close();
            // The helper is closed only after the cursor has been read and closed.
            handler.close();

            // Clearing and re-adding makes SortedList sort everything by the current preference;
            // its callbacks send the matching remove and insert notifications to the adapter.
            sortedEntries.clear();
            sortedEntries.addAll(
                timeLapEntryHistory
            );
            // The time-sorted copy is rebuilt the same way, but its callbacks notify nothing.
            timeSortedEntries.clear();
            timeSortedEntries.addAll(
                timeLapEntryHistory
            );
        }

        /**
         * ViewHolder class which holds the views of a time lap entry row
         */
        public class EntryViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {

            public AppCompatImageView lapIcon;
            public AppCompatImageView timeIcon;
            public AppCompatImageView elapsedIcon;
            public MaterialTextView dateText;
            public MaterialTextView elapsedText;
            public MaterialTextView totalText;
            public AppCompatImageButton deleteButton;

            public EntryViewHolder(final View handler) {
                super(handler);
                UiUtils.prepareItemView(
                    handler
                );
                lapIcon =
                    handler.findViewById(R.id.lap_time_index_icon);
                timeIcon =
                    handler.findViewById(R.id.lap_time_current_time_icon);
                elapsedIcon =
                    handler.findViewById(R.id.lap_time_elapsed_since_last_icon);
                dateText =
                    handler.findViewById(R.id.lap_time_current_time);
                elapsedText =
                    handler.findViewById(R.id.lap_time_current_time_elapsed);
                totalText =
                    handler.findViewById(R.id.lap_time_total_elapsed);
                deleteButton =
                    handler.findViewById(R.id.action_time_lap_delete);
                // One listener serves both the delete button and the whole row, and onClick tells
                // them apart by view id.
                deleteButton.setOnClickListener(this);
                handler.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int id = v.getId();
                // The row branch below runs only if the row's root view has the
                // recent_time_lap_entry_layout id.
                if (id == R.id.action_time_lap_delete) {
                    // getAdapterPosition returns -1 while the holder's position is pending, and
                    // then the click is ignored.
                    if (getAdapterPosition() > -1) {
                        final TimeLap itemToDelete = TimeLapAdapter.this.sortedEntries.get(
                            getAdapterPosition()
                        );
                        // The position is captured before the reload and passed to the undo
                        // listener together with the deleted entry.
                        final int deletePosition = getAdapterPosition();
                        // The old selected row is rebound first, so its highlight clears before
                        // the selection resets to none.
                        TimeLapAdapter.this.notifyItemChanged(
                            TimeLapAdapter.this.selectedPosition
                        );
                        TimeLapAdapter.this.selectedPosition = RecyclerView.NO_POSITION;

                        TimeDatabaseHelper handler = new TimeDatabaseHelper(getContext());
                        SupportSQLiteDatabase db = handler.db.getWritableDatabase();
                        // The row is deleted by its id from the time_lap table.
                        db.delete(

                            "time_lap", "_id = ?",
                            new String[]{
                                String.valueOf(
                                    itemToDelete.getId()
                                )
                            }
                        );
                        handler.close();

                        // After the reload, every row is rebound; the chart gets a fresh
                        // time-ordered copy and its selection is cleared to match the list.
                        adapter.loadEntries();

                        adapter.notifyDataSetChanged();
                        recyclerView.invalidateItemDecorations();
                        detailsView.setTimeLapEntries(getTimeLapEntries());
                        detailsView.setSelectedTimeLapEntry(null);
                        final Snackbar confirmation = Snackbar
                            .make(
                                getView(),
                                2131820842,
                                Snackbar.LENGTH_LONG
                            );

                        // The action restores the deleted entry
                        confirmation.setAction(
                            2131820896,
                            new TimeLapUndoDeleteListener(
                                TimeLapDetailsFragment.this,
                                confirmation,
                                itemToDelete,
                                deletePosition
                            )
                        );

                        confirmation.show();
                    }
                } else if (id == R.id.recent_time_lap_entry_layout) {
                    // The previously selected row is rebound so it loses its highlight.
                    TimeLapAdapter.this.notifyItemChanged(
                        TimeLapAdapter.this.selectedPosition
                    );
                    // Clicking the selected row again deselects it; clicking any other row moves
                    // the selection to that row and to its chart entry.
                    if (TimeLapAdapter.this.selectedPosition != getAdapterPosition()) {
                        // Set selected entry
                        TimeLapAdapter.this.selectedPosition = getAdapterPosition();
                        detailsView.setSelectedTimeLapEntry(
                            TimeLapAdapter.this.sortedEntries.get(
                                getAdapterPosition()
                            )
                        );
                    } else {
                        // Deselect entry
                        TimeLapAdapter.this.selectedPosition = RecyclerView.NO_POSITION;
                        detailsView.setSelectedTimeLapEntry(
                            null
                        );
                    }
                    // The newly selected row, if any, is rebound so it shows its highlight.
                    TimeLapAdapter.this.notifyItemChanged(
                        TimeLapAdapter.this.selectedPosition
                    );
                }
            }
        }
    }

    /**
     * Reloads the entries and updates the chart view and its axis labels
     */
    public void updateDetails() {
        // Only update while the fragment is shown
        if (getActivity() == null ||
            getActivity().isDestroyed() ||
            getActivity().isFinishing() ||
            isRemoving() ||
            getView() == null) {
            // If the activity or the view is gone, nothing is reloaded and the postponed enter
            // transition is not started.
            return;
        }
        adapter.loadEntries();
        recyclerView.invalidateItemDecorations();
        // The chart receives a time-ordered copy; the axis labels are read from it afterwards.
        detailsView.setTimeLapEntries(getTimeLapEntries());
        TextView xAxisTime = (MaterialTextView) getView().findViewById(R.id.x_axis_time_label);
        TextView yAxisTime = (MaterialTextView) getView().findViewById(R.id.y_axis_time_label);
        xAxisTime.setText(detailsView.getCoordXTimeFormat());
        yAxisTime.setText(detailsView.getCoordYTimeFormat());

        // The postponed enter transition is resumed only after the list and the chart have their
        // data.
        getActivity().supportStartPostponedEnterTransition();
    }

    /**
     * Copies the time lap entries into a list
     *
     * @return The time lap entries ordered by their lap time
     */
    public ArrayList<TimeLap> getTimeLapEntries() {
        // The SortedList is copied into a new ArrayList sized to its current entry count, so the
        // chart gets a list of its own.
        ArrayList<TimeLap> returnable = new ArrayList<>(adapter.timeSortedEntries.size());
        for (int i = 0; i < adapter.timeSortedEntries.size(); i++) {
            returnable.add(adapter.timeSortedEntries.get(i));
        }
        return returnable;
    }
}
