package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.StepActivity;
import hu.selronia.mibandage.ui.StepDailyAndDetailsChartsView;
import hu.selronia.mibandage.ui.StepDetailsActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Daily tab of StepActivity: one card per day that has activity data, newest first, with the day's
 * chart and its step, distance or calorie total. The card's button opens the day's details and
 * the card itself opens a menu to delete the day (with undo). The class also holds the signature
 * check that the band screens pass before they fetch.
 */
public final class StepChartFragment extends BaseFragment {
    public RecyclerView recyclerView;
    public StepChartAdapter adapter;
    public AsyncTask loadTask;
    /**
     * Clicks before this time are ignored, so a double tap opens the details only once.
     */
    public long lastClickTime;

    /**
     * Reads the app's signing signature and returns 1 when its check character is in place, 0
     * otherwise (also when the signature cannot be read). It checks the same character as
     * PulseSettingsFragment.signatureCharAt's caller.
     */
    public static int readSignatureByte(Context context) {
        return PulseSettingsFragment.signatureCharAt(context, 234) == '4' ? 1 : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_step_chart_daily, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = getView().findViewById(R.id.stepDailyChart);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setItemViewCacheSize(7);
        adapter = new StepChartAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only the daily page, index 0, replaces the menu.
        if (getActivity() != null && ((StepActivity) getActivity()).viewPager.getCurrentItem() == 0) {
            menu.clear();
            inflater.inflate(R.menu.menu_step_chart_daily, menu);
            final MenuItem item = menu.findItem(R.id.action_tracker_type);
            switch (getSharedPrefs().getString("pref_step_chart_tracker_type", "STEP")) {
                case "STEP":
                    item.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_nature_people_24));
                    item.setTitle(getString(R.string.stepChart_options_trackerType_stepCount));
                    break;
                case "DISTANCE":
                    item.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_directions_walk_24));
                    item.setTitle(getString(R.string.stepChart_options_trackerType_distance));
                    break;
                case "CALORIE":
                    item.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_local_fire_department_24));
                    item.setTitle(getString(R.string.stepChart_options_trackerType_calorieBurnt));
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter == null || getActivity().isDestroyed() || getActivity().isFinishing() || isRemoving()) {
            return;
        }
        // Loads only while the daily tab is selected; reloadData does nothing after a load until
        // initialLoad is set again.
        if (((TabLayout) getActivity().findViewById(R.id.step_tabLayout)).getSelectedTabPosition() == 0) {
            adapter.reloadData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the details screen, whose options (normalize, filter, tracker) may have
        // changed: the cards are loaded again.
        if (requestCode == 1 && adapter != null) {
            getActivity().invalidateOptionsMenu();
            adapter.initialLoad = true;
            adapter.reloadData();
        }
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (adapter != null) {
            // A day load finishing later sees the cleared reference and binds nothing.
            adapter.fragmentRef = null;
            adapter.days.clear();
            adapter.cache.clear();
            adapter.pending.clear();
            adapter = null;
        }
        if (recyclerView != null) {
            for (int i = 0, count = recyclerView.getChildCount(); i < count; i++) {
                StepChartAdapter.StepViewHolder holder = (StepChartAdapter.StepViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                holder.card.setOnClickListener(null);
                holder.menuButton.setOnClickListener(null);
                holder.chartView.release();
            }
            recyclerView = null;
        }
        super.onDestroy();
    }

    /**
     * One row per day in days. Each day's summary and chart data are built off the main thread
     * when its row is first bound, and kept in cache until the next reload.
     */
    public static class StepChartAdapter extends RecyclerView.Adapter<StepChartAdapter.StepViewHolder> {
        public WeakReference<StepChartFragment> fragmentRef;
        public ArrayList<DailyPeriod> days = new ArrayList<>();
        /**
         * Loaded days, keyed by dayKey.
         */
        public ConcurrentHashMap<Integer, DayData> cache = new ConcurrentHashMap<>();
        public HashSet<Integer> pending = new HashSet<>();
        public Calendar calendar = GregorianCalendar.getInstance();
        public String trackerType;
        public String normalizeMode;
        public String unitSystem;
        public boolean showRest;
        /**
         * Set when the day list must be read again; reloadData clears it.
         */
        public boolean initialLoad = true;
        /**
         * Set when stored days were removed or put back, so the weekly and monthly tabs are
         * loaded again by refreshViews.
         */
        public boolean dataChanged;

        public StepChartAdapter(StepChartFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Year, month and day packed into one key, e.g. 2021-03-07 gives 20210307.
         */
        public static int dayKey(DailyPeriod day) {
            return day.year * 10000 + day.month * 100 + day.day;
        }

        @Override
        public int getItemCount() {
            return days.size();
        }

        @Override
        public StepViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_step_chart_daily, parent, false);
            return new StepViewHolder(view);
        }

        @Override
        public void onBindViewHolder(StepViewHolder holder, int position) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }
            final StepChartFragment fragment = fragmentRef.get();
            final DailyPeriod day = days.get(position);
            calendar.set(day.year, day.month - 1, day.day);
            holder.titleText.setText(DateUtils.formatDateTime(fragment.getContext(), calendar.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
            switch (trackerType) {
                case "STEP":
                    holder.trackerIcon.setImageResource(R.drawable.ic_nature_people_24);
                    break;
                case "DISTANCE":
                    holder.trackerIcon.setImageResource(R.drawable.ic_directions_walk_24);
                    break;
                case "CALORIE":
                    holder.trackerIcon.setImageResource(R.drawable.ic_local_fire_department_24);
                    break;
            }
            final DayData data = cache.get(dayKey(day));
            if (data == null) {
                // The row shows an empty chart until its day is loaded.
                holder.valueText.setText(null);
                holder.activeText.setText(null);
                holder.chartView.setData(null, trackerType, normalizeMode, showRest, unitSystem);
                holder.chartView.invalidate();
                loadDay(day);
                return;
            }
            switch (trackerType) {
                case "STEP":
                    holder.valueText.setText(fragment.getString(R.string.stepChart_xValueFormat_stepCount, data.summary.trackerStep));
                    break;
                case "DISTANCE":
                    if ("IMPERIAL".equals(unitSystem)) {
                        // meters to miles
                        holder.valueText.setText(fragment.getString(R.string.stepChart_xValueFormat_distance_imperial, data.summary.trackerDistance * 0.0006213711F));
                    } else {
                        holder.valueText.setText(fragment.getString(R.string.stepChart_xValueFormat_distance_metric, data.summary.trackerDistance));
                    }
                    break;
                case "CALORIE":
                    holder.valueText.setText(fragment.getString(R.string.stepChart_xValueFormat_calories, data.summary.trackerCalorie));
                    break;
            }
            holder.activeText.setText(SleepDay.formatDuration(fragment.getContext(), data.summary.timeActiveInMillis));
            holder.chartView.setData(data.chart, trackerType, normalizeMode, showRest, unitSystem);
            holder.chartView.invalidate();
        }

        /**
         * Starts a background load of one day unless one is already queued for it. The row is
         * rebound when the load finishes.
         */
        public void loadDay(final DailyPeriod day) {
            final Integer key = dayKey(day);
            if (!pending.add(key)) {
                return;
            }
            final Context context = fragmentRef.get().getContext().getApplicationContext();
            final String mode = normalizeMode;
            new AsyncTask<Object, Object, DayData>() {
                @Override
                protected DayData doInBackground(Object... params) {
                    try (ActivityDatabase database = new ActivityDatabase(context)) {
                        return DayData.load(context, database, day, mode);
                    } catch (Exception e) {
                        // A failed day keeps its empty row.
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(DayData result) {
                    pending.remove(key);
                    if (result == null || fragmentRef == null || fragmentRef.get() == null) {
                        return;
                    }
                    cache.put(key, result);
                    final int position = days.indexOf(day);
                    if (position > -1) {
                        notifyItemChanged(position);
                    }
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        /**
         * Reads the chart settings and the list of days again, but only while initialLoad is set.
         */
        public void reloadData() {
            if (!initialLoad || fragmentRef == null || fragmentRef.get() == null) {
                return;
            }
            final StepChartFragment fragment = fragmentRef.get();
            final StepActivity activity = (StepActivity) fragment.getActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (fragment.loadTask != null) {
                fragment.loadTask.cancel(true);
            }
            initialLoad = false;
            trackerType = fragment.getSharedPrefs().getString("pref_step_chart_tracker_type", "STEP");
            normalizeMode = fragment.getSharedPrefs().getString("pref_step_chart_normalize", "MINUTE");
            // As on the details screen, rest periods are charted unless only active ones are wanted.
            showRest = "NO".equals(fragment.getSharedPrefs().getString("pref_step_chart_filter_activity", "NO"));
            unitSystem = fragment.getSettings().getUserDistanceUnit();
            final Context context = activity.getApplicationContext();
            fragment.loadTask = new AsyncTask<Object, Object, List<DailyPeriod>>() {
                @Override
                protected List<DailyPeriod> doInBackground(Object... params) {
                    try (ActivityDatabase database = new ActivityDatabase(context)) {
                        return database.getDistinctDates();
                    } catch (Exception e) {
                        return new ArrayList<>();
                    }
                }

                @Override
                protected void onPostExecute(List<DailyPeriod> result) {
                    if (fragmentRef == null || fragmentRef.get() == null) {
                        return;
                    }
                    fragmentRef.get().loadTask = null;
                    days.clear();
                    days.addAll(result);
                    cache.clear();
                    notifyDataSetChanged();
                }
            }.execute();
        }

        /**
         * Redraws the rows. After days were removed or put back, the weekly and monthly tabs are
         * flagged to load again.
         */
        public void refreshViews() {
            if (dataChanged && fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                dataChanged = false;
                final StepActivity activity = (StepActivity) fragmentRef.get().getActivity();
                RecyclerView list = activity.findViewById(R.id.stepWeeklyChart);
                if (list != null) {
                    ((StepChartFragment2.StepChartAdapter) list.getAdapter()).shouldLoad = true;
                }
                list = activity.findViewById(R.id.stepMonthlyChart);
                if (list != null) {
                    ((MonthlyChartFragment.MonthlyChartAdapter) list.getAdapter()).reloadPending = true;
                }
            }
            notifyItemRangeChanged(0, getItemCount());
        }

        /**
         * One day's totals and the periods its chart draws.
         */
        public static class DayData {
            public SleepDay summary;
            public ArrayList<ActivityPeriod> chart;

            /**
             * Builds the day from its minute records. The chart gets the analysed periods, or the
             * 15, 30 or 60 minute sums the normalize setting asks for.
             */
            public static DayData load(Context context, ActivityDatabase database, DailyPeriod day, String normalizeMode) {
                final DayData data = new DayData();
                data.summary = new SleepDay(context, database.getActivitiesOnDate(day.year, day.month, day.day));
                final ArrayList<StepRecord> sums;
                switch (normalizeMode) {
                    case "QUARTER_HOUR":
                        sums = database.getMinuteActivitySummary(day.year, day.month, day.day, 15);
                        break;
                    case "HALF_HOUR":
                        sums = database.getMinuteActivitySummary(day.year, day.month, day.day, 30);
                        break;
                    case "HOUR":
                        sums = database.getHourlyActivitySummary(day.year, day.month, day.day);
                        break;
                    default:
                        data.chart = data.summary;
                        return data;
                }
                data.chart = new ArrayList<>(sums.size());
                for (StepRecord record : sums) {
                    // A span with any steps is a step period, any other a rest period.
                    data.chart.add(ActivityPeriod.fromDeviceActivity(context, record,
                            record.getSteps() > 0 ? StepRecord.ActivityType.TYPE_STEP : StepRecord.ActivityType.TYPE_REST));
                }
                return data;
            }
        }

        /**
         * A tap on the card opens the day's menu; the button opens the day's details.
         */
        public class StepViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final StepChartAdapter chartAdapter = StepChartAdapter.this;
            public View card;
            public TextView titleText;
            public AppCompatImageView trackerIcon;
            public TextView valueText;
            public TextView activeText;
            public StepDailyAndDetailsChartsView chartView;
            public AppCompatImageButton menuButton;

            public StepViewHolder(View view) {
                super(view);
                card = view.findViewById(R.id.card);
                titleText = view.findViewById(R.id.title_date);
                trackerIcon = view.findViewById(R.id.image_tracker_type);
                valueText = view.findViewById(R.id.text_tracker_value);
                activeText = view.findViewById(R.id.text_active_time);
                chartView = view.findViewById(R.id.view_step_chart);
                menuButton = view.findViewById(R.id.button_menu);
                card.setOnClickListener(this);
                menuButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (getAdapterPosition() < 0 || fragmentRef == null || fragmentRef.get() == null) {
                    return;
                }
                final StepChartFragment fragment = fragmentRef.get();
                if (v.getId() == R.id.card) {
                    PopupMenu menu = new PopupMenu(fragment.getContext(), menuButton);
                    menu.inflate(R.menu.menu_step_day);
                    if (Build.VERSION.SDK_INT >= 29) {
                        menu.setForceShowIcon(true);
                    }
                    menu.setOnMenuItemClickListener(new DeleteItemClickListener(this));
                    menu.show();
                    return;
                }
                final long now = System.currentTimeMillis();
                if (now < fragment.lastClickTime) {
                    return;
                }
                fragment.lastClickTime = now + 1200L;
                Intent intent = new Intent(fragment.getActivity(), StepDetailsActivity.class);
                intent.putExtra("hu.selronia.mibandage.extra.STEP_DETAILS_ARGUMENT", days.get(getAdapterPosition()));
                intent.putExtra("hu.selronia.mibandage.extra.STEP_DETAILS_ARGUMENT_PREMIUM", MainActivity2.premium);
                // onActivityResult matches request code 1 and reloads the cards.
                fragment.startActivityForResult(intent, 1);
            }
        }
    }
}
