/*
 * Shows a scrolling list of heart-pulse cards, one per period, each with a date, min, max and
 * average text and a chart. When the fragment resumes with tab position 2 selected, the adapter's
 * reload runs an AsyncTask that reads period ranges from two databases into monthModels and sorts
 * them newest first. It then builds a PagedList whose positional data source fetches each period's
 * stats through loadMonths on an IO executor. Binding reads the paged MonthStats and monthModels
 * at the same position, so both must keep the same order. onDestroy cancels loading and drops the
 * references held by the adapter and holders.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.paging.PositionalDataSource;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.PulseActivity;
import hu.selronia.mibandage.ui.PulseMonthlyChartsView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class MonthlyChartsFragment extends BaseFragment {

    public RecyclerView recyclerView;
    public MonthlyChartsAdapter monthlyAdapter;
    /**
     * The reload task in flight; reload cancels any earlier one, and doInBackground sets this back
     * to null once the ranges are sorted.
     */
    public AsyncTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_monthly, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is set here because onCreateView has already returned.
        recyclerView = getView().findViewById(R.id.pager_container_pulse_monthly_charts);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter starts empty; nothing is fetched until onResume calls reload.
        monthlyAdapter = new MonthlyChartsAdapter(this);
        recyclerView.setAdapter(monthlyAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only when the pager shows page 2, the same index onResume checks, does this fragment
        // replace the menu; the cast assumes the host is a PulseActivity.
        if (getActivity() != null && ((PulseActivity) getActivity()).viewPager.getCurrentItem() == 2) {
            menu.clear(); // remove default menu items
            inflater.inflate(R.menu.menu_pulse, menu);
            String type = getSharedPrefs().getString("pref_pulse_chart_monthly_type", "CALENDAR");
            MenuItem item = menu.findItem(R.id.action_switch);
            // The icon shows the current mode and the title names the mode the switch leads to, so
            // CALENDAR shows the compact title; any other stored value leaves the item as
            // inflated.
            switch (type) {
                case "CALENDAR":
                    item.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_calendar_black_24dp));
                    item.setTitle(getString(R.string.action_switch_monthly_compact));
                    break;

                case "COMPACT":
                    item.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_calendar_range_black_24dp));
                    item.setTitle(getString(R.string.action_switch_monthly_detailed));
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // reload also returns at once when loading is false, so after the first list arrives,
        // later resumes do not fetch again.
        if (monthlyAdapter != null && !getActivity().isDestroyed() &&
                !getActivity().isFinishing() && !isRemoving() &&
                ((TabLayout) ((PulseActivity) getActivity()).findViewById(R.id.tabs))
                        .getSelectedTabPosition() == 2) {
            monthlyAdapter.reload();
        }
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            // Passing true lets the background thread be interrupted as well as flagged cancelled.
            loadTask.cancel(true);
            loadTask = null;
        }

        if (monthlyAdapter != null) {
            // Invalidating the data source stops further page loads from being dispatched on the
            // fetch executor.
            if (monthlyAdapter.getCurrentList() != null && monthlyAdapter.getCurrentList().getDataSource() != null) {
                monthlyAdapter.getCurrentList().getDataSource().invalidate();
            }
            if (monthlyAdapter.getCurrentList() != null && monthlyAdapter.getCurrentList().getDataSource() != null) {
                monthlyAdapter.getCurrentList().getDataSource().invalidate();
            }

            // With fragmentRef null, any later bind, loadMonths or reload call returns early
            // instead of touching the dead fragment.
            monthlyAdapter.fragmentRef.clear();
            monthlyAdapter.fragmentRef = null;
            // After this the data source sees monthModels as null and skips its result callbacks.
            if (monthlyAdapter.monthModels != null) {
                monthlyAdapter.monthModels.clear();
                monthlyAdapter.monthModels.trimToSize();
                monthlyAdapter.monthModels = null;
            }
            monthlyAdapter.calendar = null;
            monthlyAdapter.entryComparator = null;
            monthlyAdapter = null;
        }

        if (recyclerView != null) {
            int childCount = recyclerView.getChildCount();
            MonthlyChartsAdapter.MonthViewHolder holder;
            for (int i = 0; i < childCount; i++) {
                // The cast assumes every attached child was created by MonthlyChartsAdapter.
                holder = (MonthlyChartsAdapter.MonthViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                holder.dateView = null;
                holder.minView = null;
                holder.maxView = null;
                holder.avgView = null;
                if (holder.chartView != null) {
                    holder.chartView = null;
                }
            }
            recyclerView = null;
        }

        super.onDestroy();
    }

    /**
     * Pages MonthStats into cards; chartType and dayNames must be set by reload before any holder
     * is created or bound.
     */
    public static class MonthlyChartsAdapter extends PagedListAdapter<MonthlyChartsAdapter.MonthStats, MonthlyChartsAdapter.MonthViewHolder> {

        public WeakReference<MonthlyChartsFragment> fragmentRef;
        public ArrayList<MonthPeriodModel> monthModels;
        public Calendar calendar;
        public String chartType;
        /**
         * Stays true until a reload delivers a non-null list, and reload does nothing while it is
         * false.
         */
        public boolean loading = true;
        public String[] dayNames;

        /**
         * Sorts by timeStart descending: starts 200 and 100 give compareTo 1, times -1 is -1, so
         * 200 comes first and the newest period is at position 0.
         */
        public Comparator<MonthPeriodModel> entryComparator = new Comparator<MonthPeriodModel>() {
            @Override
            public int compare(MonthPeriodModel o1, MonthPeriodModel o2) {
                return Long.valueOf(o1.timeStart).compareTo(o2.timeStart) * -1;
            }
        };

        public MonthlyChartsAdapter(MonthlyChartsFragment fragment) {
            super(new MonthDiffCallback());
            // One Calendar is reused across binds, which all run on the main thread.
            calendar = GregorianCalendar.getInstance();
            this.fragmentRef = new WeakReference<>(fragment);
            this.monthModels = new ArrayList<>();
        }

        @NonNull
        @Override
        public MonthViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutUtils.inflate(parent, R.layout.item_monthly, parent, false);
            MonthViewHolder vh = new MonthViewHolder(view);

            // chartType must be non-null here, which onPreExecute guarantees before any list is
            // submitted; CALENDAR cards are 500dp tall, COMPACT 200dp, others keep the layout
            // height.
            switch (chartType) {
                case "CALENDAR":
                    RecyclerView.LayoutParams lp1 = (RecyclerView.LayoutParams) vh.itemView.getLayoutParams();
                    lp1.height = (int) UiUtils.dpToPx(500.0F);
                    vh.itemView.setLayoutParams(lp1);
                    break;

                case "COMPACT":
                    RecyclerView.LayoutParams lp2 = (RecyclerView.LayoutParams) vh.itemView.getLayoutParams();
                    lp2.height = (int) UiUtils.dpToPx(200.0F);
                    vh.itemView.setLayoutParams(lp2);
                    break;
            }

            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // Separate view types per mode make RecyclerView pool holders by mode, so a holder
            // sized for one mode is not rebound in the other.
            switch (chartType) {
                case "CALENDAR":
                    return 10;

                case "COMPACT":
                    return 20;
            }

            return 0;
        }

        @Override
        public void onBindViewHolder(@NonNull MonthViewHolder viewHolder, int position) {
            // Binding leaves the holder untouched while the fragment is gone, not resumed or being
            // removed.
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }

            MonthlyChartsFragment fragment = fragmentRef.get();
            PulseActivity activity = (PulseActivity) fragment.getActivity();

            if (activity == null || activity.isFinishing() || activity.isDestroyed()
                    || !fragment.isResumed() || fragment.isRemoving()) {
                return;
            }

            // With placeholders enabled getItem returns null for a position not yet loaded and
            // asks the list to fetch it; an empty MonthStats then binds null texts and zero min
            // and max.
            MonthStats monthData = getItem(position);
            if (monthData == null) {
                monthData = new MonthStats();
            }
            // The same index works here because the data source loads position i from
            // monthModels.get(i).
            MonthPeriodModel monthModel = monthModels.get(position);

            // The model's month is 1-based while Calendar months are 0-based, so 3 becomes
            // Calendar index 2, and day 1 picks the month start.
            calendar.set(monthModel.year, monthModel.month - 1, 1);
            viewHolder.dateView.setText(DateUtils.formatDateTime(fragment.getContext(), calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY));
            viewHolder.chartView.setMonthPeriodModel(monthModel);
            viewHolder.minView.setText(monthData.minText);
            viewHolder.maxView.setText(monthData.maxText);
            viewHolder.avgView.setText(monthData.avgText);

            PulseMonthlyChartsView chartView = viewHolder.chartView;
            chartView.dayEntries = monthData.samples;
            chartView.minPulse = monthData.minPulse;
            chartView.maxPulse = monthData.maxPulse;
            // chart scale: max rounded up and min rounded down to tens, extra headroom when there are fewer than 3 steps
            chartView.pulseScaleTop = (int) (Math.ceil(monthData.maxPulse / 10.0F) * 10.0);
            // Worked example: max 87 and min 64 give top 90 and bottom 60; (90 - 60) / 10 is
            // integer division, so 3 steps and no headroom. Max 72 and min 65 give top 80, bottom
            // 60, 2 steps, so top becomes 90 and rows 3.
            int chartMinPulse = (int) (Math.floor(chartView.minPulse / 10.0F) * 10.0);
            float steps = (chartView.pulseScaleTop - chartMinPulse) / 10;
            chartView.gridRowCount = steps;
            if (steps < 3.0F) {
                chartView.pulseScaleTop += 10;
                chartView.gridRowCount = steps + 1.0F;
            }
            // Catches ranges still short after headroom: max = min = 70 gives 0 steps, top 80 and
            // 1 row, and this raises rows to 2.
            if (chartView.gridRowCount < 3.0F) {
                chartView.gridRowCount += 1.0F;
            }

            viewHolder.chartView.setChartMonthlyType(chartType);
            viewHolder.chartView.setWeekAvgPulseEntries(monthData.weekAvgEntries);
            viewHolder.chartView.setWeekMinPulseEntries(monthData.weekMinEntries);
            viewHolder.chartView.setDayNames(dayNames);
        }

        /**
         * Runs on the fetch executor from MonthDataSource and returns one MonthStats per index
         * from startPosition up to the list end; if the fragment is gone it returns none, and
         * after an exception it returns those built so far.
         */
        public List<MonthStats> loadMonths(int startPosition, int loadSize) {
            List<MonthStats> entries = new ArrayList<>(loadSize);
            if (fragmentRef == null || fragmentRef.get() == null) {
                return entries;
            }

            MonthlyChartsFragment fragment = fragmentRef.get();
            PulseActivity activity = (PulseActivity) fragment.getActivity();

            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return entries;
            }

            try (ActivityDatabase activityDb = new ActivityDatabase(fragment.getContext())) {
                try (PulseDatabase pulseDb = new PulseDatabase(fragment.getContext())) {
                    final Calendar cal = GregorianCalendar.getInstance();
                    // Clamps the range to the models: with 5 models, start 4 and size 3 load only
                    // index 4.
                    int maxLimit = Math.min(monthModels.size(), startPosition + loadSize);
                    for (int i = startPosition; i < maxLimit; i++) {
                        MonthPeriodModel monthModel = monthModels.get(i);
                        MonthStats stats = new MonthStats();
                        // The cast relies on getDailyAverages returning a HashMap; the two maps
                        // must share key values so the merge below can match days.
                        HashMap<Long, PulseReading> samples = (HashMap<Long, PulseReading>) pulseDb.getDailyAverages(monthModel.timeStart, monthModel.timeEnd);
                        Map<Long, PulseReading> dailyHeart = activityDb.getDailyHeartMap(monthModel.timeStart, monthModel.timeEnd);
                        int totalPulse = 0;
                        int monthPulseCount = 0;
                        // 255 and 0 are start values for the scale bounds: with no readings in
                        // range, minPulse stays 255 and maxPulse 0.
                        int minPulse = 255;
                        int highestPulse = 0;
                        // These start at the extremes, so the first reading in the month replaces
                        // them. With no readings, minText stays null and maxText shows 0.
                        PulseReading minReading = new PulseReading(0L, 0, 0, 0, 0, 0, 0, Integer.MAX_VALUE);
                        PulseReading maxReading = new PulseReading(0L, 0, 0, 0, 0, 0, 0, 0);
                        int weekOfYear;
                        final HashMap<Integer, PulseReading> weeksReadingMinMap = new HashMap<>(7);
                        final HashMap<Integer, PulseReading> weeksReadingAvgMap = new HashMap<>(7);
                        final SparseIntArray weeksReadingCountMap = new SparseIntArray(6);
                        PulseReading minWeeklyPulse, avgWeeklyPulse;
                        Integer weekCount;

                        final Map<Long, PulseReading> combinedDRM = new HashMap<>();
                        // combinedDRM holds the same reading objects as dailyHeart, so changing
                        // one changes the other.
                        combinedDRM.putAll(dailyHeart);

                        // merge both sources: days present in both get the mean pulse
                        for (Map.Entry<Long, PulseReading> measurement : samples.entrySet()) {
                            // minWeeklyPulse is only reused here to hold the activity reading for
                            // this key; a day in both maps keeps that object with the integer
                            // mean, e.g. 70 and 75 give 72.
                            if ((minWeeklyPulse = dailyHeart.get(measurement.getKey())) == null) {
                                combinedDRM.put(measurement.getKey(), measurement.getValue());
                            } else {
                                minWeeklyPulse.setPulse((measurement.getValue().getPulse() + minWeeklyPulse.getPulse()) / 2);
                            }
                        }
                        // combinedDRM already holds every reading object, so clearing the source
                        // maps loses no data.
                        samples.clear();
                        dailyHeart.clear();

                        // minPulse and highestPulse cover every reading in the range, including
                        // days whose month differs from the model's; totals and the min and max
                        // readings count only days in the model's month.
                        for (PulseReading measurement : combinedDRM.values()) {
                            cal.setTimeInMillis(measurement.getTimestamp());
                            // Readings are grouped by week of year as the default-locale Calendar
                            // computes it.
                            weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);
                            if (measurement.getPulse() < minPulse) {
                                minPulse = measurement.getPulse();
                            }
                            if (measurement.getPulse() > highestPulse) {
                                highestPulse = measurement.getPulse();
                            }
                            // Calendar.MONTH is 0-based, so 1 is added before comparing with the
                            // model's 1-based month; the year is not compared.
                            if (cal.get(Calendar.MONTH) + 1 == monthModel.month) {
                                totalPulse += measurement.getPulse();
                                monthPulseCount++;
                                // Using <= and >= lets a later equal reading replace the kept one,
                                // and HashMap iteration order decides which equal reading wins.
                                if (measurement.getPulse() <= minReading.getPulse()) {
                                    minReading = measurement;
                                }
                                if (measurement.getPulse() >= maxReading.getPulse()) {
                                    maxReading = measurement;
                                }
                            }

                            // weekly min
                            minWeeklyPulse = weeksReadingMinMap.get(weekOfYear);
                            if (minWeeklyPulse == null) { // first value of the week, set as min
                                // The weekly minimum is the reading object itself, shared with
                                // combinedDRM.
                                weeksReadingMinMap.put(weekOfYear, measurement);
                            } else {
                                // not first: check the newly found measurement against the existing one
                                if (measurement.getPulse() <= minWeeklyPulse.getPulse()) {
                                    weeksReadingMinMap.put(weekOfYear, measurement);
                                }
                            }

                            // weekly avg
                            avgWeeklyPulse = weeksReadingAvgMap.get(weekOfYear);
                            if (avgWeeklyPulse == null) { // first value of the week, set as is
                                // A fresh object holds the running sum so readings in combinedDRM
                                // are not altered; it keeps the timestamp of the last reading
                                // added.
                                weeksReadingAvgMap.put(weekOfYear, new PulseReading(0L, 0, 0, 0, 0, 0, 0, measurement.getPulse()));
                            } else {
                                // not first: add pulse, later divided by count
                                avgWeeklyPulse.setPulse(avgWeeklyPulse.getPulse() + measurement.getPulse());
                                avgWeeklyPulse.setTimestamp(measurement.getTimestamp());
                            }

                            // increment week count
                            weekCount = weeksReadingCountMap.get(weekOfYear);
                            if (weekCount == null) {
                                weeksReadingCountMap.put(weekOfYear, 1);
                            } else {
                                weeksReadingCountMap.put(weekOfYear, (weekCount + 1));
                            }
                        }

                        // compute weekly avg
                        for (Map.Entry<Integer, PulseReading> readingEntry : weeksReadingAvgMap.entrySet()) {
                            // Every week in the average map had at least one reading counted, so
                            // the divisor is never 0.
                            avgWeeklyPulse = readingEntry.getValue();
                            // This turns the sum into a rounded mean: readings 70, 72 and 78 sum
                            // to 220, and 220 / 3 gives 73.
                            avgWeeklyPulse.setPulse(Math.round((float) avgWeeklyPulse.getPulse() / weeksReadingCountMap.get(readingEntry.getKey())));
                        }

                        stats.month = monthModel;
                        stats.samples = combinedDRM;
                        stats.minText = monthPulseCount > 0 ? String.valueOf(minReading.getPulse()) : null;
                        stats.maxText = String.valueOf(maxReading.getPulse());
                        if (monthPulseCount > 0) {
                            // avgText stays null with no readings in the month; a total of 2150
                            // over 30 days gives 71.67, rounded to 72.
                            stats.avgText = String.valueOf(Math.round((float) totalPulse / monthPulseCount));
                        }
                        stats.weekAvgEntries = weeksReadingAvgMap;
                        stats.weekMinEntries = weeksReadingMinMap;
                        // These bounds from all readings in the range set the chart scale in
                        // onBindViewHolder.
                        stats.minPulse = minPulse;
                        stats.maxPulse = highestPulse;

                        entries.add(stats);
                    }
                }
            } catch (Exception e) {
                // The partial list built so far is still returned, and the data source pads it
                // with empty stats.
                Log.e("MonthlyChartsFragment", "Failed to load monthly pulse stats", e);
            }

            return entries;
        }

        /**
         * Caches the card's views once per holder; onDestroy nulls these fields for attached
         * holders.
         */
        public static class MonthViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView dateView, minView, maxView, avgView;
            public PulseMonthlyChartsView chartView;

            public MonthViewHolder(@NonNull View itemView) {
                super(itemView);
                this.dateView = itemView.findViewById(R.id.dateTextView);
                this.minView = itemView.findViewById(R.id.minValueView);
                this.maxView = itemView.findViewById(R.id.maxValueView);
                this.avgView = itemView.findViewById(R.id.avgValueView);
                this.chartView = itemView.findViewById(R.id.monthlyChart);
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                }
            }
        }

        /**
         * Returns without fetching once a list has been delivered, and a new call cancels the
         * previous task first.
         */
        public void reload() {
            if (!loading || fragmentRef == null || fragmentRef.get() == null) {
                return;
            }

            final MonthlyChartsFragment fragment = fragmentRef.get();
            PulseActivity activity = (PulseActivity) fragment.getActivity();

            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (fragment.loadTask != null) {
                fragment.loadTask.cancel(true);
            }

            fragment.loadTask = new AsyncTask<Object, Void, PagedList<MonthStats>>() {
                @Override
                protected void onPreExecute() {
                    // Runs on the main thread before doInBackground rebuilds monthModels; dropping
                    // the old list stops old positions from being bound against the new models.
                    if (getCurrentList() != null && getCurrentList().getDataSource() != null) {
                        getCurrentList().getDataSource().invalidate();
                        submitList(null);
                    }

                    // chartType is read here on the main thread so doInBackground and later binds
                    // use the same mode.
                    chartType = fragmentRef.get().getSharedPrefs().getString("pref_pulse_chart_monthly_type", "CALENDAR");
                    dayNames = UiUtils.getDayNames();
                }

                @Override
                protected void onCancelled(PagedList<MonthStats> entriesList) {
                }

                @Override
                protected void onPostExecute(PagedList<MonthStats> entriesList) {
                    // A null result from a failed load leaves loading true, so the next resume
                    // tries again; submitting null clears the list.
                    if (entriesList != null) {
                        loading = false;
                    }
                    submitList(entriesList);
                }

                @Override
                protected PagedList<MonthStats> doInBackground(Object... params) {
                    // Runs on a background thread and rewrites monthModels, which no list reads
                    // since onPreExecute cleared it.
                    try (ActivityDatabase activityDb = new ActivityDatabase(fragment.getContext())) {
                        try (PulseDatabase pulseDb = new PulseDatabase(fragment.getContext())) {
                            String monthlyType = chartType;
                            int chartTypeIndex;
                            // Any mode other than CALENDAR or COMPACT falls to the default case,
                            // which queries the same ranges as CALENDAR.
                            switch (monthlyType) {
                                case "CALENDAR":
                                    chartTypeIndex = 0;
                                    break;
                                case "COMPACT":
                                    chartTypeIndex = 1;
                                    break;
                                default:
                                    chartTypeIndex = -1;
                                    break;
                            }

                            final List<MonthPeriodModel> weeks, months;
                            switch (chartTypeIndex) {
                                case 0:
                                    months = pulseDb.getMonthRangesByWeek();
                                    weeks = activityDb.getWeekRanges();
                                    break;

                                case 1:
                                    months = pulseDb.getMonthRanges();
                                    weeks = activityDb.getMonthRanges();
                                    break;

                                default:
                                    months = pulseDb.getMonthRangesByWeek();
                                    weeks = activityDb.getWeekRanges();
                                    break;
                            }

                            // Activity ranges go in first; a pulse range is added only if no
                            // activity range has the same timeStart, so starts A, B and B, C give
                            // A, B, C.
                            monthModels.clear();
                            monthModels.addAll(weeks);

                            // add the pulse ranges whose start is not already in the activity ranges
                            boolean weekMonthContained;
                            for (MonthPeriodModel month : months) {
                                weekMonthContained = false;
                                for (MonthPeriodModel weekMonth : weeks) {
                                    if (month.timeStart == weekMonth.timeStart) {
                                        weekMonthContained = true;
                                        break;
                                    }
                                }
                                if (!weekMonthContained) {
                                    monthModels.add(month);
                                }
                            }

                            // Page positions follow this order, newest first.
                            Collections.sort(monthModels, entryComparator);
                            fragment.loadTask = null;
                        }
                    } catch (Exception e) {
                        Log.e("MonthlyChartsFragment", "Failed to load monthly pulse ranges", e);
                        return null;
                    }

                    // Configure pagination
                    PagedList.Config pagedListConfig = new PagedList.Config.Builder()
                            .setPageSize(1)
                            .setInitialLoadSizeHint(1)
                            .setPrefetchDistance(1)
                            .setEnablePlaceholders(true)
                            .setMaxSize(Integer.MAX_VALUE)
                            .build();

                    // Page size 1 and prefetch 1 fetch stats one card at a time near the visible
                    // ones; placeholders let the list report the full count. The initial load runs
                    // during build on this thread, later loads on the IO executor, and results are
                    // delivered on the main thread.
                    return new PagedList.Builder<>(new MonthlyChartsAdapter.MonthDataSource(MonthlyChartsAdapter.this),
                            pagedListConfig)
                            .setNotifyExecutor(ArchTaskExecutor.getMainThreadExecutor())
                            .setFetchExecutor(ArchTaskExecutor.getIOThreadExecutor()).build();
                }
            };

            fragment.loadTask.execute();
        }

        public static class MonthDiffCallback extends DiffUtil.ItemCallback<MonthStats> {
            @Override
            public boolean areItemsTheSame(@NonNull MonthStats oldItem, @NonNull MonthStats newItem) {
                // Two items match only when they refer to the same MonthPeriodModel instance, and
                // the contents check uses the same test.
                return oldItem.month == newItem.month;
            }

            @Override
            public boolean areContentsTheSame(@NonNull MonthStats oldItem, @NonNull MonthStats newItem) {
                return oldItem.month == newItem.month;
            }
        }

        /**
         * Serves stats by position from loadMonths; the position space is monthModels, so its size
         * is the total count.
         */
        public static class MonthDataSource extends PositionalDataSource<MonthStats> {
            public final MonthlyChartsAdapter adapter;

            public MonthDataSource(MonthlyChartsAdapter adapter) {
                this.adapter = adapter;
            }

            @Override
            public void loadInitial(@NonNull LoadInitialParams params, @NonNull LoadInitialCallback<MonthStats> callback) {
                // Pads the result with empty MonthStats up to min(requested, total): with 10
                // models, 3 requested and 1 loaded, 2 empty ones are added, as the positional
                // callback expects that count.
                List<MonthStats> rslt = adapter.loadMonths(params.requestedStartPosition, params.requestedLoadSize);
                // When monthModels is null after onDestroy, onResult is never called and the load
                // ends without a result.
                if (adapter.monthModels != null) {
                    int maxSize = Math.min(params.requestedLoadSize, adapter.monthModels.size());
                    if (rslt.size() < maxSize) {
                        for (int i = rslt.size(); i < maxSize; i++) {
                            rslt.add(new MonthStats());
                        }
                    }
                    // Passing the start position and total count lets the list size its
                    // placeholders.
                    callback.onResult(rslt, params.requestedStartPosition, adapter.monthModels.size());
                }
            }

            @Override
            public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<MonthStats> callback) {
                List<MonthStats> rslt = adapter.loadMonths(params.startPosition, params.loadSize);
                if (adapter.monthModels != null) {
                    // Same padding as loadInitial, so each requested range is filled even when
                    // loadMonths returns fewer items.
                    int maxSize = Math.min(params.loadSize, adapter.monthModels.size());
                    if (rslt.size() < maxSize) {
                        for (int i = rslt.size(); i < maxSize; i++) {
                            rslt.add(new MonthStats());
                        }
                    }
                    callback.onResult(rslt);
                }
            }
        }

        /**
         * Stats for one period; the texts are null and the maps null when a placeholder is bound
         * before its data loads.
         */
        public static class MonthStats {
            public MonthPeriodModel month;
            public String minText, maxText, avgText;
            public Map<Long, PulseReading> samples;
            public Map<Integer, PulseReading> weekMinEntries, weekAvgEntries;
            public int minPulse, maxPulse;
        }
    }
}
