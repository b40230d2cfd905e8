/*
 * Lists one row per TimePeriod in a paged RecyclerView; each row shows the period's date range,
 * its minimum, maximum and average pulse, and a weekly chart. WeekDataSource pulls rows through
 * the adapter's loadRange, which reads pulse readings for each period from ActivityDatabase and
 * PulseDatabase, averages keys found in both and computes the stats. Rows are matched to periods
 * by position, so periods and the paged list must stay in the same order. onResume starts a
 * ReplacementLoadTask when the second tab is selected and autoLoad is set; onDestroy cancels it,
 * invalidates the data source and nulls the adapter's and rows' references.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.paging.PositionalDataSource;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.ui.PulseActivity;
import hu.selronia.mibandage.ui.PulseWeeklyChartsView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WeeklyStepsFragment extends BaseFragment {

    public RecyclerView recyclerView;
    public WeeklyStepsAdapter adapter;

    /**
     * Load started by onResume, kept so that the next resume or onDestroy can cancel it.
     */
    public AsyncTask loadTask;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recyclerView = getView().findViewById(2131297558);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setItemViewCacheSize(7);
        // The adapter reaches the fragment only through a WeakReference, so it can't keep a
        // destroyed fragment in memory.
        adapter = new WeeklyStepsAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131493022, container, false);
    }

    /**
     * Teardown runs in this order: cancel the load, invalidate the paging source, cut the
     * adapter's references, clear the attached rows' views, then call super.
     */
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (adapter != null) {
            if (adapter.getCurrentList() != null && adapter.getCurrentList().getDataSource() != null) {
                // Invalidating marks the source stale, so the paged list stops loading pages from
                // it.
                adapter.getCurrentList().getDataSource().invalidate();
            }
            if (adapter.getCurrentList() != null && adapter.getCurrentList().getDataSource() != null) {
                adapter.getCurrentList().getDataSource().invalidate();
            }

            // Anything still holding the adapter now sees a null fragmentRef, which makes
            // onBindViewHolder and loadRange return early.
            adapter.fragmentRef = null;
            if (adapter.periods != null) {
                adapter.periods.clear();
                adapter.periods.trimToSize();
                adapter.periods = null;
            }

            adapter.timeOrder = null;

            if (adapter.formatter != null) {
                adapter.formatter.close();
                adapter.formatter = null;
            }
            adapter = null;
        }

        if (recyclerView != null) {
            // Only rows currently attached as children are visited; getChildCount does not count
            // cached or pooled holders.
            for (int j = recyclerView.getChildCount(), i = 0; i < j; i++) {
                final RecyclerView recyclerView = this.recyclerView;
                // The cast holds because onCreateViewHolder creates only WeekRowHolder instances.
                WeeklyStepsAdapter.WeekRowHolder viewHolder = (WeeklyStepsAdapter.WeekRowHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));

                viewHolder.rangeView = null;
                viewHolder.minView = null;
                viewHolder.maxView = null;
                viewHolder.avgView = null;

                if (viewHolder.chartView != null) {
                    viewHolder.chartView = null;
                }
            }
        }
        recyclerView = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Adapter not yet initialized, do nothing
        if (adapter == null) {
            return;
        }

        // Activity is not eligible for manipulation
        if (getActivity().isDestroyed() || getActivity().isFinishing()) {
            return;
        }

        // Fragment is not eligible for manipulation
        if (isRemoving()) {
            return;
        }

        // Reloads only while index 1 of the activity's TabLayout is selected, so resuming on
        // another tab does no database work.
        if (((TabLayout) ((PulseActivity) getActivity()).findViewById(2131297919)).getSelectedTabPosition() != 1) {
            return;
        }

        // The fragment comes from the adapter's weak reference rather than this, so a cleared
        // reference also stops the load.
        if (adapter.autoLoad && adapter.fragmentRef != null && adapter.fragmentRef.get() != null) {
            WeeklyStepsFragment fragment = adapter.fragmentRef.get();
            PulseActivity activity = (PulseActivity) fragment.getActivity();

            // Activity is not eligible for manipulation
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            // The previous task is cancelled first, and loadTask then tracks only the newest one.
            if (fragment.loadTask != null) {
                fragment.loadTask.cancel(true);
            }
            fragment.loadTask = new ReplacementLoadTask(adapter, fragment);
            fragment.loadTask.execute();
        }
    }

    /**
     * Paged adapter in which the item at a position is a WeekData, and the periods entry at the
     * same position gives that row's date range; dayNames goes to every chart.
     */
    public static class WeeklyStepsAdapter extends PagedListAdapter<WeeklyStepsAdapter.WeekData, RecyclerView.ViewHolder> {

        public WeakReference<WeeklyStepsFragment> fragmentRef;

        /**
         * One Formatter over a StringBuilder of capacity 50 serves every bind; onBindViewHolder
         * empties the builder before each use.
         */
        public java.util.Formatter formatter;
        public ArrayList<TimePeriod> periods;
        public String[] dayNames;

        public WeeklyStepsAdapter(WeeklyStepsFragment fragment) {
            super(new PeriodDiffCallback());
            this.fragmentRef = new WeakReference<>(fragment);
            this.periods = new ArrayList<>();

            formatter = new Formatter(new StringBuilder(50), Locale.getDefault());
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            WeekRowHolder viewHolder = (WeekRowHolder) holder;

            if (fragmentRef == null || fragmentRef.get() == null) { // fragment had da npe
                return;
            }

            WeeklyStepsFragment fragment = fragmentRef.get();
            PulseActivity activity = (PulseActivity) fragment.getActivity();

            // Activity is not eligible for manipulation
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            // Fragment is not eligible for manipulation
            if (fragment.isRemoving() || !fragment.isResumed()) {
                return;
            }

            // getItem returns null for a row the paged list hasn't loaded yet when placeholders
            // are enabled.
            WeekData weekData = getItem(position);
            // The paged list's total count is periods.size() (see WeekDataSource), so each
            // position has a period.
            TimePeriod period = periods.get(position);

            ((StringBuilder) formatter.out()).setLength(0);

            // formatDateRange appends into the formatter's StringBuilder and returns the
            // formatter; because the builder was emptied just before, the text holds only this
            // row's range.
            viewHolder.rangeView.setText(DateUtils.formatDateRange(
                    fragmentRef.get().getContext(),
                    formatter,
                    period.timeStart, period.timeEnd,
                    524304)
                    .toString());

            // empty fallback data
            if (weekData == null) {
                // A blank WeekData has null texts and 0 for both values; as traced below, the
                // chart then runs from 0 to 10 with 2 grid steps.
                weekData = new WeekData();
            }

            viewHolder.minView.setText(weekData.minTitle);
            viewHolder.maxView.setText(weekData.maxTitle);
            viewHolder.avgView.setText(weekData.avgTitle);

            // chart scale: rounded to tens, at least three steps
            PulseWeeklyChartsView chartView = viewHolder.chartView;
            chartView.dailyValues = weekData.activityPeriods;
            chartView.minValue = weekData.minValue;
            chartView.maxValue = weekData.maxValue;
            // The maximum is rounded up to a multiple of ten: 78 becomes 80, and 80 stays 80.
            chartView.maxValue = (int) (Math.ceil(weekData.maxValue / 10.0F) * 10.0);
            // The minimum is rounded down only for the step count; chartView.minValue keeps the
            // unrounded value.
            int minScale = (int) (Math.floor(chartView.minValue / 10.0F) * 10.0);
            int maxScale = chartView.maxValue;
            // Both bounds are multiples of ten, so the integer division is exact: 60 to 80 gives
            // 2.
            float steps = (maxScale - minScale) / 10;
            chartView.gridSteps = steps;
            // With fewer than three tens, the top grows by ten and gains one step: a range of 60
            // to 80 with 2 steps becomes a maxValue of 90 with 3 steps.
            if (steps < 3.0F) {
                chartView.maxValue = maxScale + 10;
                chartView.gridSteps = steps + 1.0F;
            }
            float currentSteps = chartView.gridSteps;
            // A second check adds one more step without raising the top. Min 70 and max 75 give 70
            // to 80 with 1 step, then max 90 with 2 steps, then 3 steps.
            if (currentSteps < 3.0F) {
                chartView.gridSteps = currentSteps + 1.0F;
            }
            viewHolder.chartView.setDayNames(dayNames);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutUtils.inflate(parent, 2131493161, parent, false);

            return new WeekRowHolder(view);
        }

        /**
         * Both checks compare the period by reference, so two WeekData built for the same
         * TimePeriod object count as the same, unchanged item. Padding rows have a null period, so
         * they all match one another.
         */
        public static class PeriodDiffCallback extends DiffUtil.ItemCallback<WeekData> {

            @Override
            public boolean areItemsTheSame(@NonNull WeekData oldItem, @NonNull WeekData newItem) {
                return oldItem.period == newItem.period;
            }

            @Override
            public boolean areContentsTheSame(@NonNull WeekData oldItem, @NonNull WeekData newItem) {
                return oldItem.period == newItem.period;
            }
        } // accurate data entity diff item callback

        /**
         * Short results are padded with empty WeekData up to min(requested size, periods left from
         * the start position). For example, a request for 20 rows from position 0 with 12 periods
         * and 5 loaded adds 7. While periods is
         * null the callback is never called.
         */
        public static class WeekDataSource extends PositionalDataSource<WeekData> {

            public WeakReference<WeeklyStepsAdapter> adapterRef;

            public WeekDataSource(WeeklyStepsAdapter a) {
                adapterRef = new WeakReference<>(a);
            }

            @Override
            public void loadInitial(@NonNull LoadInitialParams params, @NonNull LoadInitialCallback<WeekData> callback) {
                // The requested position and size go straight to loadRange, which stops at the end
                // of periods.
                List<WeekData> list = adapterRef.get().loadRange(params.requestedStartPosition, params.requestedLoadSize);

                if (adapterRef.get().periods != null) {
                    if (list.size() < Math.min(params.requestedLoadSize, adapterRef.get().periods.size() - params.requestedStartPosition)) {
                        for (int i = list.size(), len = Math.min(params.requestedLoadSize, adapterRef.get().periods.size() - params.requestedStartPosition); i < len; i++) {
                            list.add(new WeekData());
                        }
                    }

                    // periods.size() is given as the total count, so the paged list spans exactly
                    // one row per period and can hold placeholders for rows not yet loaded.
                    callback.onResult(list, params.requestedStartPosition, adapterRef.get().periods.size());
                }
            }

            @Override
            public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<WeekData> callback) {
                List<WeekData> list = adapterRef.get().loadRange(params.startPosition, params.loadSize);

                if (adapterRef.get().periods != null) {
                    // Padding works as in loadInitial, so a failed or partial load still delivers
                    // the full requested range.
                    if (list.size() < Math.min(params.loadSize, adapterRef.get().periods.size() - params.startPosition)) {
                        for (int i = list.size(), len = Math.min(params.loadSize, adapterRef.get().periods.size() - params.startPosition); i < len; i++) {
                            list.add(new WeekData());
                        }
                    }

                    callback.onResult(list);
                }
            }
        }

        /**
         * When false, onResume does not start a ReplacementLoadTask.
         */
        public boolean autoLoad = true;

        public Comparator<TimePeriod> timeOrder = new Comparator<TimePeriod>() {

            @Override
            public int compare(TimePeriod lhs, TimePeriod rhs) {
                // Negating the ascending comparison puts later starts first: for timeStarts 100
                // and 200 it returns 1, so 200 sorts ahead.
                return Long.valueOf(lhs.timeStart).compareTo(rhs.timeStart) * -1;
            }
        }; // cached descending order comparator

        /**
         * Builds one WeekData per period from startPosition up to startPosition + count, stopping
         * at the end of periods; returns an empty list when the fragment or activity is gone.
         */
        public List<WeekData> loadRange(int startPosition, int count) {
            ArrayList<WeekData> list = new ArrayList<>(count);

            if (fragmentRef == null || fragmentRef.get() == null) { // fragment had da npe
                return list; // just return empty list
            }

            WeeklyStepsFragment fragment = fragmentRef.get();
            PulseActivity activity = (PulseActivity) fragment.getActivity();

            // Activity is not eligible for manipulation
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return list;
            }

            // Both databases are opened once for the whole range and closed by try-with-resources,
            // PulseDatabase first, even when a query throws.
            try (ActivityDatabase db = new ActivityDatabase(fragment.getContext())) {
                try (PulseDatabase pdb = new PulseDatabase(fragment.getContext())) {

                    // Example: with 12 periods, startPosition 10 and count 20, only rows 10 and 11
                    // are built.
                    for (int i = startPosition, len = Math.min(periods.size(), startPosition + count); i < len; i++) {
                        TimePeriod period = periods.get(i);
                        WeekData weekData = new WeekData();

                        Map<Integer, PulseReading> activityPeriodModels = pdb.getWeekdayAverages(period.timeStart, period.timeEnd);
                        Map<Integer, PulseReading> databasePeriodModels = db.getWeekdayHeartMap(period.timeStart, period.timeEnd);

                        Map<Integer, PulseReading> mergedActivityModels = new HashMap<>();
                        // The merged map starts with the ActivityDatabase readings as the same
                        // objects, so setPulse below also updates the merged entry.
                        mergedActivityModels.putAll(databasePeriodModels);

                        // merge activity models
                        for (Map.Entry<Integer, PulseReading> entry : activityPeriodModels.entrySet()) {
                            Integer key = entry.getKey();
                            PulseReading periodModel = entry.getValue();

                            PulseReading otherPeriodModel = databasePeriodModels.get(key);

                            // Keys found only in the PulseDatabase map are added as they are.
                            if (otherPeriodModel == null) {
                                mergedActivityModels.put(entry.getKey(), entry.getValue());
                            } else {
                                // Keys found in both get the truncated integer mean: 70 and 75
                                // give 72.
                                int value = otherPeriodModel.getPulse();
                                value += periodModel.getPulse();
                                value /= 2;

                                // this has been edited in place, no need to save it again
                                otherPeriodModel.setPulse(value);
                            }
                        }
                        // Clearing the source maps leaves mergedActivityModels intact, because it
                        // is a separate HashMap holding the same readings.
                        activityPeriodModels.clear();
                        databasePeriodModels.clear();

                        // util holders
                        int xMinValue = mergedActivityModels.isEmpty() ? 0 : Integer.MAX_VALUE;
                        int xMaxValue = 0;
                        int xAvgValue = 0;

                        // calculate min, max, and average values
                        for (PulseReading periodModel : mergedActivityModels.values()) {
                            int value = periodModel.getPulse();

                            if (value < xMinValue) {
                                xMinValue = value;
                            }
                            if (value > xMaxValue) {
                                xMaxValue = value;
                            }

                            xAvgValue += value;
                        }

                        // store min, max, and average calculated values
                        weekData.period = period;
                        // Minimum and maximum are always stored, but avgTitle is set only when
                        // there is at least one reading and stays null for an empty week.
                        weekData.minTitle = String.valueOf(xMinValue);
                        weekData.maxTitle = String.valueOf(xMaxValue);
                        weekData.minValue = xMinValue;
                        weekData.maxValue = xMaxValue;

                        if (mergedActivityModels.size() > 0) {
                            // The division truncates: readings 70, 71 and 73 sum to 214 and give
                            // 71, which Math.round leaves as is.
                            xAvgValue /= mergedActivityModels.size();
                            xAvgValue = Math.round(xAvgValue);
                            weekData.avgTitle = String.valueOf(xAvgValue);
                        }

                        weekData.activityPeriods = mergedActivityModels;
                        list.add(weekData);
                    } // for weeks
                } // close db2
            } catch (Exception e) {
                // loading errors are ignored, the weeks loaded so far are returned
            } // close db1

            return list;
        }

        /**
         * One row's results from loadRange. Padding rows and the bind fallback use a blank
         * instance with null texts, no readings map, no period and zero values.
         */
        public static class WeekData {
            public String minTitle;
            public String maxTitle;
            public String avgTitle;

            public Map<Integer, PulseReading> activityPeriods;

            public TimePeriod period;
            public int minValue;
            public int maxValue;

            @Override
            public String toString() {
                return "StepWeeklyData{" +
                        "minTitle=" + minTitle +
                        ", maxTitle=" + maxTitle +
                        ", avgTitle=" + avgTitle +
                        ", activityPeriodModels=" + activityPeriods +
                        ", weekPeriodModel=" + period +
                        ", weekMinValue=" + minValue +
                        ", weekMaxValue=" + maxValue +
                        '}';
            }
        } // weekly step data entity

        /**
         * Finds the row's text views and chart once, when created; onBindViewHolder fills them and
         * onDestroy nulls them for attached rows.
         */
        public static class WeekRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView rangeView;
            public TextView minView;
            public TextView maxView;
            public TextView avgView;

            public PulseWeeklyChartsView chartView;

            public WeekRowHolder(View itemView) {
                super(itemView);

                rangeView = itemView.findViewById(2131297513);
                minView = itemView.findViewById(2131297512);
                maxView = itemView.findViewById(2131297510);
                avgView = itemView.findViewById(2131297503);
                chartView = itemView.findViewById(2131297514);
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    default:
                        break;
                } // switch event view id
            }
        }
    }
}
