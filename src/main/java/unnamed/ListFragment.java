/*
 * Shows one row per week of recorded sleep in a RecyclerView, and each row holds a weekly chart
 * whose data is loaded off the main thread. reloadRanges fills the adapter's list of week periods
 * from the activity's database. Binding a row either draws the per-weekday map cached in dayCache
 * or queues a ChartLoadTask on the serial executor. The task builds SleepDay objects from activity
 * records and shares them through sleepCache; its onPostExecute stores the map and rebinds the
 * row. The menu switches the pref_sleep_chart_type mode, and a row's delete button removes that
 * week's records with an undo snackbar.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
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

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.ui.SleepActivity;
import hu.selronia.mibandage.ui.SleepWeeklyChartsView;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class ListFragment extends BaseFragment {
    public RecyclerView recyclerView;
    public ListFragment.SleepChartAdapter adapter;
    /**
     * Holds tasks started by onBindViewHolder that have not finished. A task leaves it in
     * onPostExecute or when it is popped for cancellation. Once onDestroy sets it to null, no new
     * load starts and late results are dropped.
     */
    public ArrayDeque<ChartLoadTask> loadTasks;

    /**
     * The queue must exist before any row is bound, because onBindViewHolder and
     * onOptionsItemSelected use it without creating it.
     */
    public ListFragment() {
        loadTasks = new ArrayDeque<>();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.recyclerView = this.getView().findViewById(2131297807);
        // Tells RecyclerView that adapter changes never change the list's own size.
        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Keeps up to seven off-screen rows bound, so scrolling back to them does not rebind and
        // redraw their charts.
        this.recyclerView.setItemViewCacheSize(7);
        // The adapter holds the fragment only weakly. Its ranges stay empty until reloadRanges
        // runs from onResume.
        this.adapter = new ListFragment.SleepChartAdapter(this);
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(2131558413, menu);
        // The preference defaults to PHASE. Any value other than TIME or PHASE leaves the item
        // with the icon and title it was inflated with.
        String chartType = this.getSharedPrefs().getString("pref_sleep_chart_type", "PHASE");
        MenuItem chartTypeItem = menu.findItem(2131296364);
        // The item reflects the type currently stored, so invalidateOptionsMenu after a switch
        // makes this method run again and update it.
        if(chartType.equals("TIME")) {
            chartTypeItem.setIcon(AppCompatResources.getDrawable(this.getContext(), 2131230897));
            chartTypeItem.setTitle(this.getString(2131820585));
        } else if(chartType.equals("PHASE")) {
            chartTypeItem.setIcon(AppCompatResources.getDrawable(this.getContext(), 2131230896));
            chartTypeItem.setTitle(this.getString(2131820584));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131493031, container, false);
    }

    @Override
    public void onDestroy() {
        // Cancelling with interruption means no pending task reaches onPostExecute. AsyncTask
        // routes them to onCancelled, which drops their references.
        ArrayDeque<ChartLoadTask> tasks = this.loadTasks;
        if(tasks != null) {
            while(!tasks.isEmpty()) {
                tasks.pop().cancel(true);
            }
        }

        // With the queue null, onBindViewHolder starts no new task and a late onPostExecute stores
        // nothing.
        this.loadTasks = null;
        super.onDestroy();
        // Afterwards the adapter holds no periods, weekday maps or SleepDay objects, and
        // getItemCount reports zero.
        ListFragment.SleepChartAdapter chartAdapter = this.adapter;
        if(chartAdapter != null) {
            chartAdapter.calendar = null;
            chartAdapter.ranges.clear();
            chartAdapter.ranges.trimToSize();
            chartAdapter.ranges = null;
            chartAdapter.dayCache.clear();
            chartAdapter.dayCache = null;
            chartAdapter.sleepCache.clear();
            chartAdapter.sleepCache = null;
            this.adapter = null;
        }

        RecyclerView list = this.recyclerView;
        if(list != null) {
            // Only views currently attached as children are visited. Each one's holder and chart
            // view release their paints, icons, formatters, calendars and day data.
            int childCount = list.getChildCount();

            for(int i = 0; i < childCount; i++) {
                // Every child comes from SleepChartAdapter, so each holder is a RangeViewHolder.
                ListFragment.SleepChartAdapter.RangeViewHolder holder = (ListFragment.SleepChartAdapter.RangeViewHolder)this.recyclerView.getChildViewHolder(this.recyclerView.getChildAt(i));
                holder.dateText = null;
                holder.iconView = null;
                holder.deleteButton = null;
                SleepWeeklyChartsView chartView = holder.chartView;
                if(chartView != null) {
                    chartView.linePaint = null;
                    chartView.pointPaint = null;
                    chartView.fillPaint = null;
                    chartView.labelPaint = null;
                    chartView.valuePaint = null;
                    chartView.emptyTextPaint = null;
                    chartView.phaseDeepIcon = null;
                    chartView.phaseLightIcon = null;
                    chartView.phaseRemIcon = null;
                    chartView.phaseAwakeIcon = null;
                    chartView.deepIcon = null;
                    chartView.lightIcon = null;
                    chartView.remIcon = null;
                    chartView.awakeIcon = null;
                    chartView.dayLabels = null;
                    chartView.dayIndexByCalendarDay.clear();
                    chartView.dayIndexByCalendarDay = null;
                    chartView.timeFormat = null;
                    chartView.calendar = null;
                    chartView.timeCalendar = null;
                    Map<Integer, SleepDay> sleepData = chartView.sleepDataByDay;
                    if(sleepData != null) {
                        sleepData.clear();
                        chartView.sleepDataByDay = null;
                    }

                    holder.chartView = null;
                }
            }

            this.recyclerView = null;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both chart items follow the same steps: store the chosen type, redraw the menu, stop
        // queued loads and rebind every row in the new mode. Any other item goes to the
        // superclass.
        switch(item.getItemId()) {
            case 2131296365:
                // commit updates the stored value before it returns, so refreshChartType below
                // already reads the new type.
                this.getSharedPrefs().edit().putString("pref_sleep_chart_type", "PHASE").commit();
                this.getActivity().invalidateOptionsMenu();

                // cancel(false) lets a running doInBackground finish, but its result then goes to
                // onCancelled instead of onPostExecute, so nothing reaches dayCache. Rows that
                // still lack a map queue new tasks when rebound.
                while(!this.loadTasks.isEmpty()) {
                    this.loadTasks.pop().cancel(false);
                }

                // The new chartType changes getItemViewType, so the full rebind uses holders with
                // the matching icon. Periods already in dayCache redraw at once in the new mode.
                this.adapter.refreshChartType();
                ((RecyclerView)this.getView().findViewById(2131297807)).getAdapter().notifyDataSetChanged();
                return true;
            case 2131296366:
                // Same steps as the PHASE item, with TIME as the stored type.
                this.getSharedPrefs().edit().putString("pref_sleep_chart_type", "TIME").commit();
                this.getActivity().invalidateOptionsMenu();

                while(!this.loadTasks.isEmpty()) {
                    this.loadTasks.pop().cancel(false);
                }

                this.adapter.refreshChartType();
                ((RecyclerView)this.getView().findViewById(2131297807)).getAdapter().notifyDataSetChanged();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ranges are reloaded only while the tab at position 1 is selected. reloadRanges itself
        // does nothing once ranges has entries.
        if(((TabLayout)((SleepActivity)this.getActivity()).findViewById(2131297919)).getSelectedTabPosition() == 1) {
            ListFragment.SleepChartAdapter chartAdapter = this.adapter;
            if(chartAdapter != null) {
                // refreshChartType runs first because getItemViewType reads chartType as soon as
                // reloadRanges notifies the change.
                chartAdapter.refreshChartType();
                this.adapter.reloadRanges();
            }
        }

    }

    /**
     * Builds the weekday-to-SleepDay map for one week period. The execute arguments are the
     * context, the fragment, the holder and the row position. It fills the adapter's shared
     * sleepCache as it goes.
     */
    public static class ChartLoadTask extends AsyncTask<Object, Void, Map<Integer, SleepDay>> {
        public TimePeriod timePeriod;
        public Context context;
        public SleepChartAdapter adapter;
        public ListFragment source;
        /**
         * Private to the task, and moved back and forth across the week while doInBackground runs.
         */
        public Calendar calendar = GregorianCalendar.getInstance();
        /**
         * The row to refresh when the result arrives, taken at bind time.
         */
        public int position;

        public ChartLoadTask(TimePeriod timePeriod) {
            this.timePeriod = timePeriod;
        }

        @Override
        public Map<Integer, SleepDay> doInBackground(Object... params) {
            // The arguments must arrive in the order onBindViewHolder passes them: Context,
            // ListFragment, RangeViewHolder, Integer position.
            this.context = (Context)params[0];
            this.source = (ListFragment)params[1];
            // The adapter is read from the fragment when the task runs. sleepCache is written
            // here, on the executor thread.
            this.adapter = this.source.adapter;
            ListFragment.SleepChartAdapter.RangeViewHolder holder = (ListFragment.SleepChartAdapter.RangeViewHolder)params[2];
            this.position = (Integer)params[3];
            HashMap<Integer, SleepDay> dayMap = new HashMap<>();
            // A task cancelled before it starts work returns an empty map.
            if(this.isCancelled()) {
                return dayMap;
            } else {
                try {
                    // This first pass walks back seven days from timeEnd. Each day's window runs
                    // from its midnight to timeEnd's clock time: with timeEnd at 23:59 on the
                    // 14th, the windows cover the 14th back to the 8th, each from 00:00 to 23:59.
                    this.calendar.setTimeInMillis(this.timePeriod.timeEnd);

                    for(int i = 7; i > 0; --i) {
                        long dayEnd = this.calendar.getTimeInMillis();
                        // Fields 11 to 14 are hour of day, minute, second and millisecond. Setting
                        // each to its minimum moves the calendar to the day's midnight, which is
                        // the sleepCache key.
                        this.calendar.set(11, this.calendar.getActualMinimum(11));
                        this.calendar.set(12, this.calendar.getActualMinimum(12));
                        this.calendar.set(13, this.calendar.getActualMinimum(13));
                        this.calendar.set(14, this.calendar.getActualMinimum(14));
                        long dayStart = this.calendar.getTimeInMillis();
                        // Field 7 is the day of the week, so the map holds at most seven entries,
                        // one per weekday.
                        int dayOfWeek = this.calendar.get(7);
                        SleepDay sleepDay = this.adapter.sleepCache.get(Long.valueOf(dayStart));
                        // Only uncached days query the database. A day without records is neither
                        // cached nor put in the map.
                        if(sleepDay == null) {
                            ArrayList<StepRecord> activities = ((SleepActivity)this.source.getActivity()).sleepDatabase.getActivitiesBetween(dayStart, dayEnd);
                            if(!activities.isEmpty()) {
                                // Today has no later day whose get-up time could be passed in.
                                if(DateUtils.isToday(dayStart)) {
                                    sleepDay = new SleepDay(this.context, activities);
                                } else {
                                    // Field 5 is the day of the month, so this moves to the next
                                    // day's midnight. Because the walk goes backwards, that day
                                    // was handled one iteration earlier, apart from the first
                                    // iteration, and is cached if it had records. The calendar is
                                    // reset below, so this move does not disturb the walk.
                                    this.calendar.add(5, 1);
                                    SleepDay nextDay = this.adapter.sleepCache.get(Long.valueOf(this.calendar.getTimeInMillis()));
                                    if(nextDay != null) {
                                        sleepDay = new SleepDay(this.context, activities, nextDay.timeGetUp);
                                    } else {
                                        sleepDay = new SleepDay(this.context, activities);
                                    }
                                }

                                this.adapter.sleepCache.put(Long.valueOf(dayStart), sleepDay);
                                dayMap.put(Integer.valueOf(dayOfWeek), sleepDay);
                            }
                        } else {
                            dayMap.put(Integer.valueOf(dayOfWeek), sleepDay);
                        }

                        // Resets to this day's end and steps back one day, so the next dayEnd
                        // keeps the same clock time.
                        this.calendar.setTimeInMillis(dayEnd);
                        this.calendar.add(5, -1);
                    }

                    // complete each day with the bedtime taken from the day before it
                    this.calendar.setTimeInMillis(this.timePeriod.timeEnd);
                    // The second pass starts at timeEnd's midnight and again walks back seven
                    // days, this time looking each day up in sleepCache.
                    this.calendar.set(11, this.calendar.getActualMinimum(11));
                    this.calendar.set(12, this.calendar.getActualMinimum(12));
                    this.calendar.set(13, this.calendar.getActualMinimum(13));
                    this.calendar.set(14, this.calendar.getActualMinimum(14));

                    for(int i = 7; i > 0; --i) {
                        long dayStart = this.calendar.getTimeInMillis();
                        SleepDay day = this.adapter.sleepCache.get(Long.valueOf(dayStart));
                        // Days without a cached SleepDay are skipped.
                        if(day != null) {
                            this.calendar.add(5, -1);
                            long previousDayStart = this.calendar.getTimeInMillis();
                            SleepDay previousDay = this.adapter.sleepCache.get(Long.valueOf(previousDayStart));
                            // A previous day that is not cached is read from the database. For the
                            // week's first day, that day lies outside the period.
                            if(previousDay == null) {
                                // Setting the fields to their maximum moves the calendar to
                                // 23:59:59.999 of the previous day, so the query covers that whole
                                // day.
                                this.calendar.set(11, this.calendar.getActualMaximum(11));
                                this.calendar.set(12, this.calendar.getActualMaximum(12));
                                this.calendar.set(13, this.calendar.getActualMaximum(13));
                                this.calendar.set(14, this.calendar.getActualMaximum(14));
                                ArrayList<StepRecord> activities = ((SleepActivity)this.source.getActivity()).sleepDatabase.getActivitiesBetween(previousDayStart, this.calendar.getTimeInMillis());
                                if(!activities.isEmpty()) {
                                    // As in the first pass, the earlier day receives the later
                                    // day's get-up time. It is then cached for later tasks.
                                    previousDay = new SleepDay(this.context, activities, day.timeGetUp);
                                    this.adapter.sleepCache.put(Long.valueOf(previousDayStart), previousDay);
                                    // The previous day's bedtime and sleep start are passed into
                                    // this day's load. The clear and trimToSize calls come only
                                    // after load has run.
                                    day.load(this.context, previousDay.timeGoToBed, previousDay.timeSleepStart);
                                    day.clear();
                                    day.trimToSize();
                                } else {
                                    // Without records for the previous day, this day is removed
                                    // from the result but stays in sleepCache. The calendar goes
                                    // back to this day to get its weekday key.
                                    this.calendar.setTimeInMillis(dayStart);
                                    dayMap.remove(Integer.valueOf(this.calendar.get(7)));
                                }
                            } else if(!previousDay.isEmpty()) {
                                day.load(this.context, previousDay.timeGoToBed, previousDay.timeSleepStart);
                                day.clear();
                                day.trimToSize();
                            }
                        }

                        // Steps from this day's midnight, not from wherever the branch above left
                        // the calendar.
                        this.calendar.setTimeInMillis(dayStart);
                        this.calendar.add(5, -1);
                    }

                    // The map is stored in dayCache under the period on the main thread in
                    // onPostExecute; onBindViewHolder checks it before starting another task.
                    return dayMap;
                } catch (Exception e) {
                    // Any failure yields null, which onPostExecute treats as no result: nothing is
                    // stored, and the row stays empty until a later bind queues a new task.
                    return null;
                }
            }
        }

        /**
         * Tasks are equal when their periods are equal, so the fragment's queue treats a second
         * task for the same week as a duplicate in contains and remove.
         */
        @Override
        public boolean equals(Object other) {
            if(this == other) {
                return true;
            } else if(other != null && ListFragment.ChartLoadTask.class == other.getClass()) {
                ListFragment.ChartLoadTask otherTask = (ListFragment.ChartLoadTask)other;
                return this.timePeriod.equals(otherTask.timePeriod);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return this.timePeriod.hashCode();
        }

        @Override
        public void onCancelled(Map<Integer, SleepDay> result) {
            this.context = null;
            this.source = null;
            this.adapter = null;
            this.timePeriod = null;
            this.calendar = null;
        }

        @Override
        public void onPostExecute(Map<Integer, SleepDay> result) {
            // After onDestroy the queue is null and the result is dropped. Otherwise the task
            // leaves the queue, and a non-null map is cached under its period. notifyItemChanged
            // then rebinds the row, which finds the map and draws it.
            ArrayDeque<ChartLoadTask> tasks = this.source.loadTasks;
            if(tasks != null) {
                tasks.remove(this);
                if(result != null) {
                    this.adapter.dayCache.put(this.timePeriod, result);
                    this.adapter.notifyItemChanged(this.position);
                }
            }

            // The finished task no longer refers to the fragment, adapter or context.
            this.context = null;
            this.source = null;
            this.adapter = null;
            this.timePeriod = null;
            this.calendar = null;
        }

        @Override
        public void onPreExecute() {
        }
    }

    /**
     * Shows one row per TimePeriod in ranges. dayCache maps each period to its weekday map and is
     * written only by onPostExecute on the main thread. sleepCache maps a day's midnight in
     * milliseconds to its SleepDay and is shared by every task.
     */
    public static class SleepChartAdapter extends RecyclerView.Adapter {
        /**
         * Most methods return early when the weakly held fragment is gone.
         */
        public WeakReference<ListFragment> fragmentRef;
        public Calendar calendar;
        public ArrayList<TimePeriod> ranges;
        public HashMap<TimePeriod, Map<Integer, SleepDay>> dayCache;
        public ConcurrentHashMap<Long, SleepDay> sleepCache;
        /**
         * Set by refreshChartType from the preference; getItemViewType reads it for every row.
         */
        public String chartType;

        public SleepChartAdapter(ListFragment fragment) {
            this.calendar = GregorianCalendar.getInstance();
            this.dayCache = new HashMap<>();
            this.sleepCache = new ConcurrentHashMap<>();
            this.fragmentRef = new WeakReference<>(fragment);
            this.ranges = new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            // Returns zero once onDestroy has dropped the list.
            return this.ranges != null?this.ranges.size():0;
        }

        @Override
        public long getItemId(int position) {
            // A row is identified by the start of its period.
            return this.ranges.get(position).timeStart;
        }

        @Override
        public int getItemViewType(int position) {
            // TIME gives type 2, PHASE gives type 1 and any other value gives type 0. All rows
            // share the current type, so changing chartType makes rows use different holders.
            switch (this.chartType) {
                case "TIME":
                    return 2;
                case "PHASE":
                    return 1;
                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every type uses the same row layout and differs only in its icon. Type 0 keeps the
            // icon from the layout.
            View v = LayoutUtils.inflate(parent, 2131493167, parent, false);
            ListFragment.SleepChartAdapter.RangeViewHolder h = new ListFragment.SleepChartAdapter.RangeViewHolder(v);
            switch(viewType) {
                case 0:
                    return h;
                case 1:
                    h.iconView.setImageResource(2131230946);
                    return h;
                case 2:
                    h.iconView.setImageResource(2131230884);
                    return h;
                default:
                    return h;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ListFragment.SleepChartAdapter.RangeViewHolder h = (ListFragment.SleepChartAdapter.RangeViewHolder)viewHolder;
            // Binding stops early when the fragment is gone or its activity is finishing,
            // destroyed or has no database, and the row keeps its old content.
            if(this.fragmentRef != null) {
                if(this.fragmentRef.get() == null) {
                    return;
                }

                ListFragment fragment = this.fragmentRef.get();
                SleepActivity activity = (SleepActivity)fragment.getActivity();
                if(activity == null || activity.isFinishing() || activity.isDestroyed() || activity.sleepDatabase == null) {
                    return;
                }

                TimePeriod period = this.ranges.get(position);
                h.dateText.setText(DateUtils.formatDateRange(fragment.getContext(), period.timeStart, period.timeEnd, 524304));
                // Only the first row shows its delete button. INVISIBLE still keeps the button's
                // space, so the rows stay aligned.
                if(position == 0) {
                    h.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    h.deleteButton.setVisibility(View.INVISIBLE);
                }

                Map<Integer, SleepDay> dayMap = this.dayCache.get(period);
                // No map yet: a task is queued unless an equal one for the same period is already
                // waiting, and the chart is emptied meanwhile. A bind after onDestroy finds
                // loadTasks null and starts nothing.
                if(dayMap == null) {
                    ListFragment.ChartLoadTask task = new ListFragment.ChartLoadTask(period);
                    if(fragment.loadTasks != null && !fragment.loadTasks.contains(task)) {
                        // SERIAL_EXECUTOR runs tasks one at a time in the order queued, so each
                        // task sees the sleepCache entries written by the tasks before it,
                        // including days of neighbouring weeks.
                        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, fragment.getContext(), fragment, h, position);
                        fragment.loadTasks.add(task);
                    }

                    SleepWeeklyChartsView chartView = h.chartView;
                    String type = fragment.getSharedPrefs().getString("pref_sleep_chart_type", "PHASE");
                    // Removes the previous week's data, so a reused holder does not show it while
                    // this week loads.
                    chartView.sleepDataByDay = null;
                    chartView.mode = type;
                } else {
                    // minutes of the day for clock times, milliseconds for durations
                    long maxSleepStart = 0L;
                    long minSleepStart = Long.MAX_VALUE;
                    long maxGetUp = 0L;
                    long maxSleepEnd = 0L;
                    long maxSleepTime = 0L;
                    long maxAwake = 0L;
                    long maxLightSleep = 0L;
                    long maxDeepSleep = 0L;
                    long maxGoToBed = 0L;
                    long minSleepEnd = Long.MAX_VALUE;
                    long minSleepTime = Long.MAX_VALUE;
                    long minAwake = Long.MAX_VALUE;
                    long minLightSleep = Long.MAX_VALUE;
                    long minGoToBed = Long.MAX_VALUE;
                    long minDeepSleep = Long.MAX_VALUE;
                    long minGetUp = Long.MAX_VALUE;

                    // Gathers the minimum and maximum of each value over the week's days, for the
                    // chart's ranges. A clock time becomes minutes since midnight: a get-up at
                    // 07:30 gives 30 + 7 * 60 = 450. With an empty map, every minimum stays
                    // Long.MAX_VALUE and every maximum stays 0.
                    for(SleepDay day : dayMap.values()) {
                        this.calendar.setTimeInMillis(day.timeGetUp);
                        long getUp = (long)(this.calendar.get(12) + this.calendar.get(11) * 60);
                        if(getUp < minGetUp) {
                            minGetUp = getUp;
                        }

                        if(getUp > maxGetUp) {
                            maxGetUp = getUp;
                        }

                        this.calendar.setTimeInMillis(day.timeSleepEnd);
                        long sleepEnd = (long)(this.calendar.get(12) + this.calendar.get(11) * 60);
                        if(sleepEnd < minSleepEnd) {
                            minSleepEnd = sleepEnd;
                        }

                        if(sleepEnd > maxSleepEnd) {
                            maxSleepEnd = sleepEnd;
                        }

                        this.calendar.setTimeInMillis(day.timeSleepStartSleepData);
                        long sleepStart = (long)(this.calendar.get(12) + this.calendar.get(11) * 60);
                        if(sleepStart < minSleepStart) {
                            minSleepStart = sleepStart;
                        }

                        if(sleepStart > maxSleepStart) {
                            maxSleepStart = sleepStart;
                        }

                        this.calendar.setTimeInMillis(day.timeGoToBedSleepData);
                        long goToBed = (long)(this.calendar.get(12) + this.calendar.get(11) * 60);
                        if(goToBed < minGoToBed) {
                            minGoToBed = goToBed;
                        }

                        if(goToBed > maxGoToBed) {
                            maxGoToBed = goToBed;
                        }

                        long deepSleep = day.timeSleepDeepSleepInMillis;
                        if(deepSleep < minDeepSleep) {
                            minDeepSleep = deepSleep;
                        }

                        if(deepSleep > maxDeepSleep) {
                            maxDeepSleep = deepSleep;
                        }

                        long lightSleep = day.timeSleepLightSleepInMillis;
                        if(lightSleep < minLightSleep) {
                            minLightSleep = lightSleep;
                        }

                        if(lightSleep > maxLightSleep) {
                            maxLightSleep = lightSleep;
                        }

                        if(day.getTimeInBedMillis() < minSleepTime) {
                            minSleepTime = day.getTimeInBedMillis();
                        }

                        if(day.getTimeInBedMillis() > maxSleepTime) {
                            maxSleepTime = day.getTimeInBedMillis();
                        }

                        if(day.getTotalSleepMillis() < minAwake) {
                            minAwake = day.getTotalSleepMillis();
                        }

                        if(day.getTotalSleepMillis() > maxAwake) {
                            maxAwake = day.getTotalSleepMillis();
                        }
                    }

                    SleepWeeklyChartsView chartView = h.chartView;
                    // The chart mode is read from the preference here, while the row's icon
                    // follows chartType through the view type.
                    String type = this.fragmentRef.get().getSharedPrefs().getString("pref_sleep_chart_type", "PHASE");
                    chartView.sleepDataByDay = dayMap;
                    chartView.mode = type;
                    chartView = h.chartView;
                    chartView.minSleepTimeInMillis = minSleepTime;
                    chartView.maxSleepTimeInMillis = maxSleepTime;
                    chartView.getUpRangeMin = minGetUp;
                    chartView.getUpRangeMax = maxGetUp;
                    chartView.sleepEndRangeMin = minSleepEnd;
                    chartView.sleepEndRangeMax = maxSleepEnd;
                    chartView.sleepStartRangeMin = minSleepStart;
                    chartView.sleepStartRangeMax = maxSleepStart;
                    chartView.bedtimeRangeMin = minGoToBed;
                    chartView.bedtimeRangeMax = maxGoToBed;
                    chartView.deepSleepRangeMin = minDeepSleep;
                    chartView.deepSleepRangeMax = maxDeepSleep;
                    chartView.lightSleepRangeMin = minLightSleep;
                    chartView.lightSleepRangeMax = maxLightSleep;
                    chartView.awakeRangeMin = minAwake;
                    chartView.awakeRangeMax = maxAwake;
                }
            }

        }

        /**
         * Must run before rows are bound, because getItemViewType reads chartType; onResume and
         * the menu handler call it first.
         */
        public void refreshChartType() {
            this.chartType = this.fragmentRef.get().getSharedPrefs().getString("pref_sleep_chart_type", "PHASE");
        }

        public void reloadRanges() {
            // Does nothing when the fragment or its activity is unavailable, when the view looked
            // up in the activity is visible, or when ranges already has entries. As a result, rows
            // load only once per adapter.
            if(this.fragmentRef != null) {
                if(this.fragmentRef.get() == null) {
                    return;
                }

                ListFragment fragment = this.fragmentRef.get();
                SleepActivity activity = (SleepActivity)fragment.getActivity();
                if(activity != null && !activity.isFinishing() && !activity.isDestroyed() && activity.sleepDatabase != null) {
                    List<TimePeriod> weekSpans;

                    try {
                        if(activity.findViewById(2131297493).getVisibility() == View.VISIBLE || !this.ranges.isEmpty()) {
                            return;
                        }

                        // Any exception from the visibility check or the query leaves the list as
                        // it is.
                        weekSpans = activity.sleepDatabase.getWeekSpans();
                    } catch (Exception e) {
                        return;
                    }

                    // The cast needs getWeekSpans to return an ArrayList. spanList and weekSpans
                    // are the same list, so the removal below also changes what addAll copies.
                    ArrayList<TimePeriod> spanList = (ArrayList<TimePeriod>)weekSpans;

                    try {
                        if(!spanList.isEmpty()) {
                            TimePeriod lastSpan = spanList.get(spanList.size() - 1);
                            // The last span is dropped when its records cover only one distinct
                            // day. For example, three spans whose last holds records from a single
                            // day leave two rows.
                            if(activity.sleepDatabase.countDistinctDays(lastSpan.timeStart, lastSpan.timeEnd) == 1) {
                                spanList.remove(spanList.size() - 1);
                            }
                        }

                        this.ranges.clear();
                        this.ranges.addAll(weekSpans);
                        // A full refresh, because the list goes from empty to every span.
                        this.notifyDataSetChanged();
                    } catch (Exception e) {
                        // the list keeps its current content
                    }
                }
            }
        }

        /**
         * Holds one row's views, and its click handler deletes the row's week.
         */
        public class RangeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public AppCompatImageView iconView;
            public TextView dateText;
            public SleepWeeklyChartsView chartView;
            public AppCompatImageButton deleteButton;

            public RangeViewHolder(View itemView) {
                super(itemView);
                this.iconView = itemView.findViewById(2131297760);
                this.dateText = itemView.findViewById(2131297773);
                this.chartView = itemView.findViewById(2131297774);
                this.deleteButton = itemView.findViewById(2131297751);
                // Only the delete button gets this listener, so onClick acts on that id alone.
                this.deleteButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                switch(v.getId()) {
                    case 2131297751:
                        int position = this.getAdapterPosition();
                        // getAdapterPosition is -1 while the row has no adapter position, and the
                        // click is then ignored.
                        if(position > -1) {
                            ListFragment fragment = SleepChartAdapter.this.fragmentRef.get();
                            ArrayList<TimePeriod> rangeList = SleepChartAdapter.this.ranges;
                            Objects.requireNonNull(fragment);
                            TimePeriod period = rangeList.get(position);
                            ActivityDatabase database = ((SleepActivity)fragment.getActivity()).sleepDatabase;
                            long timeStart = period.timeStart;
                            long timeEnd = period.timeEnd;
                            // the rows are read before deleting so that the deletion can be undone
                            ArrayList<StepRecord> deletedRows = new ArrayList<>();
                            // Selects every activity row whose time falls within the period, with
                            // both ends included, in time order.
                            SupportSQLiteDatabase readableDb = database.dbHelper.getReadableDatabase();
                            SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("activity");
                            String[] queryArgs = {String.valueOf(timeStart), String.valueOf(timeEnd)};
                            queryBuilder.selection("time >= ? AND time <= ?", queryArgs);
                            queryBuilder.orderBy("time ASC");
                            SupportSQLiteQuery query = queryBuilder.create();
                            Cursor cursor = readableDb.query(query);
                            // An empty result leaves deletedRows empty. The column indexes are
                            // looked up once, before the loop.
                            cursor.moveToFirst();
                            if(!cursor.isAfterLast()) {
                                int idIndex = cursor.getColumnIndex("_id");
                                int timeIndex = cursor.getColumnIndex("time");
                                int yearIndex = cursor.getColumnIndex("year");
                                int weekIndex = cursor.getColumnIndex("week");
                                int monthIndex = cursor.getColumnIndex("month");
                                int dayIndex = cursor.getColumnIndex("day");
                                int hourIndex = cursor.getColumnIndex("hour");
                                int minuteIndex = cursor.getColumnIndex("minute");
                                int activityIndex = cursor.getColumnIndex("activity");
                                int intensityIndex = cursor.getColumnIndex("intensity");
                                int stepIndex = cursor.getColumnIndex("step");
                                int heartIndex = cursor.getColumnIndex("heart");
                                while(!cursor.isAfterLast()) {
                                    deletedRows.add(new StepRecord(cursor.getLong(idIndex), cursor.getLong(timeIndex),
                                            cursor.getInt(yearIndex), cursor.getInt(weekIndex),
                                            cursor.getInt(monthIndex), cursor.getInt(dayIndex),
                                            cursor.getInt(hourIndex), cursor.getInt(minuteIndex),
                                            cursor.getInt(activityIndex), cursor.getInt(intensityIndex),
                                            cursor.getInt(stepIndex), cursor.getInt(heartIndex)));
                                    cursor.moveToNext();
                                }
                            }

                            cursor.close();
                            ActivityDatabase writeDatabase = ((SleepActivity)fragment.getActivity()).sleepDatabase;
                            long deleteStart = period.timeStart;
                            long deleteEnd = period.timeEnd;
                            SupportSQLiteDatabase writableDb = writeDatabase.dbHelper.getWritableDatabase();
                            String[] deleteArgs = {String.valueOf(deleteStart), String.valueOf(deleteEnd)};
                            // The delete uses the same condition as the query above, so the saved
                            // rows match the removed ones.
                            writableDb.delete("activity", "time >= ? AND time <= ?", deleteArgs);
                            SleepChartAdapter chartAdapter = fragment.adapter;
                            chartAdapter.ranges.remove(position);
                            chartAdapter.notifyItemRangeRemoved(position, 1);
                            // Rebinds the row that moved into the freed slot, so a new first row
                            // shows the delete button. This only happens when a row moved into
                            // the freed slot.
                            if(position < fragment.adapter.ranges.size()) {
                                fragment.adapter.notifyItemRangeChanged(position, 1, null);
                            }

                            Snackbar snackbar = Snackbar.make(fragment.getView(), 2131820842, 0);
                            // The undo listener receives the saved rows, the period and the row's
                            // old position.
                            snackbar.setAction(2131820896, new SleepUndoClickListener(fragment, snackbar, deletedRows, period, position));
                            snackbar.show();
                            return;
                        }
                    default:
                }
            }
        }
    }
}
