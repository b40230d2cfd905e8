/*
 * Shows a scrolling list of per-month activity charts with min, max, sum and average texts for
 * step count, distance or calories. The fragment builds a RecyclerView and a MonthlyChartAdapter,
 * and onResume asks the adapter to reload while tab 2 is selected. reloadMonths runs an AsyncTask.
 * Its onPreExecute reads the preferences on the main thread. Its doInBackground fills the shared
 * monthModels list and builds a PagedList over MonthlyDataSource, which calls loadMonths to turn
 * each month's database records into a StepMonthlyData. onPostExecute submits the list, and
 * onBindViewHolder then pairs getItem(position) with monthModels.get(position), so both must stay
 * indexed alike. onDestroy cancels the task and drops adapter, list and view references.
 */
package unnamed;

import android.app.Activity;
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
import hu.selronia.mibandage.ui.StepMonthlyChartsView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Hosts the monthly page of StepActivity's pager; it reads preferences and settings through
 * BaseFragment's getSharedPrefs and getSettings, and owns the adapter and the reload task.
 */
public final class MonthlyChartFragment extends BaseFragment {
    
    /**
     * Created in onActivityCreated and nulled in onDestroy; onResume only triggers a reload while
     * it is non-null.
     */
    public MonthlyChartAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * The reload task currently in flight; reloadMonths cancels a previous one before starting
     * another, onDestroy cancels it, and the task clears this field itself once its database work
     * succeeds.
     */
    public AsyncTask loadTask;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_step_chart_monthly, container, false);
    }
    
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // onActivityCreated comes after onCreateView, which always returns the inflated layout, so
        // getView gives that layout here.
        final View fragmentView = getView();
        
        recyclerView = fragmentView.findViewById(R.id.stepMonthlyChart);
        // Tells RecyclerView that changes to the adapter's content do not change the
        // RecyclerView's own size, so item updates skip a relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        final DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(defaultItemAnimator);
        // Keeps up to seven scrolled-off item views bound, so scrolling back over recent months
        // does not rebind their charts.
        recyclerView.setItemViewCacheSize(7);
        
        // The adapter constructor reads the distance unit from the fragment's settings, so the
        // fragment must already be attached here; the list stays empty until onResume calls
        // reloadMonths.
        adapter = new MonthlyChartAdapter(this);
        recyclerView.setAdapter(adapter);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onCreateOptionsMenu(
        Menu menu, MenuInflater inflater
    ) {
        super.onCreateOptionsMenu(menu, inflater);
        
        if (getActivity() != null) {
            // Casts the host to StepActivity to read the pager's current item; every page may
            // build the menu, so only page 2 replaces it.
            int currentPageID = ((StepActivity) (getActivity())).viewPager.getCurrentItem();
            // the monthly page
            if (currentPageID == 2) {
                // Drops whatever items were inflated before, so only this page's menu is shown.
                menu.clear();
                inflater.inflate(R.menu.activity_step_chart_monthly, menu);
                
                // The switch has no default, so a stored value other than the three names leaves
                // the item with its inflated icon and title.
                final String valueType = getSharedPrefs().getString("pref_step_chart_tracker_type", "STEP");
                final MenuItem optionsItem_valueType = menu.findItem(R.id.optionsItem_valueType);
                switch (valueType) {
                    case "STEP":
                        optionsItem_valueType.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_nature_people_24));
                        optionsItem_valueType.setTitle(getString(R.string.stepChart_options_trackerType_stepCount));
                        break;
                    case "DISTANCE":
                        optionsItem_valueType.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_directions_walk_24));
                        optionsItem_valueType.setTitle(getString(R.string.stepChart_options_trackerType_distance));
                        break;
                    case "CALORIE":
                        optionsItem_valueType.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_local_fire_department_24));
                        optionsItem_valueType.setTitle(getString(R.string.stepChart_options_trackerType_calorieBurnt));
                        break;
                }
                
                // As above, a view mode other than CALENDAR or COMPACT leaves the item as
                // inflated.
                final String viewMode = getSharedPrefs().getString("pref_step_chart_monthly_type", "CALENDAR");
                final MenuItem viewMode_calendar = menu.findItem(R.id.viewMode_calendar);
                switch (viewMode) {
                    case "CALENDAR":
                        viewMode_calendar.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_calendar_today_24));
                        viewMode_calendar.setTitle(getString(R.string.viewMode_calendar));
                        break;
                    case "COMPACT":
                        viewMode_calendar.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_table_rows_24));
                        viewMode_calendar.setTitle(getString(R.string.viewMode_compact));
                        break;
                }
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if (adapter != null) {
            // Returns early while the host is finishing or this fragment is being removed, so no
            // load is started against a view that is going away.
            if (getActivity().isDestroyed() || getActivity().isFinishing() || isRemoving()) return;
            
            final Activity parentActivity = (StepActivity) getActivity();
            // Reads the selected tab from the activity's TabLayout rather than from the pager used
            // in onCreateOptionsMenu.
            final int currentPageID = ((TabLayout) parentActivity.findViewById(R.id.step_tabLayout)).getSelectedTabPosition();
            // the monthly tab
            if (currentPageID == 2) {
                // Does work only while the adapter's reloadPending flag is set.
                adapter.reloadMonths();
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the background thread, and a cancelled AsyncTask runs
        // onCancelled instead of onPostExecute, so no list is submitted after the adapter is
        // dropped below.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    
        if (adapter != null) {
            // Invalidating the current data source stops the paged list from requesting more pages
            // from loadMonths.
            if (adapter.getCurrentList() != null && adapter.getCurrentList().getDataSource() != null) adapter.getCurrentList().getDataSource().invalidate();
        
            if (adapter.getCurrentList() != null && adapter.getCurrentList().getDataSource() != null) adapter.getCurrentList().getDataSource().invalidate();
            // Clearing and trimming releases the backing array; any loadMonths call that runs
            // after this sees a null list.
            if (adapter.monthModels != null) {
                adapter.monthModels.clear();
                adapter.monthModels.trimToSize();
                adapter.monthModels = null;
            }
            adapter.calendar = null;
            adapter.unitSystem = null;
            adapter = null;
        }
        
        if (recyclerView != null) {
            // Walks the attached item views and drops their view references; the cast holds
            // because onCreateViewHolder only creates MonthlyViewHolder instances.
            for (int i_parent = 0, adapterItemSize_parent = recyclerView.getChildCount(); i_parent < adapterItemSize_parent; ++i_parent) {
                final MonthlyChartAdapter.MonthlyViewHolder holder = (MonthlyChartAdapter.MonthlyViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i_parent));
                holder.titleView = null;
                holder.iconView = null;
                holder.minView = null;
                holder.maxView = null;
                holder.sumView = null;
                holder.avgView = null;
                if (holder.chartView != null) holder.chartView = null;
            }
            recyclerView = null;
        }
        
        super.onDestroy();
    }
    
    /**
     * Paged adapter with one StepMonthlyData per month; the item at position n describes
     * monthModels entry n.
     */
    public static class MonthlyChartAdapter extends PagedListAdapter<MonthlyChartAdapter.StepMonthlyData, RecyclerView.ViewHolder> {
    
        /**
         * One of "STEP", "DISTANCE" or "CALORIE", set from preferences in the reload task's
         * onPreExecute; it chooses which value the texts, icon and chart show.
         */
        public String trackerType;
        /**
         * "CALENDAR" or "COMPACT", set in onPreExecute; it chooses the range query, the item
         * height and the view type.
         */
        public String monthlyType;
        /**
         * The default step goal from settings, handed to the chart as currentStepValue.
         */
        public int stepGoal;
        /**
         * Weak, so a pending load or bound view does not keep a destroyed fragment alive; each
         * user checks for null first.
         */
        public WeakReference<MonthlyChartFragment> fragmentRef;
        /**
         * Month periods in list order; the reload task clears and refills it on a background
         * thread, and loadMonths and onBindViewHolder read it by list position.
         */
        public ArrayList<MonthPeriodModel> monthModels;
        /**
         * "METRIC" or "IMPERIAL", read once in the constructor, so a unit change shows only after
         * a new adapter is made.
         */
        public String unitSystem;
    
        /**
         * Reused by onBindViewHolder to build each title's date, so binding must stay on one
         * thread.
         */
        public Calendar calendar = GregorianCalendar.getInstance();
        public String[] dayNames;
    
        /**
         * Starts true and is cleared in onPostExecute; while it is false, reloadMonths returns
         * without doing anything.
         */
        public boolean reloadPending = true;
    
        /**
         * MonthlyDiffCallback decides which items count as unchanged when a new paged list is
         * submitted.
         */
        public MonthlyChartAdapter(final MonthlyChartFragment fragment) {
            super(new MonthlyDiffCallback());
            this.fragmentRef = new WeakReference<>(fragment);
            monthModels = new ArrayList<>();
            unitSystem = fragment.getSettings().getUserDistanceUnit();
        }
    
    
        @Override
        public int getItemViewType(
                final int position
        ) {
            // Encodes the tracker type as the units digit (1 step, 2 distance, 3 calories) and the
            // display mode as the tens digit (10 calendar, 20 compact); for example DISTANCE with
            // COMPACT gives 2 + 20 = 22. Both fields must be set first, which onPreExecute does
            // before any list exists, because a switch on a null String throws
            // NullPointerException. Holders made for one height and icon are thus not reused for
            // another mode.
            int valueType = 0;
            switch (trackerType) {
                case "STEP":
                    valueType = 1;
                    break;
                case "DISTANCE":
                    valueType = 2;
                    break;
                case "CALORIE":
                    valueType = 3;
                    break;
            }
        
            int displayMode = 0;
            switch (monthlyType) {
                case "CALENDAR":
                    displayMode = 10;
                    break;
                case "COMPACT":
                    displayMode = 20;
                    break;
            }
        
            return valueType + displayMode;
        }
    
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holderBase, int position) {
            final MonthlyViewHolder holder = (MonthlyViewHolder) holderBase;
        
        	// Skips binding once the fragment has been collected; the holder keeps whatever it
        	// showed before.
        	if (fragmentRef == null) return;
        	if (fragmentRef.get() == null) return;
        
            final MonthlyChartFragment fragment = fragmentRef.get();
            Activity parentActivity = (StepActivity) fragment.getActivity();
            if (parentActivity != null) {
                // Binding is also skipped while the host is finishing, the fragment is being
                // removed or it is not resumed.
                if (parentActivity.isFinishing() || parentActivity.isDestroyed() || fragment.isRemoving()) return;
            
                if (!fragment.isResumed()) return;
            
                // With placeholders on, getItem returns null for positions whose page is not
                // loaded yet, and the call also asks the paged list to load around this position.
                // An empty StepMonthlyData stands in, so the texts are set to null and the chart
                // gets null maps.
                StepMonthlyData dayDataModel = getItem(position);
                if (dayDataModel == null) dayDataModel = new StepMonthlyData();
            
                // Assumes monthModels has an entry for every list position; both come from the
                // same reload, since the list's total count is monthModels.size().
                MonthPeriodModel monthPeriodModel = monthModels.get(position);
          
                // Calendar months are zero-based while the model's month is one-based, so month 3
                // becomes Calendar value 2 (March); the day is set to the 1st.
                calendar.set(monthPeriodModel.year, monthPeriodModel.month - 1, 1);
            
                // The flags show the date without the day of month, so the title gives only the
                // month and year.
                holder.titleView.setText(DateUtils.formatDateTime(fragment.getContext(), calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY));
                holder.chartView.setMonthPeriodModel(monthPeriodModel);
            
                holder.minView.setText(dayDataModel.minTitle);
                holder.maxView.setText(dayDataModel.maxTitle);
                holder.sumView.setText(dayDataModel.sumTitle);
                holder.avgView.setText(dayDataModel.avgTitle);
            
                final StepMonthlyChartsView chartView = holder.chartView;
                // These chart fields are plain assignments, while the values below go through
                // setters.
                chartView.dayActivityModels = dayDataModel.activityPeriodModels;
                chartView.valueType = trackerType;
                chartView.viewMode = monthlyType;
                chartView.currentStepValue = stepGoal;
                chartView.unitSystem = unitSystem;
                chartView.setMonthStepMinValue(dayDataModel.monthMinValue);
                holder.chartView.setMonthStepMaxValue(dayDataModel.monthMaxValue);
                holder.chartView.setWeekSumActivityPeriodModels(dayDataModel.weekSumActivityPeriodModels);
                holder.chartView.setWeekAvgActivityPeriodModels(dayDataModel.weekAvgActivityPeriodModels);
                holder.chartView.setWeekMinActivityPeriodModels(dayDataModel.weekMinActivityPeriodModels);
                holder.chartView.setDayNames(this.dayNames);
            }
        }
    
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder gets its own inflated item layout; its icon and height are fixed here
            // from the current tracker type and mode.
            View itemView = LayoutUtils.inflate(parent, R.layout.list_item_step_chart_monthly, parent, false);
            MonthlyChartAdapter.MonthlyViewHolder result = new MonthlyViewHolder(itemView);
        
            // A tracker type other than the three names leaves the layout's own icon.
            switch (trackerType) {
                case "STEP":
                    result.iconView.setImageResource(2131231321);
                    break;
                case "DISTANCE":
                    result.iconView.setImageResource(2131231320);
                    break;
                case "CALORIE":
                    result.iconView.setImageResource(2131231319);
                    break;
            }
        
            // The height depends on the mode: 500 dp for CALENDAR and 200 dp for COMPACT. Because
            // getItemViewType includes the mode, holders of one height are not recycled into the
            // other mode.
            switch (monthlyType) {
                case "CALENDAR":
                    ViewGroup.LayoutParams layoutParams = (RecyclerView.LayoutParams) result.itemView.getLayoutParams();
                    layoutParams.height = (int) UiUtils.dpToPx(500.0F);
                    result.itemView.setLayoutParams(layoutParams);
                    break;
                case "COMPACT": {
                    ViewGroup.LayoutParams layoutParams_other = (RecyclerView.LayoutParams) result.itemView.getLayoutParams();
                    layoutParams_other.height = (int) UiUtils.dpToPx(200.0F);
                    result.itemView.setLayoutParams(layoutParams_other);
                    break;
                }
            }
        
            return result;
        }
    
        /**
         * Builds StepMonthlyData for monthModels positions startPosition up to min(size,
         * startPosition + length), one per month in order. For example, start 4, length 3 and 5
         * months give only position 4. Paged loads run on the fetch executor. If the fragment is
         * gone, the host is finishing or a database call throws, the list comes back short, and
         * MonthlyDataSource pads it.
         */
        public List<StepMonthlyData> loadMonths(int startPosition, final int length) {
            final StepRecord.ActivityType activityType_emptyTemplate = StepRecord.ActivityType.TYPE_UNSET;
            final ArrayList<StepMonthlyData> loadedStepMonthlyDataList = new ArrayList<>(length);
        
            if (fragmentRef == null) return loadedStepMonthlyDataList;
            if (fragmentRef.get() == null) return loadedStepMonthlyDataList;
        
            MonthlyChartFragment fragment = fragmentRef.get();
            Activity parentActivity = (StepActivity) fragment.getActivity();
            if (parentActivity != null) {
                if (parentActivity.isFinishing() || parentActivity.isDestroyed()) return loadedStepMonthlyDataList;
                
                // Both databases are opened for each call and closed by try-with-resources,
                // including when an exception leaves the loop.
                try (ActivityDatabase activityDatabase = new ActivityDatabase(fragment.getContext())) {
                    try (StepDatabaseHelper stepDatabaseHelper = new StepDatabaseHelper(fragment.getContext())) {
    
                        final Calendar firstOfMonthDate = GregorianCalendar.getInstance();
                        // Clamps the end so a request that reaches past the last month stops at
                        // the list's end.
                        int endPosition = Math.min(monthModels.size(), startPosition + length);
        
                        while (startPosition < endPosition) {
                            final MonthPeriodModel monthPeriodModel = monthModels.get(startPosition++);
        
                            final StepMonthlyData newStepMonthlyData = new StepMonthlyData();
        
                            firstOfMonthDate.set(monthPeriodModel.year, monthPeriodModel.month - 1, 1);
        
                            // daily summaries of the month
                            Map<Long, StepRecord> monthStepDetectorStepCountSummaryMap = activityDatabase.getDailySummaryMap(monthPeriodModel.timeStart, monthPeriodModel.timeEnd);
        
                            /* fill in the days missing from the summaries with the stored step counts */
                            firstOfMonthDate.setTimeInMillis(System.currentTimeMillis());
                            // True only for months strictly before the current one: with the
                            // current month 5 of year Y, month 4 of Y qualifies and month 5 does
                            // not. Only past months get missing days filled from the step
                            // database.
                            if (monthPeriodModel.year < firstOfMonthDate.get(Calendar.YEAR) || (monthPeriodModel.year == firstOfMonthDate.get(Calendar.YEAR) && monthPeriodModel.month < firstOfMonthDate.get(Calendar.MONTH) + 1)) {
                                firstOfMonthDate.setTimeInMillis(monthPeriodModel.timeStart);
                                // Steps day by day from timeStart through timeEnd inclusive;
                                // Calendar.add keeps the wall-clock time, so each probe lands on
                                // the same time of day as timeStart.
                                while (firstOfMonthDate.getTimeInMillis() <= monthPeriodModel.timeEnd) {
                                    final Long millis = firstOfMonthDate.getTimeInMillis();
                                    // A day is filled only if the summary map has no key at
                                    // exactly this instant, so keys at another time of day are not
                                    // seen as present.
                                    if (!monthStepDetectorStepCountSummaryMap.containsKey(millis)) {
                                        final StepEntry stepCountCheck = stepDatabaseHelper.getTopStepForDate(firstOfMonthDate.get(Calendar.YEAR), firstOfMonthDate.get(Calendar.MONTH) + 1, firstOfMonthDate.get(Calendar.DAY_OF_MONTH));
                                        if (stepCountCheck != null) monthStepDetectorStepCountSummaryMap.put(firstOfMonthDate.getTimeInMillis(), stepCountCheck.toDailySummary());
                                    }
                                    firstOfMonthDate.add(Calendar.DATE, 1);
                                }
                            }
        
                            /* map the entries to activity entries */
                            final TreeMap<Long, ActivityPeriod> monthActivityModels = new TreeMap<>();
                            for (Map.Entry<Long, StepRecord> entry : monthStepDetectorStepCountSummaryMap.entrySet()) {
                                final StepRecord stepRecord = entry.getValue();
                                final ActivityPeriod activity = ActivityPeriod.fromDeviceActivity(fragment.getContext(), stepRecord, activityType_emptyTemplate);
                                monthActivityModels.put(entry.getKey(), activity);
                            }
        
                            /* prepare month specific data */
                            ActivityPeriod minWeeklyActivityModel = new ActivityPeriod(0, 0, activityType_emptyTemplate, Integer.MAX_VALUE, 9.223372E18F, Float.MAX_VALUE, 0), maxWeeklyActivityModel = new ActivityPeriod(0, 0, activityType_emptyTemplate, 0, 0, 0, 0);
                            ActivityPeriod minMonthlyActivityModel = new ActivityPeriod(0, 0, activityType_emptyTemplate, Integer.MAX_VALUE, 9.223372E18F, Float.MAX_VALUE, 0), maxMonthlyActivityModel = new ActivityPeriod(0, 0, activityType_emptyTemplate, 0, 0, 0, 0);
                            ActivityPeriod sumMonthlyActivityModel = new ActivityPeriod(0, 0, activityType_emptyTemplate, 0, 0, 0, 0);
                            ActivityPeriod sumWeeklyActivityModel = new ActivityPeriod(0, 0, activityType_emptyTemplate, 0, 0, 0, 0), avgWeeklyActivityModel = null;
                            // daysConsidered counts days inside the model's month,
                            // weekDaysConsidered counts days in the open week, and currentWeek
                            // stays -1 until the first day is read.
                            int daysConsidered = 0, weekDaysConsidered = 0, currentWeek = -1;
        
                            // Step range over every day in the map, including days outside the
                            // model's month; with no days these stay Integer.MAX_VALUE and 0, and
                            // they are passed to the chart as its value range.
                            int monthly_trackerInSevenDayMin = Integer.MAX_VALUE, monthly_trackerInSevenDayMax = 0;
                            final Map<Integer, ActivityPeriod> monthly_trackerSevenDaySumMap = new HashMap<>(7), monthly_trackerSevenDayAvgMap = new HashMap<>(7), monthly_trackerSevenDayMinMap = new HashMap<>(7);
                            for (ActivityPeriod activityModel : monthActivityModels.values()) {
                                // The shared calendar is moved to each day to read its month and
                                // week number.
                                firstOfMonthDate.setTimeInMillis(activityModel.timeStart);
        
                                monthly_trackerInSevenDayMin = activityModel.step >= monthly_trackerInSevenDayMin ? monthly_trackerInSevenDayMin : activityModel.step;
                                monthly_trackerInSevenDayMax = activityModel.step <= monthly_trackerInSevenDayMax ? monthly_trackerInSevenDayMax : activityModel.step;
        
                                // prepare monthly data
                                if (firstOfMonthDate.get(Calendar.MONTH) + 1 == monthPeriodModel.month) {
                                    // The comparisons use step counts whatever the tracker type,
                                    // and ties go to the later day: with 5000 steps on both the
                                    // 3rd and the 9th, the 9th wins.
                                    minMonthlyActivityModel = activityModel.step <= minMonthlyActivityModel.step ? activityModel : minMonthlyActivityModel;
                                    maxMonthlyActivityModel = activityModel.step >= maxMonthlyActivityModel.step ? activityModel : maxMonthlyActivityModel;
        
                                    ++daysConsidered;
                                    sumMonthlyActivityModel.step += activityModel.step;
                                    sumMonthlyActivityModel.distance += activityModel.distance;
                                    sumMonthlyActivityModel.calorie += activityModel.calorie;
                                }
        
                                // prepare weekly data
                                if (firstOfMonthDate.get(Calendar.WEEK_OF_YEAR) == currentWeek) {
                                    minWeeklyActivityModel = activityModel.step <= minWeeklyActivityModel.step ? activityModel : minWeeklyActivityModel;
                                    maxWeeklyActivityModel = activityModel.step >= maxWeeklyActivityModel.step ? activityModel : maxWeeklyActivityModel;
        
                                    sumWeeklyActivityModel.step += activityModel.step;
                                    sumWeeklyActivityModel.distance += activityModel.distance;
                                    sumWeeklyActivityModel.calorie += activityModel.calorie;
        
                                    sumWeeklyActivityModel.timeEnd = activityModel.timeEnd;
                                    ++weekDaysConsidered;
                                } else {
                                    // On a change of week, the finished week's min, sum and
                                    // average are stored under its week number, and fresh
                                    // accumulators are made for the next one.
                                    if (currentWeek != -1) {
                                        monthly_trackerSevenDayMinMap.put(currentWeek, minWeeklyActivityModel);
                                        minWeeklyActivityModel = new ActivityPeriod(0, 0, activityType_emptyTemplate, Integer.MAX_VALUE, 9.223372E18F, Float.MAX_VALUE, 0);
        
                                        monthly_trackerSevenDaySumMap.put(currentWeek, sumWeeklyActivityModel);
                                        avgWeeklyActivityModel = new ActivityPeriod(0, 0, activityType_emptyTemplate, 0, 0, 0, 0);
                                        // weekDaysConsidered is at least 1 here. The step division
                                        // is on ints and truncates: 20000 steps over 3 days gives
                                        // 6666.
                                        avgWeeklyActivityModel.step = sumWeeklyActivityModel.step / weekDaysConsidered;
                                        avgWeeklyActivityModel.distance = sumWeeklyActivityModel.distance / (float) weekDaysConsidered;
                                        avgWeeklyActivityModel.calorie = sumWeeklyActivityModel.calorie / (float) weekDaysConsidered;
                                        monthly_trackerSevenDayAvgMap.put(currentWeek, avgWeeklyActivityModel);
                                        sumWeeklyActivityModel = new ActivityPeriod(0, 0, activityType_emptyTemplate, 0, 0, 0, 0);
        
                                        currentWeek = firstOfMonthDate.get(Calendar.WEEK_OF_YEAR);
                                    } else {
                                        currentWeek = firstOfMonthDate.get(Calendar.WEEK_OF_YEAR);
                                    }
        
                                    // The first day of a new week is compared against the reset
                                    // min, and its own values start the sum.
                                    minWeeklyActivityModel = activityModel.step <= minWeeklyActivityModel.step ? activityModel : minWeeklyActivityModel;
                                    maxWeeklyActivityModel = activityModel.step >= maxWeeklyActivityModel.step ? activityModel : maxWeeklyActivityModel;
        
                                    // Assignment rather than addition, because this day opens a
                                    // new weekly sum; weekDaysConsidered restarts at 1 below.
                                    sumWeeklyActivityModel.step = activityModel.step;
                                    sumWeeklyActivityModel.distance = activityModel.distance;
                                    sumWeeklyActivityModel.calorie = activityModel.calorie;
        
                                    sumWeeklyActivityModel.timeStart = activityModel.timeStart;
                                    weekDaysConsidered = 1;
                                }
                            }
        
                            /* store the last week */
                            monthly_trackerSevenDayMinMap.put(currentWeek, minWeeklyActivityModel);
                            monthly_trackerSevenDaySumMap.put(currentWeek, sumWeeklyActivityModel);
                            avgWeeklyActivityModel = new ActivityPeriod(0, 0, activityType_emptyTemplate, 0, 0, 0, 0);
                            // Guards the division when no day was read, leaving the average at
                            // zeros.
                            if (weekDaysConsidered > 0) {
                                avgWeeklyActivityModel.step = sumWeeklyActivityModel.step / weekDaysConsidered;
                                avgWeeklyActivityModel.distance = sumWeeklyActivityModel.distance / (float) weekDaysConsidered;
                                avgWeeklyActivityModel.calorie = sumWeeklyActivityModel.calorie / (float) weekDaysConsidered;
                            }
                            monthly_trackerSevenDayAvgMap.put(currentWeek, avgWeeklyActivityModel);
        
                            /* store month specific info in the Model */
        
                            switch (trackerType) {
                                case "STEP": {
                                    // For a month with no days, min and max show their seed models
                                    // and avgTitle stays null, because the average is only
                                    // formatted when daysConsidered > 0.
                                    newStepMonthlyData.minTitle = fragment.getString(R.string.stepChart_xValueFormat_stepCount, minMonthlyActivityModel.step);
                                    newStepMonthlyData.maxTitle = fragment.getString(R.string.stepChart_xValueFormat_stepCount, maxMonthlyActivityModel.step);
                                    newStepMonthlyData.sumTitle = fragment.getString(R.string.stepChart_xValueFormat_stepCount, sumMonthlyActivityModel.step);
                                    if (daysConsidered > 0)
                                        newStepMonthlyData.avgTitle = fragment.getString(R.string.stepChart_xValueFormat_stepCount, Math.round(sumMonthlyActivityModel.step / daysConsidered));
                                    break;
                                }
                                case "DISTANCE": {
                                    // A unit system other than METRIC or IMPERIAL leaves all four
                                    // titles null.
                                    switch (unitSystem) {
                                        case "METRIC":
                                            newStepMonthlyData.minTitle = fragment.getString(R.string.stepChart_xValueFormat_distance_metric, Math.round(minMonthlyActivityModel.distance));
                                            newStepMonthlyData.maxTitle = fragment.getString(R.string.stepChart_xValueFormat_distance_metric, Math.round(maxMonthlyActivityModel.distance));
                                            newStepMonthlyData.sumTitle = fragment.getString(R.string.stepChart_xValueFormat_distance_metric, Math.round(sumMonthlyActivityModel.distance));
                                            if (daysConsidered > 0)
                                                newStepMonthlyData.avgTitle = fragment.getString(R.string.stepChart_xValueFormat_distance_metric, Math.round(sumMonthlyActivityModel.distance / (float) daysConsidered));
                                            break;
                                        case "IMPERIAL":
                                            // meters to miles
                                            newStepMonthlyData.minTitle = fragment.getString(R.string.stepChart_xValueFormat_distance_imperial, Math.round(minMonthlyActivityModel.distance) * 0.0006213711F);
                                            newStepMonthlyData.maxTitle = fragment.getString(R.string.stepChart_xValueFormat_distance_imperial, Math.round(maxMonthlyActivityModel.distance) * 0.0006213711F);
                                            newStepMonthlyData.sumTitle = fragment.getString(R.string.stepChart_xValueFormat_distance_imperial, Math.round(sumMonthlyActivityModel.distance) * 0.0006213711F);
                                            if (daysConsidered > 0)
                                                newStepMonthlyData.avgTitle = fragment.getString(R.string.stepChart_xValueFormat_distance_imperial, Math.round(sumMonthlyActivityModel.distance / (float) daysConsidered) * 0.0006213711F);
                                            break;
                                    }
                                    break;
                                }
                                case "CALORIE": {
                                    newStepMonthlyData.minTitle = fragment.getString(R.string.stepChart_xValueFormat_calories, Math.round(minMonthlyActivityModel.calorie));
                                    newStepMonthlyData.maxTitle = fragment.getString(R.string.stepChart_xValueFormat_calories, Math.round(maxMonthlyActivityModel.calorie));
                                    newStepMonthlyData.sumTitle = fragment.getString(R.string.stepChart_xValueFormat_calories, Math.round(sumMonthlyActivityModel.calorie));
                                    if (daysConsidered > 0)
                                        newStepMonthlyData.avgTitle = fragment.getString(R.string.stepChart_xValueFormat_calories, Math.round(sumMonthlyActivityModel.calorie / daysConsidered));
                                    break;
                                }
                            }
        
                            // The period object is kept so MonthlyDiffCallback can match items by
                            // identity.
                            newStepMonthlyData.monthPeriodModel = monthPeriodModel;
                            newStepMonthlyData.activityPeriodModels = monthActivityModels;
        
                            // Day extremes in steps across the whole map, not only the model's
                            // month.
                            newStepMonthlyData.monthMinValue = monthly_trackerInSevenDayMin;
                            newStepMonthlyData.monthMaxValue = monthly_trackerInSevenDayMax;
        
                            newStepMonthlyData.weekSumActivityPeriodModels = monthly_trackerSevenDaySumMap;
                            newStepMonthlyData.weekAvgActivityPeriodModels = monthly_trackerSevenDayAvgMap;
                            newStepMonthlyData.weekMinActivityPeriodModels = monthly_trackerSevenDayMinMap;
        
                            loadedStepMonthlyDataList.add(newStepMonthlyData);
                        }
                    }
                } catch (Exception exception) {
                    // on failure the months loaded so far are returned
                }
            }
        
            return loadedStepMonthlyDataList;
        }
    
        /**
         * Rebuilds the whole list, but only while reloadPending is set. It cancels a previous
         * task, then starts an AsyncTask: onPreExecute clears the current list and reads settings
         * on the main thread, doInBackground refills monthModels and builds the PagedList, and
         * onPostExecute submits it.
         */
        public void reloadMonths() {
            if (reloadPending) {
                if (fragmentRef == null) return;
                if (fragmentRef.get() == null) return;
            
                final MonthlyChartFragment fragment = fragmentRef.get();
                Activity parentActivity = (StepActivity) fragment.getActivity();
                if (parentActivity != null) {
                    if (parentActivity.isFinishing() || parentActivity.isDestroyed()) return;
                
                    // Cancels an earlier task so two tasks do not fill monthModels at once.
                    if (fragment.loadTask != null) fragment.loadTask.cancel(true);
                
                    fragment.loadTask = new AsyncTask() {
                        @Override
                        public Object doInBackground(Object[] objects) {
                            // The databases are opened in the task's own try-with-resources and
                            // closed before the paged list is built.
                            try (ActivityDatabase activityDatabase = new ActivityDatabase(fragment.getContext())) {
                                try (StepDatabaseHelper stepDatabaseHelper = new StepDatabaseHelper(fragment.getContext())) {
                                    List<MonthPeriodModel> loadedMonths;
                                    final String monthlyType = MonthlyChartAdapter.this.monthlyType;
                                    int i = -1;
                                    // Matches monthlyType against the two mode names by hash code
                                    // and then by equals; the numbers are String hash codes, and
                                    // equals rules out another string with the same hash.
                                    switch (monthlyType.hashCode()) {
                                        case 604302142:
                                            if (monthlyType.equals("CALENDAR")) {
                                                i = 0;
                                            }
                                            break;
                                        case 1668466435:
                                            if (monthlyType.equals("COMPACT")) {
                                                i = 1;
                                            }
                                            break;
                                    }
                                    // CALENDAR takes its ranges from getWeekRanges; COMPACT and
                                    // any other value use getMonthRanges.
                                    switch (i) {
                                        case 0:
                                        	loadedMonths = activityDatabase.getWeekRanges();
                                        	break;
                                        case 1:
        								default:
                                        	loadedMonths = activityDatabase.getMonthRanges();
                                        	break;
                                    }
                                
                                    // The shared list is rewritten on the background thread;
                                    // onPreExecute has already detached the old paged list from
                                    // it.
                                    MonthlyChartAdapter.this.monthModels.clear();
                                    MonthlyChartAdapter.this.monthModels.addAll(loadedMonths);
                                
                                    {
                                        // When more than one range was found, the step database's
                                        // ranges starting at the last range's start time are
                                        // appended after them.
                                        if (loadedMonths.size() > 1) {
                                            final MonthPeriodModel lastMonthPeriodModel = loadedMonths.get(loadedMonths.size() - 1);
                                            List<MonthPeriodModel> loadedMonths_afterLength = stepDatabaseHelper.getMonthRanges(lastMonthPeriodModel.timeStart);
                                            MonthlyChartAdapter.this.monthModels.addAll(loadedMonths_afterLength);
                                        }
                                    }
                                
                                    // Clears the field only if it still points at this task, so a
                                    // newer task registered since is kept.
                                    if (fragment.loadTask == this) fragment.loadTask = null;
                                }
                            } catch (Exception exception) {
                                // the paged list is built from the months loaded so far
                            }
                            
                            // One month per page, prefetch one, placeholders on, so the list has
                            // its full size from the start.
                            PagedList.Config pagingConfig = new PagedList.Config.Builder()
                                    .setPageSize(1)
                                    .setPrefetchDistance(1)
                                    .setEnablePlaceholders(true)
                                    .setInitialLoadSizeHint(1)
                                    .setMaxSize(Integer.MAX_VALUE)
                                    .build();
                            // The data source reads the adapter's monthModels, so it sees whatever
                            // this task loaded, including a partial list after an exception.
                            MonthlyDataSource dataSource = new MonthlyDataSource(MonthlyChartAdapter.this);
                            // build() runs the first loadInitial on this background thread. Later
                            // pages are fetched on the IO executor, and results are delivered on
                            // the main thread.
                            return new PagedList.Builder<>(dataSource, pagingConfig)
                                    .setNotifyExecutor(ArchTaskExecutor.getMainThreadExecutor())
                                    .setFetchExecutor(ArchTaskExecutor.getIOThreadExecutor())
                                    .build();
                        }
                    
                        @Override
                        public void onPostExecute(Object result) {
                            // Runs on the main thread after a successful doInBackground; clearing
                            // reloadPending makes later reloadMonths calls return without
                            // reloading.
                            PagedList<StepMonthlyData> pagedList = (PagedList<StepMonthlyData>) result;
                            MonthlyChartAdapter.this.reloadPending = false;
                        
                            MonthlyChartAdapter.this.submitList(pagedList);
                        }
                    
                        @Override
                        public void onPreExecute() {
                            // Invalidates and detaches the old list before monthModels is
                            // rewritten, so no stale item is bound against new month positions.
                            if (MonthlyChartAdapter.this.getCurrentList() != null && MonthlyChartAdapter.this.getCurrentList().getDataSource() != null) {
                                MonthlyChartAdapter.this.getCurrentList().getDataSource().invalidate();
                                MonthlyChartAdapter.this.submitList(null);
                            }
                        
                            // Read here on the main thread, before doInBackground uses monthlyType
                            // and before any view type is asked for.
                            MonthlyChartAdapter.this.trackerType = fragment.getSharedPrefs().getString("pref_step_chart_tracker_type", "STEP");
                            MonthlyChartAdapter.this.monthlyType = fragment.getSharedPrefs().getString("pref_step_chart_monthly_type", "CALENDAR");
                            MonthlyChartAdapter.this.stepGoal = fragment.getSettings().getStepGoalDefaultValue();
                            MonthlyChartAdapter.this.dayNames = UiUtils.getDayNames();
                        }
                    
                        @Override
                        public void onCancelled(Object result) {
                            PagedList<StepMonthlyData> result_casted = (PagedList<StepMonthlyData>) result;
                        }
                    };
                    // Starts the task on AsyncTask's default serial executor.
                    fragment.loadTask.execute();
                }
            }
        }
    
    
        /**
         * Treats two items as the same, and unchanged, exactly when they hold the same
         * MonthPeriodModel object. Padding items both hold null, so they also compare equal.
         */
        public static class MonthlyDiffCallback extends DiffUtil.ItemCallback<StepMonthlyData> {
            @Override
            public boolean areItemsTheSame(@NonNull StepMonthlyData oldData, @NonNull StepMonthlyData newData) {
                return oldData.monthPeriodModel == newData.monthPeriodModel;
            }
            
            @Override
            public boolean areContentsTheSame(@NonNull StepMonthlyData oldData, @NonNull StepMonthlyData newData) {
                return oldData.monthPeriodModel == newData.monthPeriodModel;
            }
        }
    
    
        /**
         * Positional source with one month per position; both load methods delegate to the owning
         * adapter's loadMonths and pad short results with empty items.
         */
        public static class MonthlyDataSource extends PositionalDataSource<StepMonthlyData> {
    
            public final MonthlyChartAdapter owner;
    
            public MonthlyDataSource(final MonthlyChartAdapter owner) {
                this.owner = owner;
            }
    
            @Override
            public void loadInitial(@NonNull LoadInitialParams params, @NonNull LoadInitialCallback<StepMonthlyData> callback) {
                // Runs synchronously when the paged list is built; nothing is delivered if
                // monthModels has been nulled by onDestroy.
                List<StepMonthlyData> initialData = owner.loadMonths(params.requestedStartPosition, params.requestedLoadSize);
                if (owner.monthModels != null) {
                    // pad with empty items up to the requested size
                    final int toIndex = Math.min(params.requestedLoadSize, owner.monthModels.size());
                
                    if (initialData.size() < toIndex) {
                        for (int i = initialData.size(), ii = toIndex; i < ii; ++i) {
                            initialData.add(new StepMonthlyData());
                        }
                    }
                    // The total count is the full month list, so placeholders give the list its
                    // full length before other pages load.
                    callback.onResult(initialData, params.requestedStartPosition, owner.monthModels.size());
                }
            }
    
            @Override
            public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<StepMonthlyData> callback) {
                // Called on the fetch executor as the user scrolls near unloaded positions.
                List<StepMonthlyData> newData = owner.loadMonths(params.startPosition, params.loadSize);
                if (owner.monthModels != null) {
                    // pad with empty items up to the requested size
                    final int toIndex = Math.min(params.loadSize, owner.monthModels.size());
                
                    if (newData.size() < toIndex) {
                        for (int i = newData.size(), ii = toIndex; i < ii; ++i) {
                            newData.add(new StepMonthlyData());
                        }
                    }
                    callback.onResult(newData);
                }
            }
        }
    
    
        /**
         * The precomputed display values for one month. The titles are formatted strings,
         * activityPeriodModels is keyed by day start time and the week maps by week number. A
         * padding or placeholder instance has null fields and zero extremes.
         */
        public static class StepMonthlyData {
            public String minTitle;
            public String maxTitle;
            public String sumTitle;
            public String avgTitle;
        
            public Map<Long, ActivityPeriod> activityPeriodModels;
        
            public Map<Integer, ActivityPeriod> weekSumActivityPeriodModels;
            public Map<Integer, ActivityPeriod> weekAvgActivityPeriodModels;
            public Map<Integer, ActivityPeriod> weekMinActivityPeriodModels;
        
            public MonthPeriodModel monthPeriodModel;
            public int monthMinValue, monthMaxValue;
        
        
            @Override
            public String toString() {
                return "StepMonthlyData{" +
                        "minTitle=" + minTitle +
                        ", maxTitle=" + maxTitle +
                        ", sumTitle=" + sumTitle +
                        ", avgTitle=" + avgTitle +
                        ", activityPeriodModels=" + activityPeriodModels +
                        ", weekSumActivityPeriodModels=" + weekSumActivityPeriodModels +
                        ", weekAvgActivityPeriodModels=" + weekAvgActivityPeriodModels +
                        ", weekMinActivityPeriodModels=" + weekMinActivityPeriodModels +
                        ", monthPeriodModel=" + monthPeriodModel +
                        ", monthMinValue=" + monthMinValue +
                        ", monthMaxValue=" + monthMaxValue +
                        '}';
            }
        }
    
    
        /**
         * Looks up the item's views once per holder; onDestroy nulls them for the holders still
         * attached.
         */
        public static class MonthlyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public AppCompatImageView iconView;
            public TextView titleView;
        
            public TextView minView;
            public TextView maxView;
            public TextView sumView;
            public TextView avgView;
        
            public StepMonthlyChartsView chartView;
        
            public MonthlyViewHolder(
                    View view
            ) {
                super(view);
                iconView = view.findViewById(R.id.headerIconView);
                titleView = view.findViewById(R.id.headerText1View);
            
                minView = view.findViewById(R.id.stepTextMinView);
                maxView = view.findViewById(R.id.stepTextMaxView);
                sumView = view.findViewById(R.id.stepTextSumView);
                avgView = view.findViewById(R.id.stepTextAvgView);
            
                chartView = view.findViewById(R.id.stepChartView);
            }
        
            @Override
            public void onClick(View v) {
                v.getId();
            }
        }
    }
}
