/*
 * Shows a list with one card per distinct lap start time stored in the time_lap table. onResume
 * reloads that list only while tab 1 is selected. The adapter then builds each card by querying
 * every lap with the card's start time and handing the laps to the card's chart. Card clicks open
 * a details activity with shared-element transitions, and the delete button removes all rows with
 * that start time and offers undo through a snackbar. onActivityCreated must run before onResume,
 * which uses the adapter without a null check, and onDestroy drops the references that the adapter
 * and holders keep.
 */
package unnamed;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.TimeActivity;
import hu.selronia.mibandage.ui.TimeLapAndDetailsView;
import hu.selronia.mibandage.ui.TimeLapDetailsActivity;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

/**
 * Fragment listing the recorded time laps.
 */
public final class TimeLapListFragment
        extends BaseFragment {

    public RecyclerView recyclerView;

    /**
     * Created in onActivityCreated and set to null in onDestroy; onResume dereferences it
     * directly.
     */
    public TimeLapAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = getView().findViewById(R.id.livePlotContainer);
        // The RecyclerView's own size does not depend on its contents, so item changes do not
        // force it to lay itself out again.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new TimeLapAdapter(this);
        recyclerView.setAdapter(adapter);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(2131493049, container, false);
    }

    @Override
    public void onDestroy() {
        // The entries list is cleared, trimmed and then set to null; getItemCount returns 0 for a
        // null list, so a late layout pass does not fail.
        if (adapter != null) {
            adapter.fragmentRef = null;
            adapter.timeFormat = null;
            adapter.date = null;
            adapter.entries.clear();
            adapter.entries.trimToSize();
            adapter.entries = null;
            adapter = null;
        }
        if (recyclerView != null) {
            // The loop walks the rows while they are still children; detaching the adapter
            // afterwards removes them.
            int childCount = recyclerView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                // Every child was created by this adapter's onCreateViewHolder, so the cast holds.
                TimeLapAdapter.TimeLapViewHolder baseViewHolder = (TimeLapAdapter.TimeLapViewHolder) recyclerView.getChildViewHolder((recyclerView.getChildAt(i)));
                baseViewHolder.card.setOnClickListener(null);
                baseViewHolder.card = null;
                baseViewHolder.coordXImage = null;
                baseViewHolder.cardTitle = null;
                // release is called while the reference is still set, because nulling it first
                // would leave nothing to call it on.
                baseViewHolder.chartView.release();
                baseViewHolder.chartView = null;
                baseViewHolder.coordYTitle = null;
                baseViewHolder.coordXTitle = null;
                baseViewHolder.coordYImage = null;
                baseViewHolder.detailsButton.setOnClickListener(null);
                baseViewHolder.detailsButton = null;
                baseViewHolder.deleteButton.setOnClickListener(null);
                baseViewHolder.deleteButton = null;
            }
            // Detaching the adapter comes after the loop, because the loop reads the rows as
            // children of the RecyclerView.
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list reloads only while its tab (position 1) is selected. On other tabs it keeps its
        // previous contents.
        if (((TabLayout) ((TimeActivity) getActivity()).findViewById(R.id.tabLayout)).getSelectedTabPosition() == 1) {
            // Reload the distinct lap start times, newest first
            TimeDatabaseHelper repository = new TimeDatabaseHelper(adapter.fragmentRef.get().getContext());
            adapter.entries.clear();
            ArrayList<TimeLap> entries = adapter.entries;
            ArrayList<TimeLap> timeLaps = new ArrayList<>();
            SupportSQLiteDatabase database = repository.db.getReadableDatabase();
            SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("time_lap");
            // Several time_lap rows can share one time_start, and distinct collapses them into one
            // entry per group. For example, rows starting at 1000, 1000 and 2000 yield the entries
            // [2000, 1000].
            builder.distinct();
            builder.columns(new String[]{"time_start"});
            builder.orderBy("time_start DESC");
            SupportSQLiteQuery query = builder.create();
            Cursor cursor = database.query(query);
            // On an empty result, isAfterLast is already true, so the loop is skipped and the list
            // stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                timeLaps.add(new TimeLap(cursor.getLong(cursor.getColumnIndex("time_start"))));
                cursor.moveToNext();
            }
            cursor.close();
            // entries was cleared above, so after this it holds exactly the rows just read, in
            // descending start order.
            entries.addAll(timeLaps);
            repository.close();
            adapter.notifyDataSetChanged();
            // The activity is checked before its views are used, because it may be finishing or
            // destroyed by now.
            if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) return;

            FloatingActionButton fab = getActivity().findViewById(R.id.fab);
            fab.hide();
        }
    }

    public static class TimeLapAdapter
            extends RecyclerView.Adapter {

        /**
         * Held weakly so that the adapter does not keep the fragment alive. Every use calls get()
         * without a null check and relies on the fragment still being attached; onDestroy sets
         * this field to null.
         */
        public WeakReference<TimeLapListFragment> fragmentRef;

        /**
         * A medium-style time in the default locale, appended after the date part of each card
         * title.
         */
        public DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());

        /**
         * One Date is shared by every bind; setTime is called on it just before each format.
         */
        public Date date = new Date();


        public TimeLapAdapter(TimeLapListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);

            entries = new ArrayList<>();
        }

        /**
         * One TimeLap per distinct start time, newest first. The index of an entry is its adapter
         * position, which onClick relies on.
         */
        public ArrayList<TimeLap> entries;

        @Override
        public int getItemCount() {
            return entries != null ? entries.size() : 0;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            TimeLapViewHolder holder = (TimeLapViewHolder) viewHolder;
            UiUtils.styleCard(fragmentRef.get().getContext(), holder.card);

            TimeLap timeLap = this.entries.get(position);

            // Each bind opens a helper and queries all laps with this card's start time, so the
            // chart shows the whole group rather than only the single entry.
            TimeDatabaseHelper timeRepository = new TimeDatabaseHelper(fragmentRef.get().getContext());
            ArrayList<TimeLap> timeLaps = timeRepository.getTimeLapsByStart(timeLap.getTimeStart());
            holder.chartView.setTimeLapEntries(timeLaps);
            timeRepository.close();

            date.setTime(timeLap.getTimeStart());
            // The title is the date from DateUtils with an abbreviated weekday, then a space, then
            // the medium time from timeFormat.
            holder.cardTitle.setText(DateUtils.formatDateTime(fragmentRef.get().getContext(), timeLap.getTimeStart(),
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY) + " " + timeFormat.format(date));

            // The axis labels are read from the chart only after its lap entries have been set.
            holder.coordYTitle.setText(holder.chartView.getCoordYTimeFormat());
            holder.coordXTitle.setText(holder.chartView.getCoordXTimeFormat());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutUtils.inflate(parent, 2131493178, parent, false);
            return new TimeLapViewHolder(view);
        }


        public class TimeLapViewHolder
                extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            /**
             * The holder looks up all of its views once in the constructor, and onDestroy sets
             * them to null.
             */
            public TimeLapAndDetailsView chartView;

            public AppCompatImageView coordXImage;

            public MaterialTextView coordXTitle;

            public TextView cardTitle;

            public MaterialCardView card;

            public AppCompatImageView coordYImage;

            public MaterialTextView coordYTitle;

            public AppCompatImageButton deleteButton;

            public AppCompatImageButton detailsButton;

            public TimeLapViewHolder(View itemView) {
                super(itemView);

                card = (MaterialCardView) itemView.findViewById(R.id.card);
                coordXImage = (AppCompatImageView) itemView.findViewById(R.id.coord_x_image);
                coordXTitle = (MaterialTextView) itemView.findViewById(R.id.coord_x_title);
                cardTitle = itemView.findViewById(R.id.cardTitle);
                coordYImage = (AppCompatImageView) itemView.findViewById(R.id.coord_y_image);
                coordYTitle = (MaterialTextView) itemView.findViewById(R.id.coord_y_title);

                // The card, the details button and the delete button all share this holder as
                // their listener, and onClick tells them apart by view id.
                card.setOnClickListener(this);
                chartView = itemView.findViewById(R.id.chartView);

                deleteButton = (AppCompatImageButton) itemView.findViewById(R.id.deleteButton);
                deleteButton.setOnClickListener(this);

                detailsButton = (AppCompatImageButton) itemView.findViewById(R.id.detailsButton);
                detailsButton.setOnClickListener(this);
            }


            @Override
            public void onClick(View sourceView) {
                switch (sourceView.getId()) {
                    case R.id.card:
                    // A click on the card and a click on the details button take the same path.
                    case R.id.detailsButton: {
                        Intent intent = new Intent(fragmentRef.get().getActivity(), TimeLapDetailsActivity.class);
                        // getAdapterPosition gives the row's current index into entries, so the
                        // extra matches the card that was clicked even after earlier deletions
                        // shifted the list.
                        intent.putExtra("hu.selronia.mibandage.extra.TIME_LAP_DETAILS_ARGUMENT",
                                entries.get(getAdapterPosition()));
                        // The activity must be a MainActivity2 for this cast to hold.
                        intent.putExtra("hu.selronia.mibandage.extra.TIME_LAP_DETAILS_ARGUMENT_PREMIUM",
                                ((MainActivity2) fragmentRef.get().getActivity()).premium);

                        // The details activity's views need the same transition names as these
                        // strings for the shared-element animation to connect them.
                        Pair<View, String> chartSharedElement = new Pair<>(chartView,
                                "time_lap_chart_image");
                        Pair<View, String> titleSharedElement = new Pair<>(cardTitle,
                                "time_lap_card_title");
                        Pair<View, String> coordXImageSharedElement = new Pair<>(coordXImage,
                                "time_lap_card_coord_x_image");
                        Pair<View, String> coordXTitleSharedElement = new Pair<>(coordXTitle,
                                "time_lap_card_coord_x_title");
                        Pair<View, String> coordYImageSharedElement = new Pair<>(coordYImage,
                                "time_lap_card_coord_y_image");
                        Pair<View, String> coordYTitleSharedElement = new Pair<>(coordYTitle,
                                "time_lap_card_coord_y_title");

                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(fragmentRef.get().getActivity(),
                                chartSharedElement, titleSharedElement,
                                coordXImageSharedElement, coordXTitleSharedElement,
                                coordYImageSharedElement, coordYTitleSharedElement);
                        // Started from the fragment with request code 1, so the result comes back
                        // to the fragment rather than only to the activity.
                        fragmentRef.get().startActivityForResult(intent, 1,
                                options.toBundle());
                    }
                    break;
                    case R.id.deleteButton: {
                        TimeLapListFragment fragment = fragmentRef.get();
                        // The position is read before the entry is removed, and it is passed along
                        // with the deleted rows to the undo listener.
                        int position = getAdapterPosition();
                        TimeLap currentTimeLap = entries.get(position);

                        TimeDatabaseHelper repository = new TimeDatabaseHelper(fragment.getContext());
                        // The group's rows are loaded before the delete so that they stay in
                        // memory for undo.
                        final ArrayList<TimeLap> currentTimeLaps = repository.getTimeLapsByStart(currentTimeLap.getTimeStart());
                        long start = currentTimeLap.getTimeStart();
                        SupportSQLiteDatabase database = repository.db.getWritableDatabase();
                        // Every row with this start time is deleted, not just one. For example, a
                        // start of 2000 becomes the bind argument "2000".
                        database.delete("time_lap", "time_start = ?", new String[]{String.valueOf(start)});
                        repository.close();

                        // Removing the entry shifts every later entry down by one;
                        // notifyItemRemoved animates only that row instead of rebinding the whole
                        // list.
                        fragment.adapter.entries.remove(position);
                        fragment.adapter.notifyItemRemoved(position);

                        // The snackbar is long-lived and carries the undo action, which is given
                        // the fragment, the snackbar itself, the deleted rows, the entry and its
                        // old position.
                        Snackbar snackbar = Snackbar.make(fragment.getView(), 2131820842, Snackbar.LENGTH_LONG);
                        snackbar.setAction(2131820896, new UndoRemoveListener(fragment, snackbar, currentTimeLaps, currentTimeLap, position));
                        snackbar.show();
                    }
                    break;
                }

            }
        }
    }
}
