/*
 * Shows one day's heart-rate readings as a list and in two charts, and lets the user select,
 * delete and re-sort them. onCreate reads the day from the arguments, and onActivityCreated wires
 * the views and calls refreshCharts. refreshCharts has PulseAdapter.loadData query two databases
 * and fill two lists with the same readings: sortedEntries, ordered by a preference and shown in
 * the list, and timeSortedEntries, kept in time order and given to the charts through
 * getPulseEntries. getMinMax scans the shown readings for the pulse range and writes the min, max
 * and average labels. Deleting a row removes it from storage and from both lists, redraws both
 * charts and shows a snackbar with an undo action.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.PulseActivity;
import hu.selronia.mibandage.ui.PulseDailyAndDetailsChartsView;
import hu.selronia.mibandage.ui.PulseDetailsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

/**
 * The fragment is also the click listener for toggleButton and detailsChart, and both run the same
 * chart toggle in onClick.
 */
public class PulseDetailsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created in onActivityCreated and set to null in onDestroy, so the methods that read it
     * (getPulseEntries, getMinMax, refreshCharts) must run between those two calls.
     */
    public PulseAdapter adapter;
    /**
     * Holds the wide details chart; its first child's width is used to work out scroll offsets for
     * centring and for a selected reading.
     */
    public HorizontalScrollView scrollView;
    public PulseDailyAndDetailsChartsView detailsChart;
    public AppCompatImageButton toggleButton;
    public PulseDailyAndDetailsChartsView dailyChart;
    public RecyclerView recyclerView;
    /**
     * The day being shown, read from the fragment arguments in onCreate; year, month and day are
     * passed straight to every database query in loadData.
     */
    public DailyPeriod selectedDate;

    /**
     * Keeps two SortedLists with the same readings: sortedEntries drives the rows, and
     * timeSortedEntries only supplies time-ordered data to the charts. The normalize, showPulse,
     * minPulse and maxPulse fields are set by loadData and must be set before any row is bound.
     */
    public class PulseAdapter extends RecyclerView.Adapter {

        /**
         * The grouping mode from the pref_pulse_chart_normalize preference: MINUTE for raw
         * readings, or HOUR, HALF_HOUR or QUARTER_HOUR for averages.
         */
        public String normalize;
        public boolean showPulse;
        public int minPulse;
        public int maxPulse;
        public java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getActivity());
        /**
         * Orders readings by timestamp only; loadData uses it to sort the merged raw lists in
         * MINUTE mode.
         */
        public Comparator<PulseReading> timeComparator = new Comparator<PulseReading>() {
            @Override
            public int compare(PulseReading o1, PulseReading o2) {
                return Long.valueOf(o1.getTimestamp()).compareTo(o2.getTimestamp());
            }
        };
        /**
         * Step and rest periods for the chart background; filled by loadData only when the chart
         * type is not PULSE, and null otherwise.
         */
        public SleepDay activityPeriodModels;

        public class PulseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public MaterialTextView timeText;
            public MaterialTextView valueText;
            public AppCompatImageButton deleteButton;
            public AppCompatImageView typeIcon;
            public AppCompatImageView selectionIndicator;

            /**
             * Caches the row's child views and routes both row clicks and delete clicks to
             * onClick, which tells them apart by view id.
             */
            public PulseViewHolder(View itemView) {
                super(itemView);
                UiUtils.prepareItemView(itemView);
                timeText = itemView.findViewById(R.id.timeText);
                valueText = itemView.findViewById(R.id.valueText);
                deleteButton = itemView.findViewById(R.id.deleteButton);
                deleteButton.setOnClickListener(this);
                typeIcon = itemView.findViewById(R.id.typeIcon);
                selectionIndicator = itemView.findViewById(R.id.selectionIndicator);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Both branches read getAdapterPosition, which is -1 while the row has no adapter
                // position; only the delete branch checks for that.
                switch (v.getId()) {
                    case R.id.deleteButton: {
                        if (getAdapterPosition() > -1) {
                            final PulseReading deletedItem = sortedEntries.get(getAdapterPosition());
                            final int deletedIndex = getAdapterPosition();
                            // Redraws the row that was selected before, so it loses its highlight,
                            // then clears the selection because positions shift once the row is
                            // removed.
                            PulseAdapter.this.notifyItemChanged(selectedPosition);
                            selectedPosition = -1;
                            // Live readings are deleted by _id from the pulse table. Offline
                            // readings instead get updateHeart(id, 0) in the activity database, so
                            // the row stays in that table.
                            if (!deletedItem.offline) {
                                PulseDatabase pulseDb = new PulseDatabase(owner().getContext());
                                SupportSQLiteDatabase database = pulseDb.database.getWritableDatabase();
                                String[] whereArgs = {String.valueOf(deletedItem.getId())};
                                database.delete("pulse", "_id = ?", whereArgs);
                                pulseDb.close();
                            } else {
                                ActivityDatabase activityDb = new ActivityDatabase(owner().getContext());
                                activityDb.updateHeart(deletedItem.getId(), 0);
                                activityDb.close();
                            }
                            // Removing the same object from both lists keeps the shown list and
                            // the chart list in step; SortedList finds it through the callbacks'
                            // compare.
                            sortedEntries.remove(deletedItem);
                            timeSortedEntries.remove(deletedItem);
                            owner().adapter.notifyDataSetChanged();
                            owner().recyclerView.invalidateItemDecorations();
                            // getMinMax runs after the removal, so the labels and chart range
                            // leave out the deleted reading.
                            int[] minMax = owner().getMinMax();
                            ArrayList<PulseReading> items = owner().getPulseEntries();
                            owner().dailyChart.setData(items, normalize, showPulse, minPulse, maxPulse, minMax[0], minMax[1]);
                            owner().detailsChart.setData(items, normalize, showPulse, minPulse, maxPulse, minMax[0], minMax[1]);
                            // Clears the chart highlight to match selectedPosition, which was set
                            // to -1 above.
                            owner().detailsChart.setSelectedPulseEntry(null);
                            ((PulseDetailsActivity) owner().getActivity()).sendRefreshResult();

                            Snackbar bar = Snackbar.make(owner().getView(), R.string.alert_confirm_tracklog_pulse_deleted, Snackbar.LENGTH_LONG);
                            // The undo action is given the adapter, the snackbar, the deleted
                            // reading and its former position.
                            bar.setAction(R.string.undo, new SnackbarActionListener(PulseAdapter.this, bar, deletedItem, deletedIndex));
                            bar.show();
                        }
                    }
                    break;
                    case R.id.viewHolder: {
                        // Redraws the old selection first. If the tapped row differs it becomes
                        // the selection; tapping the selected row again clears it. The second
                        // notify below then redraws the new selection.
                        PulseAdapter.this.notifyItemChanged(selectedPosition);
                        if (selectedPosition != getAdapterPosition()) {
                            selectedPosition = getAdapterPosition();
                            PulseReading item = sortedEntries.get(getAdapterPosition());
                            owner().detailsChart.setSelectedPulseEntry(item);
                            // Scrolls only while the details chart shows data with its legend
                            // hidden, which onClick sets when the toggle is selected.
                            if (owner().detailsChart.showData && !owner().detailsChart.showLegend) {
                                // Splits the chart's full width into 24 hour slots and centres the
                                // reading's hour. Example: content width 2400 and view width 500
                                // give 100 per slot, so hour 14 scrolls to 1400 - 250 = 1150.
                                int minutesWidth = owner().scrollView.getChildAt(0).getWidth() / 24;
                                owner().scrollView.smoothScrollTo(item.getHour() * minutesWidth - (owner().scrollView.getWidth() / 2), 0);
                            }
                        } else {
                            selectedPosition = -1;
                            owner().detailsChart.setSelectedPulseEntry(null);
                        }
                        PulseAdapter.this.notifyItemChanged(selectedPosition);
                    }
                    break;
                }
            }
        }

        /**
         * The list the rows show. Its order comes from the sort preference, and each callback
         * forwards its change to the matching adapter notification, so rows animate on insert,
         * remove and move.
         */
        public SortedList<PulseReading> sortedEntries = new SortedList<>(PulseReading.class, new SortedList.Callback<PulseReading>() {
            @Override
            public int compare(PulseReading o1, PulseReading o2) {
                int comparison = 0;
                // The preference is read on every comparison, so all of them use whatever sort
                // order is stored at that moment.
                switch (getSharedPrefs().getString("pref_pulse_chart_sort", "SORT_TIME_ASC")) {
                    case "SORT_TIME_ASC":
                        comparison = Long.valueOf(o1.getTimestamp()).compareTo(o2.getTimestamp());
                        // Ties on timestamp fall back to id and then to the manual flag. Only two
                        // readings that match on all three compare as equal.
                        if (comparison == 0) {
                            comparison = Long.valueOf(o1.getId()).compareTo(o2.getId());
                            if (comparison == 0) {
                                comparison = Boolean.compare(o1.isManual(), o2.isManual());
                            }
                        }
                        break;
                    case "SORT_TIME_DESC":
                        // Each key is negated, so newer readings come first. Ties are broken by
                        // higher id, then by the manual flag in reverse.
                        comparison = Long.valueOf(o1.getTimestamp()).compareTo(o2.getTimestamp()) * -1;
                        if (comparison == 0) {
                            comparison = Long.valueOf(o1.getId()).compareTo(o2.getId()) * -1;
                            if (comparison == 0) {
                                comparison = Boolean.compare(o1.isManual(), o2.isManual()) * -1;
                            }
                        }
                        break;
                    case "SORT_PULSE_ASC":
                        // Sorting by pulse breaks ties by time in the same direction. Example:
                        // under SORT_PULSE_DESC, two readings of 70 at 10:00 and 09:00 list the
                        // 10:00 one first.
                        comparison = Integer.valueOf(o1.getPulse()).compareTo(o2.getPulse());
                        if (comparison == 0) {
                            comparison = Long.valueOf(o1.getTimestamp()).compareTo(o2.getTimestamp());
                        }
                        break;
                    case "SORT_PULSE_DESC":
                        comparison = Integer.valueOf(o1.getPulse()).compareTo(o2.getPulse()) * -1;
                        if (comparison == 0) {
                            comparison = Long.valueOf(o1.getTimestamp()).compareTo(o2.getTimestamp()) * -1;
                        }
                        break;
                    // An unknown preference value sorts by timestamp alone, with no tie-breaks.
                    default:
                        comparison = Long.valueOf(o1.getTimestamp()).compareTo(o2.getTimestamp());
                        break;
                }
                return comparison;
            }

            @Override
            public boolean areContentsTheSame(PulseReading oldItem, PulseReading newItem) {
                // Id and pulse together decide both identity and content, so a reading whose pulse
                // value changes counts as a different item.
                return oldItem.getId() == newItem.getId() && oldItem.getPulse() == newItem.getPulse();
            }

            @Override
            public boolean areItemsTheSame(PulseReading item1, PulseReading item2) {
                return item1.getId() == item2.getId() && item1.getPulse() == item2.getPulse();
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count, null);
            }
        });

        /**
         * Fixed time order with the same tie-breaks as SORT_TIME_ASC, whatever the sort preference
         * is. It feeds the charts, which need readings in time order.
         */
        public SortedList<PulseReading> timeSortedEntries = new SortedList<>(PulseReading.class, new SortedList.Callback<PulseReading>() {
            @Override
            public int compare(PulseReading o1, PulseReading o2) {
                int comparison = 0;
                comparison = Long.valueOf(o1.getTimestamp()).compareTo(o2.getTimestamp());
                if (comparison == 0) {
                    comparison = Long.valueOf(o1.getId()).compareTo(o2.getId());
                    if (comparison == 0) {
                        comparison = Boolean.compare(o1.isManual(), o2.isManual());
                    }
                }
                return comparison;
            }

            @Override
            public boolean areContentsTheSame(PulseReading oldItem, PulseReading newItem) {
                return oldItem.getId() == newItem.getId() && oldItem.getPulse() == newItem.getPulse();
            }

            @Override
            public boolean areItemsTheSame(PulseReading item1, PulseReading item2) {
                return item1.getId() == item2.getId() && item1.getPulse() == item2.getPulse();
            }

            // This list is not shown; the adapter counts sortedEntries only, so changes here
            // are not reported to it.
            @Override
            public void onInserted(int position, int count) {
            }

            @Override
            public void onRemoved(int position, int count) {
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
            }

            @Override
            public void onChanged(int position, int count) {
            }
        });

        /**
         * Position in sortedEntries of the selected row, or -1 for none; only row clicks and
         * deletes change it.
         */
        public int selectedPosition = -1;

        /**
         * One buffer is shared by all bindings; onBindViewHolder empties it before each use
         * because Formatter appends to it.
         */
        public StringBuilder formatBuilder = new StringBuilder(50);
        public Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses the same linear pulse item layout, so viewType is not read.
            View pulseView = LayoutUtils.inflate(parent, R.layout.pulse_item_linear, parent, false);
            return new PulseViewHolder(pulseView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PulseViewHolder pulseViewHolder = (PulseViewHolder) holder;
            PulseReading entry = sortedEntries.get(position);
            // Raw readings show one time. Averaged readings show a range from the reading's
            // timestamp to timeEndHourAverage.
            if (normalize.equals("MINUTE")) {
                pulseViewHolder.timeText.setText(timeFormat.format(entry.getTimestamp()));
            } else {
                formatBuilder.setLength(0);
                pulseViewHolder.timeText.setText(DateUtils.formatDateRange(getContext(), formatter, entry.getTimestamp(), entry.timeEndHourAverage, DateUtils.FORMAT_SHOW_TIME).toString());
            }
            pulseViewHolder.valueText.setText(String.valueOf(entry.getPulse()));

            // The row, its icon and its indicator all get the same selected state, so a recycled
            // holder never keeps the highlight of its previous reading.
            if (selectedPosition == position) {
                pulseViewHolder.itemView.setSelected(true);
                pulseViewHolder.typeIcon.setSelected(true);
                pulseViewHolder.selectionIndicator.setSelected(true);
            } else {
                pulseViewHolder.itemView.setSelected(false);
                pulseViewHolder.typeIcon.setSelected(false);
                pulseViewHolder.selectionIndicator.setSelected(false);
            }

            // Manual readings take precedence; of the rest, offline readings get the outlined
            // heart and all others the filled heart.
            if (entry.isManual()) {
                pulseViewHolder.typeIcon.setImageResource(R.drawable.ic_account_heart);
            } else if (entry.offline) {
                pulseViewHolder.typeIcon.setImageResource(R.drawable.ic_heart_outline);
            } else {
                pulseViewHolder.typeIcon.setImageResource(R.drawable.ic_heart);
            }

            // The indicator is enabled only for pulses strictly between the limits. Example: with
            // limits 50 and 120, readings of 50 and 120 disable it and 85 enables it.
            if (entry.getPulse() <= minPulse) {
                pulseViewHolder.selectionIndicator.setEnabled(false);
            } else if (entry.getPulse() >= maxPulse) {
                pulseViewHolder.selectionIndicator.setEnabled(false);
            } else {
                pulseViewHolder.selectionIndicator.setEnabled(true);
            }

            // Only raw MINUTE rows can be deleted. INVISIBLE rather than GONE keeps the row layout
            // the same in averaged modes.
            pulseViewHolder.deleteButton.setVisibility(normalize.equals("MINUTE") ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public int getItemCount() {
            // sortedEntries is null after onDestroy, so the count falls back to 0.
            return sortedEntries != null ? sortedEntries.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // Offline entries get negated ids so they cannot collide with pulse record ids
            PulseReading related = sortedEntries.get(position);
            // Stable ids are turned on in onActivityCreated. Example: an offline reading with id 7
            // gets item id -7, while a live reading with id 7 keeps 7.
            return related.offline ? related.getId() * -1 : related.getId();
        }

        /**
         * Reads the display preferences, queries both databases for selectedDate and builds the
         * activity periods, then refills both lists on the main thread. It may run off the main
         * thread, as refreshCharts does in its animated path.
         */
        public void loadData(int minPulse, int maxPulse) {
            normalize = getSharedPrefs().getString("pref_pulse_chart_normalize", "MINUTE");
            showPulse = "PULSE".equals(getSharedPrefs().getString("pref_pulse_chart_type", "PULSE"));
            this.minPulse = minPulse;
            this.maxPulse = maxPulse;
            // Step records with steps above zero count as STEP periods and the rest as REST.
            final StepRecord.ActivityType STEP = StepRecord.ActivityType.TYPE_STEP;
            final StepRecord.ActivityType REST = StepRecord.ActivityType.TYPE_REST;
            PulseDatabase pulseDb = new PulseDatabase(getContext());
            ActivityDatabase activityDb = new ActivityDatabase(getContext());
            ArrayList<PulseReading> entries = null;
            switch (normalize) {
                case "HOUR": {
                    // Hourly averages from the pulse table and the activity heart data are
                    // combined by PulseActivity.mergePulseLists.
                    entries = PulseActivity.mergePulseLists(pulseDb.getHourlyAverages(selectedDate.year, selectedDate.month, selectedDate.day), activityDb.getHourlyHeartAverages(selectedDate.year, selectedDate.month, selectedDate.day));
                    if (!showPulse) {
                        ArrayList<StepRecord> steps = activityDb.getHourlyActivitySummary(selectedDate.year, selectedDate.month, selectedDate.day);
                        activityPeriodModels = new SleepDay();
                        for (StepRecord record : steps) {
                            ActivityPeriod model = ActivityPeriod.fromDeviceActivity(getContext(), record, record.getSteps() > 0 ? STEP : REST);
                            activityPeriodModels.add(model);
                        }
                        // Only the ActivityPeriod models built from the records are kept in
                        // activityPeriodModels; the record list is emptied and shrunk once they
                        // are made.
                        steps.clear();
                        steps.trimToSize();
                    } else {
                        activityPeriodModels = null;
                    }
                    break;
                }
                case "HALF_HOUR": {
                    // The half-hour and quarter-hour cases differ only in the interval of 30 or 15
                    // minutes passed to each query.
                    entries = PulseActivity.mergePulseLists(pulseDb.getIntervalAverages(selectedDate.year, selectedDate.month, selectedDate.day, 30), activityDb.getMinuteHeartAverages(selectedDate.year, selectedDate.month, selectedDate.day, 30));
                    if (!showPulse) {
                        ArrayList<StepRecord> steps = activityDb.getMinuteActivitySummary(selectedDate.year, selectedDate.month, selectedDate.day, 30);
                        activityPeriodModels = new SleepDay();
                        for (StepRecord record : steps) {
                            ActivityPeriod model = ActivityPeriod.fromDeviceActivity(getContext(), record, record.getSteps() > 0 ? STEP : REST);
                            activityPeriodModels.add(model);
                        }
                        steps.clear();
                        steps.trimToSize();
                    } else {
                        activityPeriodModels = null;
                    }
                    break;
                }
                case "QUARTER_HOUR": {
                    entries = PulseActivity.mergePulseLists(pulseDb.getIntervalAverages(selectedDate.year, selectedDate.month, selectedDate.day, 15), activityDb.getMinuteHeartAverages(selectedDate.year, selectedDate.month, selectedDate.day, 15));
                    if (!showPulse) {
                        ArrayList<StepRecord> steps = activityDb.getMinuteActivitySummary(selectedDate.year, selectedDate.month, selectedDate.day, 15);
                        activityPeriodModels = new SleepDay();
                        for (StepRecord record : steps) {
                            ActivityPeriod model = ActivityPeriod.fromDeviceActivity(getContext(), record, record.getSteps() > 0 ? STEP : REST);
                            activityPeriodModels.add(model);
                        }
                        steps.clear();
                        steps.trimToSize();
                    } else {
                        activityPeriodModels = null;
                    }
                    break;
                }
                case "MINUTE": {
                    // Raw readings from both tables are joined, and the list is re-sorted by
                    // timestamp only when heart activity readings were added.
                    entries = pulseDb.getPulsesOnDate(selectedDate.year, selectedDate.month, selectedDate.day);
                    ArrayList<PulseReading> heartRate = activityDb.getHeartActivitiesOnDate(selectedDate.year, selectedDate.month, selectedDate.day);
                    if (!heartRate.isEmpty()) {
                        entries.addAll(heartRate);
                        Collections.sort(entries, timeComparator);
                    }

                    if (!showPulse) {
                        ArrayList<StepRecord> steps = activityDb.getActivitiesOnDate(selectedDate.year, selectedDate.month, selectedDate.day);
                        // In minute mode the SleepDay is built straight from the raw activity
                        // records instead of one model per record.
                        activityPeriodModels = new SleepDay(getContext(), steps);
                        steps.clear();
                        steps.trimToSize();
                    } else {
                        activityPeriodModels = null;
                    }
                    break;
                }
            }
            // Both databases are closed before the lists are touched, as the readings are now held
            // in memory.
            pulseDb.close();
            activityDb.close();
            // Each list is emptied before the same entries are added to it, so the two lists
            // always hold the same readings. The lists are refilled on the main thread, since
            // sortedEntries notifies the adapter.
            final ArrayList<PulseReading> loaded = entries;
            // When loadData runs on the main thread, runOnUiThread runs this refill at once, so
            // code that follows the call already sees the new lists. The null check skips the
            // refill once onDestroy has cleared the lists.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (sortedEntries == null) {
                        return;
                    }
                    sortedEntries.clear();
                    sortedEntries.addAll(loaded);
                    timeSortedEntries.clear();
                    timeSortedEntries.addAll(loaded);
                }
            });
        }

        /**
         * Gives nested classes such as the view holder a short way to reach the enclosing
         * fragment.
         */
        final PulseDetailsFragment owner() {
            return PulseDetailsFragment.this;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Everything here needs the inflated view from onCreateView.
        scrollView = getView().findViewById(R.id.scrollView);
        toggleButton = getView().findViewById(R.id.toggleButton);
        toggleButton.setOnClickListener(this);
        dailyChart = getView().findViewById(R.id.pulseDailyChart);
        detailsChart = getView().findViewById(R.id.pulseDetailsChart);
        detailsChart.setOnClickListener(this);
        recyclerView = getView().findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        // setHasFixedSize tells RecyclerView that content changes do not change its own size, and
        // the view cache keeps up to 14 off-screen rows ready to show.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(14);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration decoration =
                new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(decoration);
        adapter = new PulseAdapter();
        // Stable ids come from getItemId, so the adapter must be set up with them before it is
        // attached.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        // java.util.Date wants the year minus 1900 and a zero-based month, so a one-based month is
        // reduced by one.
        Date date = new Date();
        date.setYear(selectedDate.year - 1900);
        date.setMonth(selectedDate.month - 1);
        date.setDate(selectedDate.day);
        TextView dateText = getView().findViewById(R.id.dateText);
        // Shows the day as weekday plus abbreviated month and day, using the device locale.
        dateText.setText(DateUtils.formatDateTime(getContext(),
                date.getTime(), DateUtils.FORMAT_ABBREV_MONTH
                        | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE));

        // The first load is animated: content is hidden behind the progress bar and data loads in
        // the background.
        refreshCharts(true);
    }

    /**
     * Toggles between two layouts, whichever of the two registered views was clicked. The selected
     * state shows the daily chart without data and hides the details legend; the other state hides
     * the daily chart and brings the legend back.
     */
    @Override
    public void onClick(View v) {
        if (!toggleButton.isSelected()) {
            toggleButton.setSelected(true);
            toggleButton.setImageResource(R.drawable.ic_elevation_decline);
            dailyChart.setVisibility(View.VISIBLE);
            dailyChart.setShowData(false);
            dailyChart.invalidate();
            detailsChart.setShowLegend(false);
            detailsChart.invalidate();
            // Posting waits until after the next layout, so the scroll uses the measured widths.
            // It centres the view on the middle of the chart content.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(scrollView.getChildAt(0).getWidth() / 2 - scrollView.getWidth() / 2, 0);
                }
            });
        } else {
            toggleButton.setSelected(false);
            toggleButton.setImageResource(R.drawable.ic_elevation_rize);
            dailyChart.setVisibility(View.GONE);
            detailsChart.setShowLegend(true);
            detailsChart.invalidate();
        }
    }

    /**
     * Arguments are optional here; with none, selectedDate stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            selectedDate = (DailyPeriod) getArguments().getSerializable("hu.selronia.mibandage.extra.PULSE_DETAILS_ARGUMENT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pulse_details, container, false);
    }

    /**
     * Clears the adapter's lists, formatter and models, releases both charts and drops the
     * listeners, so nothing keeps views or data alive after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.formatBuilder.setLength(0);
            adapter.formatBuilder = null;
            adapter.formatter = null;
            adapter.timeComparator = null;
            adapter.timeFormat = null;
            adapter.sortedEntries.clear();
            adapter.sortedEntries = null;
            if (adapter.activityPeriodModels != null) {
                adapter.activityPeriodModels.clear();
                adapter.activityPeriodModels.trimToSize();
                adapter.activityPeriodModels = null;
            }
            adapter.timeSortedEntries.clear();
            adapter.timeSortedEntries = null;
            adapter = null;
        }
        if (dailyChart != null) {
            dailyChart.release();
            dailyChart = null;
        }
        if (detailsChart != null) {
            detailsChart.setOnClickListener(null);
            detailsChart.release();
            detailsChart = null;
        }
        if (toggleButton != null) {
            toggleButton.setOnClickListener(null);
            toggleButton = null;
        }
        scrollView = null;
        selectedDate = null;
        // Only holders attached as children are visited; each loses its click listeners and view
        // references.
        if (recyclerView != null) {
            int childCount = recyclerView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                PulseAdapter.PulseViewHolder holder = (PulseAdapter.PulseViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                holder.itemView.setOnClickListener(null);
                holder.timeText = null;
                holder.valueText = null;
                holder.deleteButton.setOnClickListener(null);
                holder.deleteButton = null;
                holder.selectionIndicator = null;
                holder.typeIcon = null;
            }
        }
        recyclerView = null;
        // super.onDestroy runs after the cleanup, once every field has been cleared.
        super.onDestroy();
    }

    /**
     * Copies timeSortedEntries into a new list, so the charts get time-ordered readings whatever
     * the row sort is.
     */
    public ArrayList<PulseReading> getPulseEntries() {
        ArrayList<PulseReading> items = new ArrayList<>(adapter.timeSortedEntries.size());
        for (int i = 0; i < adapter.timeSortedEntries.size(); i++) {
            items.add(adapter.timeSortedEntries.get(i));
        }
        return items;
    }

    /**
     * isAnimated chooses a background load behind a progress bar, used on first display. Otherwise
     * the load runs on the calling thread and the charts are redrawn at once. The pulse limits
     * come from settings, cast to int.
     */
    public void refreshCharts(boolean isAnimated) {
        final ContentLoadingProgressBar progressBar = getActivity().findViewById(R.id.progressBar);
        final View contentView = getActivity().findViewById(R.id.containerContent);
        final int minPulse = (int) getSettings().getPulseValueMin();
        final int maxPulse = (int) getSettings().getPulseValueMax();
        if (isAnimated) {
            (new AsyncTask() {
                @Override
                public void onPreExecute() {
                    // The content stays hidden and the progress bar shows until onPostExecute or
                    // onCancelled brings it back.
                    contentView.setVisibility(View.GONE);
                    progressBar.show();
                }

                @Override
                public Object doInBackground(Object[] params) {
                    try {
                        // Any exception is caught and the adapter is still returned, so
                        // onPostExecute runs and fills the charts from whatever the lists hold.
                        adapter.loadData(minPulse, maxPulse);
                    } catch (Exception ex) {
                    }
                    return adapter;
                }

                @Override
                public void onCancelled(Object o) {
                    progressBar.hide();
                    contentView.setVisibility(View.VISIBLE);
                    // The activity's postponed enter transition starts here too, so a cancelled
                    // load still lets it run.
                    getActivity().supportStartPostponedEnterTransition();
                }

                @Override
                public void onPostExecute(Object adapter) {
                    // The parameter shadows the fragment's adapter field, so the fields are read
                    // through PulseDetailsFragment.this.adapter; a missing activity skips the
                    // chart update.
                    if (adapter != null && getActivity() != null) {
                        int[] minMax = getMinMax();
                        ArrayList<PulseReading> items = getPulseEntries();
                        dailyChart.setData(items, PulseDetailsFragment.this.adapter.normalize, PulseDetailsFragment.this.adapter.showPulse, PulseDetailsFragment.this.adapter.minPulse, PulseDetailsFragment.this.adapter.maxPulse, minMax[0], minMax[1]);
                        // activityPeriodModels is null in PULSE chart mode, and both charts get
                        // that null.
                        dailyChart.setActivityPeriodModels(PulseDetailsFragment.this.adapter.activityPeriodModels);
                        detailsChart.setData(items, PulseDetailsFragment.this.adapter.normalize, PulseDetailsFragment.this.adapter.showPulse, PulseDetailsFragment.this.adapter.minPulse, PulseDetailsFragment.this.adapter.maxPulse, minMax[0], minMax[1]);
                        detailsChart.setActivityPeriodModels(PulseDetailsFragment.this.adapter.activityPeriodModels);
                        progressBar.hide();
                        contentView.setVisibility(View.VISIBLE);
                        getActivity().supportStartPostponedEnterTransition();
                    }
                }
            }).execute();
        } else {
            // This path needs the main thread, since loadData's refill then runs at once, before
            // getMinMax and getPulseEntries read the lists.
            adapter.loadData(minPulse, maxPulse);
            recyclerView.invalidateItemDecorations();
            int[] minMax = getMinMax();
            ArrayList<PulseReading> items = getPulseEntries();
            dailyChart.setData(items, adapter.normalize, adapter.showPulse, adapter.minPulse, adapter.maxPulse, minMax[0], minMax[1]);
            dailyChart.setActivityPeriodModels(adapter.activityPeriodModels);
            detailsChart.setData(items, adapter.normalize, adapter.showPulse, adapter.minPulse, adapter.maxPulse, minMax[0], minMax[1]);
            detailsChart.setActivityPeriodModels(adapter.activityPeriodModels);
            dailyChart.invalidate();
            detailsChart.invalidate();
        }
    }

    /**
     * Scans the rows for the lowest and highest pulse and the integer mean, and fills the three
     * labels only when there are rows. Example: pulses 60, 80 and 100 give min 60, max 100 and
     * mean 80.
     */
    public int[] getMinMax() {
        // With no rows, the starting values are returned unchanged, 255 as min and 0 as max, and
        // the labels are left as they were.
        int minPulse = 255;
        int maxPulse = 0;
        int avgPulse = 0;
        if (adapter.sortedEntries.size() > 0) {
            PulseReading item;
            for (int i = 0; i < adapter.sortedEntries.size(); i++) {
                item = adapter.sortedEntries.get(i);
                minPulse = item.getPulse() <= minPulse ? item.getPulse() : minPulse;
                maxPulse = item.getPulse() >= maxPulse ? item.getPulse() : maxPulse;
                avgPulse += item.getPulse();
            }
            // Integer division drops the fraction before Math.round, so 60 and 61 show a mean of
            // 60.
            avgPulse = avgPulse / adapter.sortedEntries.size();

            ((TextView) getView().findViewById(R.id.minPulse)).setText(String.valueOf(minPulse));
            ((TextView) getView().findViewById(R.id.maxPulse)).setText(String.valueOf(maxPulse));
            ((TextView) getView().findViewById(R.id.medianPulse)).setText(String.valueOf(Math.round(avgPulse)));
        }

        // Callers pass these two values to both charts' setData as the range of the shown data.
        return new int[]{minPulse, maxPulse};
    }
}
