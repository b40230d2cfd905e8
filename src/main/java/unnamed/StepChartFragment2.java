/*
 * Shows a scrolling list of weekly activity charts, one row per week, with the step, distance or
 * calorie measure picked in shared preferences. The fragment builds the RecyclerView and adapter,
 * and on resume asks the adapter to reload when the second tab is selected. Reload runs an
 * AsyncTask that collects week time spans from the activity database and older weeks from the step
 * database into the adapter's periods list. It then submits a PagedList whose positional data
 * source calls loadWeekModels to compute each week's daily values and min, max, sum and average
 * labels. Binding reads the paged item and the periods entry at the same position, so periods must
 * be filled before paging starts.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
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
import hu.selronia.mibandage.ui.StepActivity;
import hu.selronia.mibandage.ui.StepWeeklyChartsView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StepChartFragment2 extends BaseFragment {
    /**
     * The reload task in flight. Reload cancels any earlier one before replacing it, onDestroy
     * cancels it, and doInBackground sets it back to null once the week spans have loaded without
     * an exception.
     */
    public AsyncTask loadTask;
    public RecyclerView recyclerView;
    public StepChartAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view lookup works here because onCreateView has already inflated the layout by the
        // time onActivityCreated runs.
        recyclerView = getView().findViewById(R.id.stepWeeklyChart);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Keeps up to seven off-screen rows in the cache, so scrolling back to them does not bind
        // them again.
        recyclerView.setItemViewCacheSize(7);
        // The adapter exists only from here on, which is why onResume checks it for null before
        // reloading. Its constructor reads the distance unit from settings once.
        adapter = new StepChartAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only when the host's view pager shows page 1 is the menu cleared and replaced. The cast
        // assumes the host activity is a StepActivity.
        if (getActivity() != null && ((StepActivity) getActivity()).viewPager.getCurrentItem() == 1) {
            menu.clear();
            inflater.inflate(R.menu.menu_step_bar_chart, menu);
            // This key and its "STEP" default are also read in reload's onPreExecute, so the menu
            // icon and the rows show the same measure. Any other stored value leaves the item's
            // inflated icon and title as they are.
            String trackerType = getSharedPrefs().getString("pref_step_chart_tracker_type", "STEP");
            MenuItem item = menu.findItem(R.id.action_tracker_type);
            switch (trackerType) {
                case "CALORIE":
                    item.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_fire));
                    item.setTitle(getString(R.string.txt_calories));
                    break;
                case "DISTANCE":
                    item.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_distance));
                    item.setTitle(getString(R.string.menu_distance_steps));
                    break;
                case "STEP":
                    item.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_step));
                    item.setTitle(getString(R.string.menu_steps));
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The fragment manager attaches the view itself, so the view is not attached to the
        // container here.
        return inflater.inflate(R.layout.activity_step_chart2, container, false);
    }

    @Override
    public void onDestroy() {
        // Passing true lets the cancel interrupt the background thread if doInBackground is
        // already running.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Invalidating the current data source stops further page loads. The adapter's fields are
        // then cleared.
        if (adapter != null) {
            if (adapter.getCurrentList() != null && adapter.getCurrentList().getDataSource() != null) {
                adapter.getCurrentList().getDataSource().invalidate();
            }
            if (adapter.getCurrentList() != null && adapter.getCurrentList().getDataSource() != null) {
                adapter.getCurrentList().getDataSource().invalidate();
            }
            // With fragmentRef null, bind, loadWeekModels and reload all return early. With
            // periods null, WeekDataSource skips its result callbacks.
            adapter.fragmentRef = null;
            if (adapter.periods != null) {
                adapter.periods.clear();
                adapter.periods.trimToSize();
                adapter.periods = null;
            }
            if (adapter.formatter != null) {
                adapter.formatter.close();
                adapter.formatter = null;
            }
            adapter.unitSystem = null;
            adapter = null;
        }
        if (recyclerView != null) {
            // Drops the view references held by each row currently attached to the RecyclerView.
            final int count = recyclerView.getChildCount();
            for (int i = 0; i < count; i++) {
                StepChartAdapter.WeeklyViewHolder holder = (StepChartAdapter.WeeklyViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                holder.dateText = null;
                holder.icon = null;
                holder.minText = null;
                holder.maxText = null;
                holder.sumText = null;
                holder.avgText = null;
                if (holder.chartView != null) {
                    holder.chartView = null;
                }
            }
        }
        recyclerView = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only while the activity is alive, the fragment is not being removed, and tab
        // position 1 is selected. Once shouldLoad is false, the reload call returns at once.
        if (adapter != null && !getActivity().isDestroyed() && !getActivity().isFinishing() && !isRemoving()) {
            final TabLayout tabLayout = ((StepActivity) getActivity()).findViewById(R.id.step_tabLayout);
            if (tabLayout.getSelectedTabPosition() == 1) {
                adapter.reload();
            }
        }
    }

    /**
     * Paged adapter whose item at position p describes the week periods[p]. The data source and
     * onBindViewHolder both depend on that index match.
     */
    public static class StepChartAdapter extends PagedListAdapter<StepChartAdapter.WeekData, RecyclerView.ViewHolder> {
        /**
         * A weak reference, so the adapter and its data source do not keep a destroyed fragment
         * alive.
         */
        public WeakReference<StepChartFragment2> fragmentRef;

        /**
         * Refilled on the reload task's background thread. It is read by loadWeekModels on the
         * paging fetch executor and by onBindViewHolder on the main thread.
         */
        public ArrayList<TimePeriod> periods;
        public String unitSystem;
        public String trackerType;
        /**
         * Set in onPreExecute from the settings' step goal default value and handed to each chart
         * view's scale field when a row is bound.
         */
        public int firstDay;
        public Formatter formatter;
        public String[] dayNames;
        /**
         * Starts true and becomes false in onPostExecute after the first list is submitted. Every
         * later reload call then returns immediately.
         */
        public boolean shouldLoad = true;

        public StepChartAdapter(final StepChartFragment2 fragment) {
            super(new WeekDiffCallback());
            fragmentRef = new WeakReference<>(fragment);
            periods = new ArrayList<>();
            unitSystem = fragment.getSettings().getUserDistanceUnit();
            // One formatter is reused for every bind. Its builder starts with a capacity of 50
            // characters.
            formatter = new Formatter(new StringBuilder(50), Locale.getDefault());
        }

        @Override
        public int getItemViewType(final int position) {
            // trackerType is set in onPreExecute before any list is submitted, so it is set once
            // rows exist. The codes are 3 for calorie, 2 for distance, 1 for step and 0 for
            // anything else, and onCreateViewHolder picks icons by the same codes.
            switch (trackerType) {
                case "CALORIE":
                    return 3;
                case "DISTANCE":
                    return 2;
                case "STEP":
                    return 1;
                default:
                    return 0;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // If the fragment is gone or not resumed, the row is left with whatever it showed
            // before.
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }
            final StepChartFragment2 fragment = fragmentRef.get();
            final StepActivity activity = (StepActivity) fragment.getActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed() || fragment.isRemoving() || !fragment.isResumed()) {
                return;
            }
            WeeklyViewHolder weekHolder = (WeeklyViewHolder) holder;
            WeekData weekData = getItem(position);
            // Uses the same position as getItem, which relies on periods being in the same order
            // as the paged list.
            TimePeriod currentPeriod = periods.get(position);
            ((StringBuilder) formatter.out()).setLength(0);
            // formatDateRange appends to the formatter's builder, so the builder is emptied just
            // before. The date range always comes from periods, even for a row whose data has not
            // loaded yet.
            weekHolder.dateText.setText(DateUtils.formatDateRange(fragment.getContext(), formatter, currentPeriod.timeStart, currentPeriod.timeEnd, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL).toString());
            // A null item is a placeholder not loaded yet, since placeholders are on. An empty
            // WeekData gives null labels and null chart values instead of a crash.
            if (weekData == null) {
                weekData = new WeekData();
            }
            weekHolder.minText.setText(weekData.minTitle);
            weekHolder.maxText.setText(weekData.maxTitle);
            weekHolder.sumText.setText(weekData.sumTitle);
            weekHolder.avgText.setText(weekData.avgTitle);
            weekHolder.chartView.setMinValue(weekData.weekMinValue);
            weekHolder.chartView.setMaxValue(weekData.weekMaxValue);
            weekHolder.chartView.dailyValues = weekData.activityPeriodModels;
            weekHolder.chartView.chartType = trackerType;
            // The chart's scale takes the firstDay value read in onPreExecute.
            weekHolder.chartView.scale = firstDay;
            weekHolder.chartView.unitSystem = unitSystem;
            weekHolder.chartView.setDayNames(dayNames);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View view = LayoutUtils.inflate(parent, R.layout.item_graph_week, parent, false);
            WeeklyViewHolder holder = new WeeklyViewHolder(view);
            // View type 0 keeps the icon the layout already defines.
            switch (viewType) {
                case 3:
                    holder.icon.setImageResource(R.drawable.ic_graph_cal);
                    break;
                case 2:
                    holder.icon.setImageResource(R.drawable.ic_graph_path);
                    break;
                case 1:
                    holder.icon.setImageResource(R.drawable.ic_graph_foot);
                    break;
                default:
            }
            return holder;
        }

        /**
         * Builds WeekData for periods indexes position up to position + count, clamped to the list
         * size. For example, with 5 periods, position 4 and count 2, only index 4 is built. It
         * runs on the paging fetch executor and returns an empty list if the fragment or activity
         * is gone.
         */
        public List<WeekData> loadWeekModels(final int position, final int count) {
            final List<WeekData> result = new ArrayList<>(count);
            if (fragmentRef == null || fragmentRef.get() == null) {
                return result;
            }
            final StepChartFragment2 fragment = fragmentRef.get();
            final StepActivity activity = (StepActivity) fragment.getActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return result;
            }

            final Context context = fragment.getContext();
            // Both databases are opened for each call and closed by try-with-resources, even when
            // an exception ends the loop.
            try (final ActivityDatabase activityDb = new ActivityDatabase(context);
                 final StepDatabaseHelper stepDb = new StepDatabaseHelper(fragment.getContext())) {
                final Calendar cal = GregorianCalendar.getInstance();
                final int loadUntil = Math.min(periods.size(), position + count);

                for (int i = position; i < loadUntil; i++) {
                    final TimePeriod current = periods.get(i);
                    final WeekData weekData = new WeekData();
                    // Keys are Calendar DAY_OF_WEEK values from 1 to 7. A full map has seven
                    // entries and needs no filling.
                    final Map<Integer, StepRecord> weekdayStepMap = activityDb.getWeekdayStepMap(current.timeStart, current.timeEnd);
                    // Weeks starting more than eight days ago get their missing days from the step database.
                    if (current.timeStart < (System.currentTimeMillis() - 691200000L)) {
                        if (weekdayStepMap.size() != 7) {
                            for (int j = 1; j <= 7; j++) {
                                if (!weekdayStepMap.containsKey(j)) {
                                    // For each missing weekday j, the calendar is put at the week
                                    // start and then moved to weekday j of that calendar week.
                                    // MONTH gets 1 added because Calendar counts months from zero.
                                    cal.setTimeInMillis(current.timeStart);
                                    cal.set(Calendar.DAY_OF_WEEK, j);
                                    final StepEntry weekDaySummary = stepDb.getTopStepForDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                                    if (weekDaySummary != null) {
                                        // Days with no step entry stay out of the map. Only days
                                        // that have data count toward the average below.
                                        weekdayStepMap.put(j, weekDaySummary.toDailySummary());
                                    }
                                }
                            }
                        }
                    }

                    // Each day's record becomes an ActivityPeriod under the same weekday key,
                    // which the chart view receives as its daily values.
                    final Map<Integer, ActivityPeriod> dailyValueModels = new HashMap<>(weekdayStepMap.size());
                    for (final Map.Entry<Integer, StepRecord> entry : weekdayStepMap.entrySet()) {
                        final StepRecord dailySummary = entry.getValue();
                        final ActivityPeriod dailyValueModel = ActivityPeriod.fromDeviceActivity(fragment.getContext(), dailySummary, StepRecord.ActivityType.TYPE_UNSET);
                        dailyValueModels.put(entry.getKey(), dailyValueModel);
                    }

                    // The minimum starts at the largest values and the maximum at zero, so the
                    // first day replaces both. Both are chosen by step count alone, so their
                    // distance and calorie values are those of the fewest-step and most-step days.
                    // For days of 3000, 8000 and 5000 steps, the minimum is the 3000 day, the
                    // maximum the 8000 day, and the sum 16000.
                    ActivityPeriod weekMinValue = new ActivityPeriod(0L, 0L, StepRecord.ActivityType.TYPE_UNSET, Integer.MAX_VALUE, 9.223372E18F, Float.MAX_VALUE, 0);
                    ActivityPeriod weekMaxValue = new ActivityPeriod(0L, 0L, StepRecord.ActivityType.TYPE_UNSET, 0, 0.0F, 0.0F, 0);
                    ActivityPeriod weekSumValue = new ActivityPeriod(0L, 0L, StepRecord.ActivityType.TYPE_UNSET, 0, 0.0F, 0.0F, 0);

                    for (final ActivityPeriod model : dailyValueModels.values()) {
                        if (model.step < weekMinValue.step) {
                            weekMinValue = model;
                        }
                        if (model.step > weekMaxValue.step) {
                            weekMaxValue = model;
                        }
                        // Only the sum model adds up all three measures. The min and max models
                        // stay references to single days.
                        weekSumValue.step += model.step;
                        weekSumValue.distance += model.distance;
                        weekSumValue.calorie += model.calorie;
                    }

                    switch (trackerType) {
                        case "STEP":
                            weekData.minTitle = fragment.getString(R.string.txt_steps_with_value, weekMinValue.step);
                            weekData.maxTitle = fragment.getString(R.string.txt_steps_with_value, weekMaxValue.step);
                            weekData.sumTitle = fragment.getString(R.string.txt_steps_with_value, weekSumValue.step);
                            // The average is the sum divided by the number of days with data. For
                            // example, 16000 steps over 3 days gives 5333.
                            weekData.avgTitle = fragment.getString(R.string.txt_steps_with_value, Math.round(weekSumValue.step / dailyValueModels.size()));
                            break;
                        case "DISTANCE":
                            // unitSystem comes from settings in the constructor. A value other
                            // than METRIC or IMPERIAL leaves all four titles null.
                            switch (unitSystem) {
                                case "METRIC":
                                    weekData.minTitle = fragment.getString(R.string.txt_km_with_value, Math.round(weekMinValue.distance));
                                    weekData.maxTitle = fragment.getString(R.string.txt_km_with_value, Math.round(weekMaxValue.distance));
                                    weekData.sumTitle = fragment.getString(R.string.txt_km_with_value, Math.round(weekSumValue.distance));
                                    weekData.avgTitle = fragment.getString(R.string.txt_km_with_value, Math.round(weekSumValue.distance / dailyValueModels.size()));
                                    break;
                                case "IMPERIAL":
                                    // The distance is rounded first and then multiplied by a fixed
                                    // factor, so the format string receives a float.
                                    weekData.minTitle = fragment.getString(R.string.txt_mi_with_value, Math.round(weekMinValue.distance) * 0.0006213711F);
                                    weekData.maxTitle = fragment.getString(R.string.txt_mi_with_value, Math.round(weekMaxValue.distance) * 0.0006213711F);
                                    weekData.sumTitle = fragment.getString(R.string.txt_mi_with_value, Math.round(weekSumValue.distance) * 0.0006213711F);
                                    weekData.avgTitle = fragment.getString(R.string.txt_mi_with_value, Math.round(weekSumValue.distance / dailyValueModels.size()) * 0.0006213711F);
                                    break;
                            }
                            break;
                        case "CALORIE":
                            weekData.minTitle = fragment.getString(R.string.txt_kcal_with_value, Math.round(weekMinValue.calorie));
                            weekData.maxTitle = fragment.getString(R.string.txt_kcal_with_value, Math.round(weekMaxValue.calorie));
                            weekData.sumTitle = fragment.getString(R.string.txt_kcal_with_value, Math.round(weekSumValue.calorie));
                            weekData.avgTitle = fragment.getString(R.string.txt_kcal_with_value, Math.round(weekSumValue.calorie / dailyValueModels.size()));

                    }

                    // Holds the same TimePeriod object that is in periods, which WeekDiffCallback
                    // compares by identity.
                    weekData.weekPeriodModel = current;
                    weekData.weekMinValue = weekMinValue;
                    weekData.weekMaxValue = weekMaxValue;
                    weekData.activityPeriodModels = dailyValueModels;
                    result.add(weekData);
                }
            } // Failures are ignored; the weeks loaded so far are returned.
            catch (Exception ignored) {
            }

            return result;
        }

        /**
         * Reloads from scratch: onPreExecute drops the current list and reads the display settings
         * on the main thread. The background step rebuilds periods and a new PagedList, and
         * onPostExecute submits it.
         */
        public void reload() {
            if (!shouldLoad) {
                return;
            }
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }
            final StepChartFragment2 fragment = fragmentRef.get();
            final StepActivity activity = (StepActivity) fragment.getActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Only one reload runs at a time. The earlier task is cancelled, and its onCancelled
            // does nothing.
            if (fragment.loadTask != null) {
                fragment.loadTask.cancel(true);
            }

            fragment.loadTask = new AsyncTask<Object, Object, PagedList<WeekData>>() {
                @Override
                protected void onPreExecute() {
                    // Clearing the submitted list keeps old rows from showing while periods is
                    // rebuilt. The settings are read here so trackerType, firstDay and dayNames
                    // are set before any week is loaded.
                    if (getCurrentList() != null && getCurrentList().getDataSource() != null) {
                        getCurrentList().getDataSource().invalidate();
                        StepChartAdapter.this.submitList(null);
                    }
                    trackerType = fragment.getSharedPrefs().getString("pref_step_chart_tracker_type", "STEP");
                    firstDay = fragment.getSettings().getStepGoalDefaultValue();
                    dayNames = UiUtils.getDayNames();
                }

                @Override
                protected PagedList<WeekData> doInBackground(final Object... params) {
                    try (final ActivityDatabase activityDb = new ActivityDatabase(fragment.getContext()); final StepDatabaseHelper stepDb = new StepDatabaseHelper(fragment.getContext())) {
                        // Activity database weeks come first. If there are any, the step database
                        // adds its week ranges starting from the last activity week's start.
                        final List<TimePeriod> periodModels = activityDb.getWeekSpans();
                        periods.clear();
                        periods.addAll(periodModels);

                        if (periodModels.size() > 0) {
                            List<TimePeriod> stepWeeks = stepDb.getWeekRanges(periodModels.get(periodModels.size() - 1).timeStart);
                            periods.addAll(stepWeeks);
                        }

                        // Reached only if the database work succeeded. After an exception,
                        // loadTask keeps this task.
                        fragment.loadTask = null;
                    } catch (Exception ignored) {
                    }

                    // Page size 2, prefetch 1, placeholders on, first load 2, no size cap. Pages
                    // load on the shared IO executor and are delivered on the main thread.
                    final PagedList.Config config = new PagedList.Config.Builder()
                            .setPageSize(2)
                            .setPrefetchDistance(1)
                            .setEnablePlaceholders(true)
                            .setInitialLoadSizeHint(2)
                            .setMaxSize(Integer.MAX_VALUE)
                            .build();
                    // A PagedList is built even after a failed load, over whatever periods holds.
                    // Building it runs the initial load on this background thread, so the first
                    // two weeks are computed before onPostExecute.
                    final WeekDataSource dataSource = new WeekDataSource(StepChartAdapter.this);
                    return new PagedList.Builder<>(dataSource, config)
                            .setNotifyExecutor(ArchTaskExecutor.getMainThreadExecutor())
                            .setFetchExecutor(ArchTaskExecutor.getIOThreadExecutor())
                            .build();
                }

                @Override
                protected void onCancelled(final PagedList<WeekData> pagedList) {
                }

                @Override
                protected void onPostExecute(final PagedList<WeekData> result) {
                    // Marks the first load as done, so onResume no longer triggers reloads.
                    shouldLoad = false;
                    StepChartAdapter.this.submitList(result);
                }
            }.execute();
        }

        public static class WeeklyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView dateText, maxText, minText, sumText, avgText;
            public StepWeeklyChartsView chartView;
            public AppCompatImageView icon;

            /**
             * Looks up the row views once per holder, so binding does not search the view tree
             * again.
             */
            public WeeklyViewHolder(final View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                dateText = itemView.findViewById(R.id.graphRangeDate);
                minText = itemView.findViewById(R.id.graphRangeMin);
                maxText = itemView.findViewById(R.id.graphRangeMax);
                sumText = itemView.findViewById(R.id.graphRangeSum);
                avgText = itemView.findViewById(R.id.graphRangeAvg);
                chartView = itemView.findViewById(R.id.graphWeekChart);
            }

            @Override
            public void onClick(final View v) {
                v.getId();
            }
        }

        public static class WeekDiffCallback extends DiffUtil.ItemCallback<WeekData> {

            @Override
            public boolean areItemsTheSame(@NonNull final WeekData oldItem, @NonNull final WeekData newItem) {
                // Items match only when they share the same TimePeriod object. Weeks rebuilt by a
                // reload come from fresh database reads, so they count as new items.
                return oldItem.weekPeriodModel == newItem.weekPeriodModel;
            }

            @Override
            public boolean areContentsTheSame(@NonNull final WeekData oldItem, @NonNull final WeekData newItem) {
                return oldItem.weekPeriodModel == newItem.weekPeriodModel;
            }
        }

        /**
         * Bridges paging to the adapter. Every page request becomes a loadWeekModels call over the
         * same positions of periods.
         */
        public static class WeekDataSource extends PositionalDataSource<WeekData> {
            public final StepChartAdapter adapter;

            public WeekDataSource(final StepChartAdapter weekAdapter) {
                adapter = weekAdapter;
            }

            @Override
            public void loadInitial(@NonNull final LoadInitialParams params, @NonNull final LoadInitialCallback<WeekData> callback) {
                // Pads the result with empty WeekData up to the smaller of the requested size and
                // the period count. For example, if loading fails with 5 periods and 2 requested,
                // two empty items are sent. The total count passed is the size of periods.
                final List<WeekData> result = adapter.loadWeekModels(params.requestedStartPosition, params.requestedLoadSize);
                // After onDestroy sets periods to null, no result is delivered.
                if (adapter.periods != null) {
                    final int effectiveEnd = Math.min(params.requestedLoadSize, adapter.periods.size());
                    if (result.size() < effectiveEnd) {
                        for (int i = result.size(); i < effectiveEnd; i++) {
                            result.add(new WeekData());
                        }
                    }
                    callback.onResult(result, params.requestedStartPosition, adapter.periods.size());
                }
            }

            @Override
            public void loadRange(@NonNull final LoadRangeParams params, @NonNull final LoadRangeCallback<WeekData> callback) {
                final List<WeekData> result = adapter.loadWeekModels(params.startPosition, params.loadSize);
                if (adapter.periods != null) {
                    // Same padding as the initial load. A page of 2 with 5 periods always delivers
                    // 2 items, even if loading produced none.
                    final int effectiveEnd = Math.min(params.loadSize, adapter.periods.size());
                    if (result.size() < effectiveEnd) {
                        for (int i = result.size(); i < effectiveEnd; i++) {
                            result.add(new WeekData());
                        }
                    }
                    callback.onResult(result);
                }
            }
        }

        /**
         * One week's row data. A new instance has every field null and stands in for placeholders
         * and weeks that failed to load.
         */
        public static class WeekData {
            public String minTitle;
            public String maxTitle;
            public String sumTitle;
            public String avgTitle;
            public Map<Integer, ActivityPeriod> activityPeriodModels;
            public TimePeriod weekPeriodModel;
            public ActivityPeriod weekMinValue;
            public ActivityPeriod weekMaxValue;

            @Override
            public String toString() {
                return "StepWeeklyData{"
                        + "minTitle=" + minTitle
                        + ", maxTitle=" + maxTitle
                        + ", sumTitle=" + sumTitle
                        + ", avgTitle=" + avgTitle
                        + ", activityPeriodModels=" + activityPeriodModels
                        + ", weekPeriodModel=" + weekPeriodModel
                        + ", weekMinValue=" + weekMinValue
                        + ", weekMaxValue=" + weekMaxValue
                        + '}';
            }
        }
    }
}
