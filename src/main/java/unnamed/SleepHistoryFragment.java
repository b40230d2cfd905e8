/*
 * Lists one card per day of recorded activity, with that day's sleep summary. reloadData runs a
 * background load that reads the distinct days, newest first, into the adapter's days list and
 * builds SleepDay objects for at most four of them into a shared cache. Binding a row whose
 * SleepDay is missing or incomplete queues a per-day SleepLoadTask, which builds it and its
 * neighbour and then has the row rebound. Each SleepDay is seeded with the get-up time of the
 * entry before it and completed with times from the entry after it. onStart picks between a local
 * reload and a device fetch, and onDestroy cancels every task and drops views and data.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.SleepActivity;
import hu.selronia.mibandage.ui.SleepDailyAndDetailsChartsView;
import hu.selronia.mibandage.ui.SleepDetailsActivity;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the swipe-to-refresh listener, where a pull requests a device fetch instead of a
 * local reload.
 */
public final class SleepHistoryFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public SleepAdapter adapter;
    /**
     * The whole-list load started by reloadData. loadSleepData polls its cancelled flag to stop
     * early, and onDestroy cancels it with interruption.
     */
    public AsyncTask loadTask;
    /**
     * Per-day tasks that are queued or running, used only on the main thread. onDestroy sets it to
     * null, and reloadData and SleepLoadTask.onPostExecute treat that null as the sign that the
     * fragment is gone.
     */
    public ArrayDeque<SleepHistoryFragment.SleepLoadTask> pendingTasks = new ArrayDeque<>();
    /**
     * Earliest wall-clock time at which the next card click is accepted, not the time of the last
     * click.
     */
    public long lastClickTime;
    /**
     * Set when the details screen returns, so the next onStart skips both the reload and the
     * fetch, once.
     */
    public boolean needsReload = false;

    public SleepHistoryFragment() {
    }

    /**
     * Builds the SleepDay for one row off the main thread. The day comes through the constructor
     * so that equals and hashCode work before execution. The fragment and the row index arrive as
     * the two execute parameters.
     */
    public static class SleepLoadTask extends AsyncTask<Object, Void, SleepDay> {
        public SleepHistoryFragment fragment;
        public StepRecord day;
        public int dayIndex;

        public SleepLoadTask(StepRecord day) {
            this.day = day;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public SleepDay doInBackground(Object... params) {
            SleepDay sd = null;
            boolean loaded = false;
            // params[0] must be the fragment and params[1] a boxed Integer row index, as
            // onBindViewHolder passes them. This strong reference is dropped again in
            // onPostExecute or onCancelled.
            fragment = (SleepHistoryFragment) params[0];
            dayIndex = (Integer) params[1];
            // A task cancelled by reloadData before it started does no database work.
            if (isCancelled()) {
                return sd;
            }
            try {
                // Load and update the sleep day if it is not loaded yet
                sd = fragment.adapter.cache.get(day);
                if (sd == null) {
                    ArrayList<StepRecord> records;
                    // The activity's database is read on this background thread, and the cast
                    // requires the host activity to be a SleepActivity.
                    records = ((SleepActivity) fragment.getActivity()).sleepDatabase.getActivitiesOnDate(day.getYear(), day.getMonth(), day.getDay());
                    // Row 0 has no entry before it, so it is built without a get-up time. Every
                    // other row takes the get-up time of the entry at dayIndex - 1, which must
                    // already be cached; otherwise the exception falls into the catch below and
                    // the task yields null.
                    if (dayIndex == 0) {
                        sd = new SleepDay(fragment.getContext(), records);
                    } else {
                        StepRecord lastDay =  fragment.adapter.days.get(dayIndex-1);
                        SleepDay lastSd = fragment.adapter.cache.get(lastDay);
                        sd = new SleepDay(fragment.getContext(), records, lastSd.timeGetUp);
                    }
                    fragment.adapter.cache.put(day, sd);
                    loaded = true;
                }

                // If this is not the last day and the next day has no cached SleepDay object,
                // we create it, add it to the cache and re-load the current day with the
                // next day's go-to-bed and sleep start times.
                if (dayIndex < fragment.adapter.days.size() - 1) {
                    StepRecord nextDay = fragment.adapter.days.get(dayIndex+1);
                    SleepDay nextSd = fragment.adapter.cache.get(nextDay);
                    if (nextSd == null) {
                        ArrayList<StepRecord> records = ((SleepActivity) fragment.getActivity()).sleepDatabase.getActivitiesOnDate(nextDay.getYear(), nextDay.getMonth(), nextDay.getDay());
                        // The neighbour is seeded with this day's get-up time, and this day is
                        // then reloaded with the neighbour's go-to-bed and sleep-start times. For
                        // example, after a four-day eager load, row 3 finds itself cached but
                        // entry 4 missing, so only this branch runs: it builds entry 4 and
                        // completes row 3.
                        nextSd = new SleepDay(fragment.getContext(), records, sd.timeGetUp);
                        fragment.adapter.cache.put(nextDay, nextSd);
                        sd.load(fragment.getContext(), nextSd.timeGoToBed, nextSd.timeSleepStart);
                        loaded = true;
                    }
                }
            } catch (Exception e) {
                sd = null;
            }
            // A day that was already cached and needed no reload also yields null, so its row is
            // not notified again.
            return loaded ? sd : null;
        }

        @Override
        public void onPostExecute(SleepDay result) {
            // Skips everything once onDestroy has run. The task is removed before day is cleared
            // because removal calls equals, which reads day. Removing it also lets a later bind
            // queue the same day again.
            if (fragment.pendingTasks != null) {
                fragment.pendingTasks.remove(this);
                if (result != null) {
                    // dayIndex is the position at bind time, and notifying it makes
                    // onBindViewHolder read the now filled cache.
                    fragment.adapter.notifyItemChanged(dayIndex);
                }
            }
            fragment = null;
            day = null;
        }

        /**
         * Runs instead of onPostExecute when reloadData or onDestroy cancelled the task. The task
         * was already popped from pendingTasks, so only the references are dropped.
         */
        @Override
        public void onCancelled(SleepDay result) {
            fragment = null;
            day = null;
        }

        /**
         * Two tasks are equal when they are for the same day, so pendingTasks.contains rejects a
         * second task for a day that is already queued. The class check keeps subclasses from
         * matching.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (SleepLoadTask.class == obj.getClass()) {
                SleepLoadTask o = (SleepLoadTask)obj;
                return day.equals(o.day);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return day.hashCode();
        }
    }

    /**
     * Binds one card per entry of days except the last, reading SleepDay objects from cache and
     * queueing loads for those that are not ready.
     */
    public static class SleepAdapter extends RecyclerView.Adapter<SleepHistoryFragment.SleepAdapter.SleepViewHolder> {
        /**
         * Written by the load thread and by SleepLoadTask while the main thread reads it, hence a
         * concurrent map. It is keyed by StepRecord, so StepRecord equality decides cache hits.
         */
        public ConcurrentHashMap<StepRecord, SleepDay> cache = new ConcurrentHashMap<>();
        /**
         * loadSleepData does nothing unless this is true, and reloadData sets it before each load.
         */
        public boolean needsLoad = true;
        /**
         * Reused by every bind. Only year, month and day are set, so the time of day left in it
         * does not matter for the date-only format.
         */
        public Calendar calendar = GregorianCalendar.getInstance();
        /**
         * Weak so that the adapter does not keep the fragment alive; every use goes through get().
         */
        public WeakReference<SleepHistoryFragment> fragmentRef;
        /**
         * Days in query order, newest first, and index i here is also row i.
         */
        public ArrayList<StepRecord> days;
        public DateFormat timeFormat;

        public SleepAdapter(SleepHistoryFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
            days = new ArrayList<>();
            timeFormat = android.text.format.DateFormat.getTimeFormat(fragment.getContext());
        }

        /**
         * The last entry of days gets no row because each row needs the entry after it. For
         * example, 5 days give 4 rows and a single day gives none. days is null after onDestroy,
         * which yields 0.
         */
        @Override
        public int getItemCount() {
            if (days != null) {
                if (days.size() > 0)
                    return days.size()-1;
                else
                    return days.size();
            } else
                return 0;
        }

        @Override
        public void onBindViewHolder(SleepViewHolder viewHolder, final int position) {
            // Returns without binding when the fragment or its activity is gone, so the holder
            // keeps its old content.
            if (fragmentRef == null ||
                fragmentRef.get() == null) {
                return;
            }
            SleepHistoryFragment fragment = fragmentRef.get();
            SleepActivity activity = (SleepActivity)fragmentRef.get().getActivity();
            if (activity == null ||
                activity.isFinishing() ||
                activity.isDestroyed() ||
                activity.sleepDatabase == null) {

                return;
            }
            final StepRecord ar = days.get(position);
            String formattedDate;
            //noinspection MagicConstant
            calendar.set(Calendar.YEAR, ar.getYear());
            // Calendar.MONTH counts from 0, so a stored month of 3 becomes index 2, March.
            calendar.set(Calendar.MONTH, ar.getMonth() - 1);
            calendar.set(Calendar.DAY_OF_MONTH, ar.getDay());
            formattedDate = DateUtils.formatDateTime(fragment.getContext(),
                                                        calendar.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
            );
            viewHolder.titleText.setText(formattedDate);
            final SleepDay sd = cache.get(ar);

            // A SleepDay whose go-to-bed and sleep-start sleep-data times are both zero is also
            // handed to a task, which can complete it from the next entry. When that task finds
            // nothing left to build, the row is not notified, so the bind does not repeat
            // endlessly.
            if (sd == null ||
                    (sd.timeGoToBedSleepData == 0 && sd.timeSleepStartSleepData == 0)) {
                // If the sleep day is not loaded we schedule it for an async task
                // but we avoid double scheduling.
                SleepLoadTask newTask = new SleepLoadTask(ar);
                // contains matches by day through SleepLoadTask.equals, so a row that scrolls in
                // again while its task is pending does not start a second one.
                if (!fragment.pendingTasks.contains(newTask)) {
                    // The tasks run one after another on the serial executor.
                    newTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, fragment, position);
                    // Added right after starting, on the main thread; onPostExecute also runs on
                    // the main thread later, so it finds the task here to remove.
                    fragment.pendingTasks.add(newTask);
                }
                // The chart gets a null model until the task's notify rebinds this row.
                viewHolder.chartView.setActivityPeriodModels(null);
            } else {
                String timeInBedString = sd.formatTotalSleep(this.fragmentRef.get().getContext());
                viewHolder.lightDeepTitle.setText(timeInBedString);

                // Zero is taken as "no value" for each time below: its block is hidden or its text
                // is emptied.
                if (sd.timeGoToBedSleepData != 0) {
                    viewHolder.goToBedText.setText(timeFormat.format(sd.timeGoToBedSleepData));
                    viewHolder.goToBedLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.goToBedLayout.setVisibility(View.INVISIBLE);
                }
                if (sd.timeSleepStartSleepData != 0) {
                    viewHolder.sleepStartText.setText(timeFormat.format(sd.timeSleepStartSleepData));
                    viewHolder.sleepStartLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.sleepStartLayout.setVisibility(View.INVISIBLE);
                }

                // The time-in-bed range needs both the get-up time and the go-to-bed time.
                if (sd.timeGetUp != 0 && sd.timeGoToBedSleepData != 0) {
                    viewHolder.timeRangeText.setText(sd.formatTimeInBed(this.fragmentRef.get().getContext()));
                    viewHolder.timeRangeLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.timeRangeText.setText(null);
                    viewHolder.timeRangeLayout.setVisibility(View.INVISIBLE);
                }

                if (sd.timeSleepEnd != 0)
                    viewHolder.sleepEndText.setText(timeFormat.format(sd.timeSleepEnd));
                else
                    viewHolder.sleepEndText.setText(null);

                if (sd.timeGetUp != 0)
                    viewHolder.getUpText.setText(timeFormat.format(sd.timeGetUp));
                else
                    viewHolder.getUpText.setText(null);

                viewHolder.sleepSummaryText.setText(sd.formatDeepSleep(this.fragmentRef.get().getContext()));
                viewHolder.activitySummaryText.setText(sd.formatLightSleep(this.fragmentRef.get().getContext()));

                viewHolder.restTimeText.setText(SleepDay.formatDuration(
                                                this.fragmentRef.get().getContext(),
                                                sd.timeSleepRestInMillis));
                viewHolder.activeTimeText.setText(SleepDay.formatDuration(
                                                this.fragmentRef.get().getContext(),
                                                sd.timeSleepActiveInMillis));

                viewHolder.chartView.setActivityPeriodModels(sd);
            }
        }

        /**
         * Each new card is styled once here, not on every bind.
         */
        @Override
        public SleepViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflate
            View v = LayoutUtils.inflate(viewGroup,
                    R.layout.fragment_sleep_history_card_layout, viewGroup, false);
            // Now create an instance of our ViewHolder
            SleepViewHolder holder = new SleepViewHolder(v);
            UiUtils.styleCard(viewGroup.getContext(),
                    holder.card);
            return holder;
        }

        /**
         * Inner rather than static, so clicks can read the adapter's fragmentRef and days.
         */
        public class SleepViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public MaterialCardView card;
            public AppCompatImageView coordXImage;
            public AppCompatImageView coordYImage;
            public TextView titleText;
            public AppCompatImageView lightDeepImage;
            public TextView lightDeepTitle;
            public TextView timeRangeText;
            public LinearLayout timeRangeLayout;
            public LinearLayout goToBedLayout;
            public TextView goToBedText;
            public LinearLayout sleepStartLayout;
            public TextView sleepStartText;
            public TextView sleepEndText;
            public TextView getUpText;
            public TextView sleepSummaryText;
            public TextView activitySummaryText;
            public TextView restTimeText;
            public TextView activeTimeText;
            public SleepDailyAndDetailsChartsView chartView;
            public AppCompatImageButton menuButton;


            public SleepViewHolder(View v) {
                super(v);

                card = v.findViewById(R.id.card);
                coordXImage = v.findViewById(R.id.image_coord_x);
                coordYImage = v.findViewById(R.id.image_coord_y);
                titleText = v.findViewById(R.id.title_time);
                lightDeepImage = v.findViewById(R.id.image_light_and_deep);
                lightDeepTitle = v.findViewById(R.id.title_light_and_deep);
                timeRangeText = v.findViewById(R.id.text_time_range);
                timeRangeLayout = v.findViewById(R.id.layout_time_range);
                goToBedLayout = v.findViewById(R.id.layout_go_to_bed);
                goToBedText = v.findViewById(R.id.text_go_to_bed_time);
                sleepStartLayout = v.findViewById(R.id.layout_sleep_start);
                sleepStartText = v.findViewById(R.id.text_sleep_start_time);
                sleepEndText = v.findViewById(R.id.text_sleep_end_time);
                getUpText = v.findViewById(R.id.text_go_up_time);
                sleepSummaryText = v.findViewById(R.id.text_sleep_sum);
                activitySummaryText = v.findViewById(R.id.text_activity_sum);
                restTimeText = v.findViewById(R.id.text_rest_time);
                activeTimeText = v.findViewById(R.id.text_active_time);

                card.setOnClickListener(this);
                chartView = v.findViewById(R.id.view_sleep_chart);
                menuButton = (AppCompatImageButton) v.findViewById(R.id.button_menu);
                menuButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                StepRecord ar;
                switch (v.getId()) {
                    case R.id.card:
                        // -1 means the holder has no position, as during removal or before a
                        // pending layout.
                        if (getAdapterPosition() <= -1)
                            return; // No valid adapter position was found
                        if (fragmentRef == null ||
                                fragmentRef.get() == null ||
                                days.isEmpty())
                            return;
                        // Ignore repeated clicks until the delay has passed
                        long currentTime = System.currentTimeMillis();
                        // A click at time 10000 sets the next allowed time to 11200, so clicks in
                        // the next 1200 ms are dropped.
                        if (currentTime < fragmentRef.get().lastClickTime)
                            return;
                        fragmentRef.get().lastClickTime = currentTime + 1200L;

                        // The adapter position indexes days directly, because rows map one to one
                        // onto its leading entries.
                        ar = days.get(getAdapterPosition());
                        if (ar != null) {
                            Intent intent = new Intent((SleepActivity) fragmentRef.get().getActivity(),
                                    SleepDetailsActivity.class);
                            intent.putExtra("hu.selronia.mibandage.extra.SLEEP_DETAILS_ARGUMENT", ar);
                            intent.putExtra("hu.selronia.mibandage.extra.SLEEP_DETAILS_ARGUMENT_PREMIUM", MainActivity2.premium);
                            // Prepare the transition of the shared elements
                            Pair<View, String> p1 = new Pair<>(chartView, "sleep_chart_image");
                            Pair<View, String> p2 = new Pair<>(titleText, "sleep_card_title");
                            Pair<View, String> p3 = new Pair<>(menuButton, "sleep_card_image_menu_zoom");
                            Pair<View, String> p4 = new Pair<>(coordXImage, "sleep_card_image_coord_x");
                            Pair<View, String> p5 = new Pair<>(coordYImage, "sleep_card_image_coord_y");
                            Pair<View, String> p6 = new Pair<>(lightDeepImage, "sleep_card_sleep_light_and_deep_image");
                            Pair<View, String> p7 = new Pair<>(lightDeepTitle, "sleep_card_sleep_light_and_deep_title");

                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                    fragmentRef.get().getActivity(), p1, p2, p3, p4, p5, p6, p7);
                            // Request code 1 is the one onActivityResult watches to mark the list
                            // for one skipped onStart.
                            fragmentRef.get().startActivityForResult(intent, 1, options.toBundle());
                        }
                        break;
                    case R.id.button_menu:
                            PopupMenu menu = new PopupMenu(fragmentRef.get().getContext(), v);
                            menu.inflate(R.menu.spoiler_settings_menu);
                            // Since: 29
                            if (Build.VERSION.SDK_INT >= 29)
                                menu.setForceShowIcon(true);
                            menu.setOnMenuItemClickListener(new SleepMenuListener(this));
                            menu.show();
                        break;
                }
            }
        }

        /**
         * Runs on the reloadData background thread. It replaces days with the query result, clears
         * the cache, builds the leading days, then completes each built day except the last with
         * the next one's times.
         */
        public void loadSleepData() {

            if (needsLoad) {
                ActivityDatabase db = ((SleepActivity) fragmentRef.get().getActivity()).sleepDatabase;
                ArrayList<StepRecord> uniqueDays = new ArrayList<>();
                // Distinct days that have activity data, newest first
                SupportSQLiteDatabase database = db.dbHelper.getReadableDatabase();
                SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder("activity");
                builder.distinct();
                builder.columns(new String[]{"year", "month", "day"});
                builder.orderBy("time DESC");
                SupportSQLiteQuery query = builder.create();
                Cursor cursor = database.query(query);
                // On an empty result moveToFirst leaves the cursor after the last row, so the loop
                // adds nothing and days ends up empty.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    uniqueDays.add(new StepRecord(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)));
                    cursor.moveToNext();
                }
                cursor.close();
                days.clear();
                days.addAll(uniqueDays);

                // SleepDay objects from an earlier load are dropped, because the rows they
                // belonged to may have moved.
                cache.clear();

                // At most four days are built eagerly: with 10 days cnt stays 4, and with 2 days
                // it becomes 2. Later rows are built by SleepLoadTask when they are bound.
                int cnt = 4;
                if (uniqueDays.size() < cnt)
                    cnt = uniqueDays.size();
                for (int i = 0; i < cnt; i++) {
                    // Stop when the fragment is gone or the load was cancelled
                    if (fragmentRef.get() == null
                            || fragmentRef.get() == null
                            || fragmentRef.get().loadTask.isCancelled())
                        break;

                    StepRecord day = uniqueDays.get(i);
                    SleepDay sd = cache.get(day);
                    if (sd == null) {
                        ArrayList<StepRecord> records =
                                ((SleepActivity) fragmentRef.get().getActivity()).sleepDatabase.getActivitiesOnDate(day.getYear(), day.getMonth(), day.getDay());
                        if (i == 0) {
                            // This is the latest day (as unique days are ordered by time descending)
                            sd = new SleepDay(fragmentRef.get().getContext(), records);
                        } else {
                            // Day i - 1 was built in the previous pass, so its get-up time is
                            // available to seed day i.
                            StepRecord lastDay = uniqueDays.get(i - 1);
                            SleepDay lastSd = cache.get(lastDay);
                            sd = new SleepDay(fragmentRef.get().getContext(), records, lastSd.timeGetUp);
                        }
                        cache.put(day, sd);
                    }
                }

                // Checked again so that a cancelled load skips the completing pass.
                if (fragmentRef.get() == null
                        || fragmentRef.get().loadTask.isCancelled())
                    return;

                // The cache holds the days built above. With four days, i runs 0, 1, 2, and day 3
                // is left for SleepLoadTask to complete with entry 4. With one day the loop does
                // not run.
                for (int i = 0; i < cache.size() - 1; i++) {
                    // The next day is needed to complete the data
                    SleepDay sd = cache.get(uniqueDays.get(i));
                    SleepDay nextSd = cache.get(uniqueDays.get(i + 1));
                    sd.load(fragmentRef.get().getContext(), nextSd.timeGoToBed, nextSd.timeSleepStart);
                }
            }
        }

    }

    /**
     * A pull never reloads from the database directly, and the spinner is stopped at once. If
     * Bluetooth exists but is off, the user is asked to turn it on (request 100) and no fetch
     * starts. With no Bluetooth adapter at all, the fetch is still requested.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(false);
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null && !btAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 100);
            return;
        }

        SleepActivity a = (SleepActivity)getActivity();
        a.maybeStartFetch(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recyclerView = getView().findViewById(R.id.activity_recycler_view);
        swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeColors(UiUtils.getAccentColor(getContext()));
        swipeRefresh.setProgressBackgroundColorSchemeColor(UiUtils.getWindowBackgroundColor(getActivity(), getSharedPrefs()));
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Together with the prefetch count and the view cache of seven, this keeps recently bound
        // cards around, so scrolling back a short way need not bind them and queue loads again.
        linearLayoutManager.setRecycleChildrenOnDetach(true);
        linearLayoutManager.setInitialPrefetchItemCount(6);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setItemViewCacheSize(7);

        // The adapter reads the fragment's context for its time format, so it is created only once
        // the activity exists.
        adapter = new SleepAdapter(this);
        recyclerView.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the details screen opened from a card.
        if (requestCode == 1) {
            getActivity().invalidateOptionsMenu();
            needsReload = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_sleep_history, container, false);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the load thread, and loadSleepData also checks this task's
        // cancelled flag between days.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Queued tasks are popped and cancelled so that none of them delivers to this fragment.
        if (pendingTasks != null) {
            while(!pendingTasks.isEmpty()) {
                SleepLoadTask task = pendingTasks.pop();
                task.cancel(true);
            }
            pendingTasks = null;
        }

        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(null);
            swipeRefresh = null;
        }

        // days and cache are emptied before the adapter is dropped, and getItemCount copes with
        // days being null.
        if (adapter != null) {
            adapter.days.clear();
            adapter.days.trimToSize();
            adapter.days = null;
            adapter.cache.clear();
            adapter.cache = null;
            adapter.timeFormat = null;
            adapter.calendar = null;
            adapter = null;
        }

        // Unbind all references
        if (recyclerView != null) {
            // Only holders that are currently attached are walked. Each is cast to
            // SleepViewHolder, and its chart is asked to release its resources.
            final int max = recyclerView.getChildCount();
            for (int i = 0; i < max; ++i) {
                RecyclerView.ViewHolder holder =
                        recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                SleepAdapter.SleepViewHolder vh = (SleepAdapter.SleepViewHolder) holder;
                vh.card = null;
                vh.titleText = null;
                vh.coordXImage = null;
                vh.coordYImage = null;
                vh.lightDeepImage = null;
                vh.lightDeepTitle = null;
                vh.timeRangeText = null;
                vh.goToBedLayout = null;
                vh.goToBedText = null;
                vh.sleepStartLayout = null;
                vh.sleepStartText = null;
                vh.sleepEndText = null;
                vh.getUpText = null;
                vh.sleepSummaryText = null;
                vh.activitySummaryText = null;
                vh.restTimeText = null;
                vh.activeTimeText = null;

                if (vh.chartView != null) {
                    vh.chartView.releaseResources();
                    vh.chartView = null;
                }

                vh.menuButton = null;
            }
        }
        recyclerView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences prefs = getSharedPrefs();
        String miBandAddress = prefs.getString("pref_mi_band_mac_address", null);

        MainActivity2 activity = (MainActivity2)getActivity();
        TabLayout tabLayout = activity.findViewById(R.id.tabs);

        // Any one of these conditions skips the fetch: another tab is selected, no band address is
        // saved, there is no premium, or the details screen has just returned. For example, coming
        // back from details sets needsReload, so neither a reload nor a fetch runs and the flag is
        // cleared.
        if (tabLayout.getSelectedTabPosition() != 0 ||
                miBandAddress == null ||
                !((MainActivity2) getActivity()).isPremium() ||
                needsReload) {
            // Without the fetch, the list is loaded from the database as it is.
            if (!needsReload) reloadData(true);
            needsReload = false;
            return;
        }

        // Otherwise the fetch path is taken, and no local reload is started here.
        SleepActivity a = (SleepActivity)getActivity();
        a.maybeStartFetch(false);
    }

    /**
     * refresh decides whether the list is notified when the load ends. The guard returns early
     * once the fragment is detached, is being removed, or has been destroyed (adapter or
     * pendingTasks is null).
     */
    public void reloadData(final boolean refresh) {
        if (!isAdded() ||
                isRemoving() ||
                adapter == null ||
                pendingTasks == null) {
            return;
        }

        final ContentLoadingProgressBar progressBar =
                (ContentLoadingProgressBar)getActivity().findViewById(R.id.progress_bar);
        final View contentView = getActivity().findViewById(R.id.content);

        // Pending per-day tasks are cancelled without interruption, since their rows are about to
        // be rebuilt from a fresh cache. A task that is already running finishes its work but
        // reports through onCancelled and notifies nothing.
        while(!pendingTasks.isEmpty()) {
            SleepLoadTask task = pendingTasks.pop();
            task.cancel(false);
        }

        (loadTask = new AsyncTask() {
            @Override
            public Object doInBackground(Object[] params) {
                // Exceptions are swallowed so that a failed load still reaches onPostExecute and
                // restores the content view.
                try {
                    SleepAdapter adapter = SleepHistoryFragment.this.adapter;
                    adapter.needsLoad = true;
                    adapter.loadSleepData();
                } catch (Exception e) {
                }
                // The field read here is null if onDestroy has run, which onPostExecute checks.
                return SleepHistoryFragment.this.adapter;
            }

            @Override
            public void onPreExecute() {
                // The content is hidden behind the progress bar while days and cache are being
                // replaced.
                contentView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.show();
            }
            @Override
            public void onCancelled(Object result) {
                // A cancelled load only restores the views, and the list is not notified.
                SleepAdapter adapter = (SleepAdapter) result;

                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPostExecute(Object result) {
                SleepAdapter adapter = (SleepAdapter) result;
                // With refresh false the data is replaced but the list is not told, so rows update
                // only on their next bind.
                if (adapter != null && refresh) {
                    adapter.notifyDataSetChanged();
                }
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
            }
        }).execute();
    }
}
