/*
 * Lists the days that have heart-rate readings as cards in a RecyclerView and loads their data on
 * background AsyncTasks. reloadData reads the chart settings, then builds the day list from the
 * pulse table's days plus the band's heart-rate days, sorted newest first, and empties the cache.
 * Each bind of an uncached day shows an empty chart and calls loadDay, whose result is cached and
 * rebinds the row. The adapter reaches the fragment only through a WeakReference that onDestroy
 * clears, so late task results are dropped. needsReload gates every list load, and it is set again
 * when the details screen returns NEED_REFRESH.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.PulseActivity;
import hu.selronia.mibandage.ui.PulseDailyAndDetailsChartsView;
import hu.selronia.mibandage.ui.PulseDetailsActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Daily tab of PulseActivity: one card per day with heart-rate readings (from the pulse table and
 * from the band's activity records), newest first, with the day's chart and its minimum, average
 * and maximum. The card's button opens the day's details and the card itself opens a menu to
 * delete the day's readings (with undo).
 */
public final class PulseFragment extends BaseFragment {
    public RecyclerView recyclerView;
    public PulseChartAdapter adapter;
    /**
     * The running day-list load. reloadData cancels any earlier one before starting the next, its
     * onPostExecute clears this field, and onDestroy cancels it.
     */
    public AsyncTask loadTask;
    /**
     * Clicks before this time are ignored, so a double tap opens the details only once.
     */
    public long lastClickTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pulse_chart_daily, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = getView().findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Seven rows beyond the visible ones stay bound, so scrolling back within about a week of
        // cards does not rebind them.
        recyclerView.setItemViewCacheSize(7);
        // The adapter exists only from here on, which is why onResume and onActivityResult test it
        // for null before loading.
        adapter = new PulseChartAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume during teardown, or before onActivityCreated has made the adapter, starts no
        // load.
        if (adapter == null || getActivity().isDestroyed() || getActivity().isFinishing() || isRemoving()) {
            return;
        }
        // Loads only while the daily tab is selected; reloadData does nothing after a load until
        // needsReload is set again.
        if (((TabLayout) getActivity().findViewById(R.id.tabs)).getSelectedTabPosition() == 0) {
            adapter.reloadData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The details screen reports with NEED_REFRESH whether readings were deleted there.
        if (requestCode == 1 && adapter != null) {
            getActivity().invalidateOptionsMenu();
            if (data != null && data.getBooleanExtra("hu.selronia.mibandage.extra.NEED_REFRESH", false)) {
                adapter.needsReload = true;
                adapter.reloadData();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            // Cancelling with true interrupts the background read; onPostExecute does not run for
            // a cancelled AsyncTask, so the list is not replaced.
            loadTask.cancel(true);
            loadTask = null;
        }
        if (adapter != null) {
            // A day load finishing later sees the cleared reference and binds nothing.
            adapter.fragmentRef = null;
            // Emptying the lists and the cache drops the loaded days together with the adapter.
            adapter.dates.clear();
            adapter.cache.clear();
            adapter.pending.clear();
            adapter = null;
        }
        if (recyclerView != null) {
            // Only the rows attached to the RecyclerView at this moment lose their click listeners
            // and have their chart released.
            for (int i = 0, count = recyclerView.getChildCount(); i < count; i++) {
                PulseChartAdapter.PulseCardHolder holder = (PulseChartAdapter.PulseCardHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                holder.card.setOnClickListener(null);
                holder.menuButton.setOnClickListener(null);
                holder.chartView.release();
            }
            recyclerView = null;
        }
        super.onDestroy();
    }

    /**
     * One row per day in dates. Each day's readings are loaded off the main thread when its row is
     * first bound, and kept in cache until the next reload.
     */
    public static class PulseChartAdapter extends RecyclerView.Adapter<PulseChartAdapter.PulseCardHolder> {
        /**
         * Held weakly, so a pending load does not keep a destroyed fragment alive. onDestroy sets
         * it to null, and every callback checks it first.
         */
        public WeakReference<PulseFragment> fragmentRef;
        public List<DailyPeriod> dates = new ArrayList<>();
        /**
         * Loaded days, keyed by StepChartFragment.StepChartAdapter.dayKey.
         */
        public ConcurrentHashMap<Integer, DayData> cache = new ConcurrentHashMap<>();
        /**
         * Keys of days whose load is queued or running. It is added to in loadDay and removed from
         * in onPostExecute, both on the main thread.
         */
        public HashSet<Integer> pending = new HashSet<>();
        /**
         * One calendar is reused for every bind; only its date fields are overwritten to format
         * each card's title.
         */
        public Calendar calendar = GregorianCalendar.getInstance();
        /**
         * Chart settings captured by the last reloadData: the span mode, whether only pulse is
         * charted, and the chart's lower and upper limits.
         */
        public String normalize;
        public boolean showPulse;
        public int minPulse;
        public int maxPulse;
        /**
         * Set when the day list must be read again; reloadData clears it.
         */
        public boolean needsReload = true;

        public PulseChartAdapter(PulseFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public int getItemCount() {
            return dates.size();
        }

        @Override
        public PulseCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_pulse_chart_daily, parent, false);
            return new PulseCardHolder(view);
        }

        @Override
        public void onBindViewHolder(PulseCardHolder holder, int position) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }
            final PulseFragment fragment = fragmentRef.get();
            final DailyPeriod day = dates.get(position);
            // DailyPeriod months run 1 to 12 and Calendar months run 0 to 11, so month 3 becomes
            // Calendar.MARCH, which is 2.
            calendar.set(day.year, day.month - 1, day.day);
            holder.titleText.setText(DateUtils.formatDateTime(fragment.getContext(), calendar.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
            // Each day is identified by the same integer key that the step chart uses, and loadDay
            // stores its result under that key.
            final DayData data = cache.get(StepChartFragment.StepChartAdapter.dayKey(day));
            if (data == null) {
                // The row shows an empty chart until its day is loaded.
                holder.minText.setText(null);
                holder.avgText.setText(null);
                holder.maxText.setText(null);
                // 255 and 0 are the minimum and maximum that a DayData holds before it sees any
                // reading.
                holder.chartView.setData(new ArrayList<PulseReading>(), normalize, showPulse, minPulse, maxPulse, 255, 0);
                holder.chartView.setActivityPeriodModels(null);
                holder.chartView.invalidate();
                loadDay(day);
                return;
            }
            holder.minText.setText(String.valueOf(data.min));
            holder.avgText.setText(String.valueOf(data.avg));
            holder.maxText.setText(String.valueOf(data.max));
            // The day's own minimum and maximum are passed next to the global limits, so the chart
            // can mark that day's range.
            holder.chartView.setData(data.readings, normalize, showPulse, minPulse, maxPulse, data.min, data.max);
            holder.chartView.setActivityPeriodModels(data.activity);
            holder.chartView.invalidate();
        }

        /**
         * Starts a background load of one day unless one is already queued for it. The row is
         * rebound when the load finishes.
         */
        public void loadDay(final DailyPeriod day) {
            final Integer key = StepChartFragment.StepChartAdapter.dayKey(day);
            // Set.add returns false when the key is already present, so rebinding a row while its
            // load is in flight queues no second load.
            if (!pending.add(key)) {
                return;
            }
            // The application context is taken on the main thread so the background task holds no
            // reference to the fragment or the activity.
            final Context context = fragmentRef.get().getContext().getApplicationContext();
            // The mode and step flag are copied now. A reload that changes them later does not
            // alter a load that is already queued.
            final String mode = normalize;
            final boolean withSteps = !showPulse;
            new AsyncTask<Object, Object, DayData>() {
                @Override
                protected DayData doInBackground(Object... params) {
                    // Both databases are opened per load and closed by try-with-resources, even
                    // when the load throws.
                    try (PulseDatabase pulseDb = new PulseDatabase(context); ActivityDatabase activityDb = new ActivityDatabase(context)) {
                        return DayData.load(context, pulseDb, activityDb, day, mode, withSteps);
                    } catch (Exception e) {
                        // A failed day keeps its empty row.
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(DayData result) {
                    // The key is released even when the load fails, so the next bind of that row
                    // calls loadDay again.
                    pending.remove(key);
                    if (result == null || fragmentRef == null || fragmentRef.get() == null) {
                        return;
                    }
                    cache.put(key, result);
                    // The row is found again in the current list by equals, because a reload may
                    // have moved or dropped the day. At -1 nothing is rebound.
                    final int position = dates.indexOf(day);
                    if (position > -1) {
                        notifyItemChanged(position);
                    }
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        /**
         * Reads the chart settings and the days with readings again, but only while needsReload is
         * set.
         */
        public void reloadData() {
            if (!needsReload || fragmentRef == null || fragmentRef.get() == null) {
                return;
            }
            final PulseFragment fragment = fragmentRef.get();
            final PulseActivity activity = (PulseActivity) fragment.getActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Only the newest list load may finish and replace dates.
            if (fragment.loadTask != null) {
                fragment.loadTask.cancel(true);
            }
            // The flag is cleared before loading, so further resumes start no new load until
            // something sets it again.
            needsReload = false;
            normalize = fragment.getSharedPrefs().getString("pref_pulse_chart_normalize", "MINUTE");
            // A chart type other than "PULSE" makes showPulse false, and loadDay then also loads
            // the day's steps.
            showPulse = "PULSE".equals(fragment.getSharedPrefs().getString("pref_pulse_chart_type", "PULSE"));
            minPulse = (int) fragment.getSettings().getPulseValueMin();
            maxPulse = (int) fragment.getSettings().getPulseValueMax();
            final Context context = activity.getApplicationContext();
            // execute() uses AsyncTask's default serial executor, so this list load queues behind
            // any day loads already waiting.
            fragment.loadTask = new AsyncTask<Object, Object, List<DailyPeriod>>() {
                @Override
                protected List<DailyPeriod> doInBackground(Object... params) {
                    final ArrayList<DailyPeriod> result = new ArrayList<>();
                    try (PulseDatabase pulseDb = new PulseDatabase(context); ActivityDatabase activityDb = new ActivityDatabase(context)) {
                        result.addAll(pulseDb.getDates());
                        // Days with band heart rates join the measured days once each.
                        for (DailyPeriod day : activityDb.getValidHeartDates()) {
                            if (!result.contains(day)) {
                                result.add(day);
                            }
                        }
                        // Sorting comes after the merge, so band-only days end up in date order
                        // with the measured days.
                        Collections.sort(result, DailyPeriod.NEWEST_FIRST);
                    } catch (Exception e) {
                        // The days read so far are listed.
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(List<DailyPeriod> result) {
                    if (fragmentRef == null || fragmentRef.get() == null) {
                        return;
                    }
                    // The task is cleared only while the fragment is alive; after onDestroy the
                    // result is discarded.
                    fragmentRef.get().loadTask = null;
                    dates.clear();
                    dates.addAll(result);
                    // The cache is emptied together with the list, so every day reloads under the
                    // settings just read when its row is next bound.
                    cache.clear();
                    notifyDataSetChanged();
                }
            }.execute();
        }

        /**
         * One day's readings in time order, their minimum, average and maximum, and the day's
         * activity periods when steps are charted too.
         */
        public static class DayData {
            public ArrayList<PulseReading> readings;
            public ArrayList<ActivityPeriod> activity;
            /**
             * min starts at 255 so the first reading lowers it. A day without readings keeps min
             * 255, max 0 and avg 0.
             */
            public int min = 255;
            public int max;
            public int avg;

            /**
             * Merges the pulse table's readings with the band's heart rates. Minute mode lists
             * every reading; the other modes average them into 15, 30 or 60 minute spans.
             */
            public static DayData load(Context context, PulseDatabase pulseDb, ActivityDatabase activityDb, DailyPeriod day, String normalize, boolean withSteps) {
                final DayData data = new DayData();
                // Any mode other than the three named ones, including "MINUTE", falls to the
                // default branch, which lists single readings.
                switch (normalize) {
                    case "HOUR":
                        data.readings = PulseActivity.mergePulseLists(pulseDb.getHourlyAverages(day.year, day.month, day.day), activityDb.getHourlyHeartAverages(day.year, day.month, day.day));
                        break;
                    case "HALF_HOUR":
                        data.readings = PulseActivity.mergePulseLists(pulseDb.getIntervalAverages(day.year, day.month, day.day, 30), activityDb.getMinuteHeartAverages(day.year, day.month, day.day, 30));
                        break;
                    case "QUARTER_HOUR":
                        data.readings = PulseActivity.mergePulseLists(pulseDb.getIntervalAverages(day.year, day.month, day.day, 15), activityDb.getMinuteHeartAverages(day.year, day.month, day.day, 15));
                        break;
                    default:
                        // Minute mode joins both sources without averaging and then sorts them by
                        // timestamp, because they arrive as two separate lists.
                        data.readings = pulseDb.getPulsesOnDate(day.year, day.month, day.day);
                        data.readings.addAll(activityDb.getHeartActivitiesOnDate(day.year, day.month, day.day));
                        Collections.sort(data.readings, TIME_ORDER);
                        break;
                }
                if (!data.readings.isEmpty()) {
                    // For readings of 60, 72 and 90 the loop gives min 60, max 90 and a sum of
                    // 222. The integer average is 74; readings of 60 and 61 would give 60.
                    int sum = 0;
                    for (PulseReading reading : data.readings) {
                        data.min = Math.min(data.min, reading.getPulse());
                        data.max = Math.max(data.max, reading.getPulse());
                        sum += reading.getPulse();
                    }
                    data.avg = sum / data.readings.size();
                }
                if (withSteps) {
                    // The step chart's loader is run for the same day and mode, and only its chart
                    // periods are kept for drawing behind the pulse.
                    data.activity = StepChartFragment.StepChartAdapter.DayData.load(context, activityDb, day, normalize).chart;
                }
                return data;
            }

            public static final Comparator<PulseReading> TIME_ORDER = new Comparator<PulseReading>() {
                @Override
                public int compare(PulseReading lhs, PulseReading rhs) {
                    // Long.compare sorts ascending, so the earliest reading comes first.
                    return Long.compare(lhs.getTimestamp(), rhs.getTimestamp());
                }
            };
        }

        /**
         * A tap on the card opens the day's menu; the button opens the day's details.
         */
        public class PulseCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final PulseChartAdapter chartAdapter = PulseChartAdapter.this;
            public View card;
            public TextView titleText;
            public TextView minText;
            public TextView avgText;
            public TextView maxText;
            public PulseDailyAndDetailsChartsView chartView;
            public AppCompatImageButton menuButton;

            public PulseCardHolder(View view) {
                super(view);
                card = view.findViewById(R.id.card);
                titleText = view.findViewById(R.id.title_date);
                minText = view.findViewById(R.id.text_pulse_min);
                avgText = view.findViewById(R.id.text_pulse_avg);
                maxText = view.findViewById(R.id.text_pulse_max);
                chartView = view.findViewById(R.id.view_pulse_chart);
                menuButton = view.findViewById(R.id.button_menu);
                // The card and the menu button share one listener, and onClick tells them apart by
                // view id.
                card.setOnClickListener(this);
                menuButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // A negative position means the row no longer has a place in the adapter, for
                // example while it is being removed.
                if (getAdapterPosition() < 0 || fragmentRef == null || fragmentRef.get() == null) {
                    return;
                }
                final PulseFragment fragment = fragmentRef.get();
                if (v.getId() == R.id.card) {
                    PopupMenu menu = new PopupMenu(fragment.getContext(), menuButton);
                    menu.inflate(R.menu.menu_pulse_day);
                    // setForceShowIcon exists only from API 29, so older devices show the menu
                    // without icons.
                    if (Build.VERSION.SDK_INT >= 29) {
                        menu.setForceShowIcon(true);
                    }
                    menu.setOnMenuItemClickListener(new PulseMenuItemClickListener(this));
                    menu.show();
                    return;
                }
                final long now = System.currentTimeMillis();
                // A tap at time t sets the next allowed time to t + 1200 ms, so a second tap 500
                // ms later is ignored.
                if (now < fragment.lastClickTime) {
                    return;
                }
                fragment.lastClickTime = now + 1200L;
                Intent intent = new Intent(fragment.getActivity(), PulseDetailsActivity.class);
                // The day at the row's current adapter position is passed, not the one it was
                // first bound with.
                intent.putExtra("hu.selronia.mibandage.extra.PULSE_DETAILS_ARGUMENT", dates.get(getAdapterPosition()));
                intent.putExtra("hu.selronia.mibandage.extra.PULSE_DETAILS_ARGUMENT_PREMIUM", MainActivity2.premium);
                // onActivityResult matches request code 1 and reloads when NEED_REFRESH is set.
                fragment.startActivityForResult(intent, 1);
            }
        }
    }
}
