/*
 * Shows battery charging history as a newest-first list, with a chart of the battery curve for the
 * selected entry. onViewCreated opens StepDatabaseHelper, wires the zoom button and charts, sets
 * up the RecyclerView with the ItemHolder adapter and starts HistoryLoadTask. ItemHolder keeps
 * entries in a SortedList, works out each row's duration and progress against the longest gap, and
 * on selection queries the step table to fill the chart in binding.time2. The database field is
 * shared by fragment and adapter: it is opened in onViewCreated and onStart and closed in onStop
 * and onDestroy, so adapter code checks it for null. A settings dialog opened from the options
 * menu reports back through onActivityResult with request code 5.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.SortedList;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.UIBroadcastReceiver;
import hu.selronia.mibandage.ui.BatteryDetailsActivity;
import hu.selronia.mibandage.ui.BatteryDetailsChartsView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Fragment that shows a list of charging and discharging events
 */
public final class ClickHandler extends BaseFragment {
    /**
     * Data-bound views of fragment_battery_details, set in onCreateView; toggleZoom and the
     * adapter use it to reach the chart (time2), chartScroll and titleText.
     */
    public BatteryDetailsBinding binding;
    /**
     * Set in onViewCreated and nulled in onDestroy; the delete handler reaches it through the
     * adapter's fragment reference to refresh dividers.
     */
    public RecyclerView recyclerView;
    /**
     * Set in onViewCreated; onDestroy empties and nulls its items, so a later getItemCount returns
     * 0.
     */
    public ItemHolder adapter;

    /**
     * Shared with the adapter, which reads battery records and step rows through it; it is null
     * between onStop and the next onStart, which is why loadChartData checks it.
     */
    public StepDatabaseHelper database;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Code 5 is the value handed to the settings dialog in onOptionsItemSelected, both in its
        // argument bundle and through setTargetFragment, so that dialog's result arrives here.
        switch (requestCode) {
            case 5:
                // Acts only on a confirmed result, and only when the stored preferences show a
                // connection since the last disconnect; any other result is ignored.
                if (resultCode == Activity.RESULT_OK
                        && UIBroadcastReceiver.wasConnectedAfterLastDisconnect(getSharedPrefs())) {
                    // Removes the stored last-notification time, then asks MiBandIntentService for
                    // battery and tracker data through the application context, which outlives
                    // this fragment.
                    getSettings().removeKey("pref_battery_last_notification_time");
                    MiBandIntentService.requestBatteryAndTracker(getContext().getApplicationContext());
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the battery_module menu with its
        // settings item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.battery_module, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = (BatteryDetailsBinding) DataBindingUtil
                .inflate(inflater, R.layout.fragment_battery_details, container, false);
        // Ties the binding's observation to the view lifecycle rather than the fragment's, because
        // the fragment can outlive its view.
        binding.setLifecycleOwner(this.getViewLifecycleOwner());

        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        // Breaks the adapter's links back to this fragment and releases its entries; after this
        // the adapter reports zero items.
        if (adapter != null) {
            adapter.fragmentRef = null;
            adapter.items.clear();
            adapter.items = null;
            adapter = null;
        }

        if (null != recyclerView) {
            // Clears each visible row's click listener and view references; the cast relies on
            // every child having been created by ItemHolder.onCreateViewHolder.
            for (int i = 0, c = recyclerView.getChildCount(); i < c; i++) {
                ItemHolder.HistoryViewHolder viewHolder = (ItemHolder.HistoryViewHolder)
                        recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                viewHolder.itemView.setOnClickListener(null);
                viewHolder.timeText = null;
                viewHolder.durationText = null;
                viewHolder.levelIcon = null;
                viewHolder.levelText = null;
                viewHolder.levelBadge = null;
                viewHolder.chargingIcon = null;
                viewHolder.chargingText = null;
                viewHolder.chargingBadge = null;
            }
        }

        recyclerView = null;

        // Closes the helper if it is still open; when onStop has already run, the field is null
        // and this is skipped.
        if (database != null) {
            database.close();
            database = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mi_battery_settings:
                // Looks up a dialog already shown under the class's simple name, so repeated taps
                // don't stack a second copy.
                final ActionSettingsDialog dialog = (ActionSettingsDialog) getActivity()
                        .getSupportFragmentManager()
                        .findFragmentByTag(ActionSettingsDialog.class.getSimpleName());

                if (null == dialog) {
                    // Showing a dialog while the fragment isn't resumed, or while its activity is
                    // going away, risks a state-loss exception, so the tap is consumed and nothing
                    // is shown.
                    if (!isResumed() || isRemoving() || getActivity() == null
                            || getActivity().isDestroyed() || getActivity().isFinishing()) {
                        return true;
                    }

                    final ActionSettingsDialog settingsDialog = new ActionSettingsDialog();
                    Bundle bundle = new Bundle();
                    // The same request code 5 goes in the arguments and in the target request
                    // code; onActivityResult matches on this value.
                    bundle.putInt("hu.selronia.mibandage.action.REQUEST_CODE", 5);
                    settingsDialog.setArguments(bundle);
                    settingsDialog.setTargetFragment(this, 5);
                    settingsDialog
                            .show(getActivity().getSupportFragmentManager(), ActionSettingsDialog.class.getSimpleName());
                }
                // Returns true whether a new dialog was shown, one already existed, or the guard
                // stopped it.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onViewCreated runs before onStart and has already opened the helper, so in practice this
        // only reopens it after onStop has closed it.
        if (database == null) {
            database = new StepDatabaseHelper(getContext());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Because the helper is closed on stop, database is null while the fragment is stopped,
        // and adapter paths that need it must check for null.
        if (database != null) {
            database.close();
            database = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Opened unconditionally before onStart runs, so the first onStart keeps this instance.
        database = new StepDatabaseHelper(getContext());

        binding.imageButton.setOnClickListener(new ViewClickListener(this));

        // time1 is only set to show its legend here; time2 is the chart that loadChartData fills
        // and toggleZoom resizes.
        binding.time1.setShowLegend(true);

        binding.time2.setOnClickListener(new ButtonClickListener(this));

        recyclerView = getView().findViewById(R.id.recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end fills the list from the bottom of the view, so a short list sits
        // against the bottom edge.
        mLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        // Keeps up to 14 off-screen rows bound before they go back to the recycled pool.
        recyclerView.setItemViewCacheSize(14);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecoration =
                new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);
        adapter = new ItemHolder(this);
        // Stable ids come from getItemId, which returns each entry's database id.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        Activity context = getActivity();

        // The progress bar and layout are looked up in the activity's view tree, not in this
        // fragment's, and passed to HistoryLoadTask together with the fragment.
        ContentLoadingProgressBar progressBar = context.findViewById(R.id.progress_small);
        View findViewById = context.findViewById(R.id.linearLayout);

        new HistoryLoadTask(ClickHandler.this, findViewById, progressBar).execute();
    }

    /**
     * The button's selected state is the zoom flag: unselected means the normal chart, and
     * selected means time2 is drawn zoomed in inside chartScroll.
     */
    public final void toggleZoom() {
        final AppCompatImageButton button = binding.imageButton;
        if (!button.isSelected()) {
            button.setSelected(true);
            button.setImageResource(R.drawable.ic_zoom_out_black);
            binding.time2.setShowDataZoomIn(true);
            binding.time2.requestLayout();
            // Posted so the scroll runs after the layout pass started by requestLayout has given
            // the zoomed chart its new width; reading the width right away would return the old
            // one.
            binding.chartScroll.post(new Runnable() {
                @Override
                public void run() {
                    int chartWidth = binding
                            .chartScroll.getChildAt(0).getWidth();

                    // Centers the viewport on the chart: a 2000 px child in an 800 px scroll view
                    // scrolls to 1000 - 400 = 600.
                    binding.chartScroll.scrollTo(
                            (chartWidth / 2) - (binding.chartScroll.getWidth() / 2)
                            , 0);
                }
            });
        } else {
            // Zooming out leaves the scroll position as it is; only the icon, the chart flag and
            // the layout are reset.
            button.setSelected(false);
            button.setImageResource(R.drawable.ic_zoom_in_black);
            binding.time2.setShowDataZoomIn(false);
            binding.time2.requestLayout();
        }
    }


    /**
     * Adapter for the history rows: it owns the sorted entries, the selected row and the largest
     * gap used to scale progress bars, and it pushes the selected entry's data into the fragment's
     * chart.
     */
    public static class ItemHolder extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Weak, so the adapter doesn't keep the fragment alive; the adapter's methods return early
         * once it is cleared or empty.
         */
        public WeakReference<ClickHandler> fragmentRef;
        /**
         * Row whose chart is shown; it starts at 0 so the first row is selected, and it becomes -1
         * (none) after the last selected row is deleted.
         */
        public int selectedIndex = 0;
        /**
         * Longest gap in ms between consecutive charging times, found by loadItems; while it is 0,
         * onBindViewHolder leaves the progress bars alone.
         */
        public long maxInterval;
        /**
         * Kept sorted by the callback's compare; the change callbacks forward straight to the
         * adapter's notify methods, so every add or remove reaches the RecyclerView.
         */
        public SortedList<BatteryEntry> items = new SortedList<>(BatteryEntry.class,
                new SortedList.Callback() {

                    @Override
                    public int compare(Object o1, Object o2) {
                        BatteryEntry item1 = (BatteryEntry) o1;
                        BatteryEntry item2 = (BatteryEntry) o2;
                        // Negating the natural order puts the newest charging time at position 0;
                        // for example, a time of 1000 sorts before 500.
                        return Long.valueOf(item1.getChargingTime()).compareTo(item2.getChargingTime()) * -1;
                    }

                    @Override
                    public void onRemoved(int position, int count) {
                        ItemHolder.this.notifyItemRangeRemoved(position, count);
                    }

                    @Override
                    public void onInserted(int position, int count) {
                        ItemHolder.this.notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public void onMoved(int position, int count) {
                        ItemHolder.this.notifyItemMoved(position, count);
                    }

                    @Override
                    public void onChanged(int fromPosition, int toPosition) {
                        ItemHolder.this.notifyItemRangeChanged(fromPosition, toPosition, null);
                    }

                    @Override
                    public boolean areContentsTheSame(Object o1, Object o2) {
                        BatteryEntry oldItem = (BatteryEntry) o1;
                        BatteryEntry newItem = (BatteryEntry) o2;
                        // Contents count as unchanged whenever the ids match, so re-adding an
                        // entry with the same id does not rebind its row.
                        return oldItem.getId() == newItem.getId();
                    }

                    @Override
                    public boolean areItemsTheSame(Object o1, Object o2) {
                        BatteryEntry item1 = (BatteryEntry) o1;
                        BatteryEntry item2 = (BatteryEntry) o2;
                        return item1.getId() == item2.getId();
                    }

                });

        public ItemHolder(ClickHandler fragmentRef) {
            this.fragmentRef = new WeakReference<>(fragmentRef);
        }

        @Override
        public int getItemCount() {
            // items is null after the fragment's onDestroy, and returning 0 then keeps the
            // RecyclerView from binding rows.
            return items != null ? items.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutUtils.inflate(parent, R.layout.item_history, parent, false);
            return new HistoryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
            HistoryViewHolder holder = (HistoryViewHolder) vh;

            if (null == fragmentRef || null == fragmentRef.get()) {
                return;
            }

            // Bind only while the activity isn't being destroyed
            ClickHandler fragment = fragmentRef.get();
            if (null != fragment) {
                BatteryDetailsActivity activity = (BatteryDetailsActivity) fragment.getActivity();

                if (null == activity || activity.isFinishing() || activity.isDestroyed() || fragment.isRemoving()) {
                    return;
                }
            } else {
                return;
            }

            BatteryEntry item = items.get(position);

            final long time1;

            // Duration runs up to the next newer charging event: row 0 measures against now, and
            // every other row against the entry one position above it, which the descending sort
            // makes newer.
            if (position == 0) {
                time1 = System.currentTimeMillis();
                holder.timeText.setText(DateUtils.formatDateTime(fragment.getContext(), item.getChargingTime(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_WEEKDAY
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL));
            } else {
                // Item is loaded temporarily for charging duration calculation
                BatteryEntry item2 = items.get(position - 1);
                time1 = item2.getChargingTime();

                holder.timeText.setText(DateUtils.formatDateTime(fragment.getContext(), item.getChargingTime(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_WEEKDAY
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL));
            }

            // For example, a charge at 10:00 followed by the next one at 14:00 gives 4 h for the
            // 10:00 row.
            long millisAgo = time1 - item.getChargingTime();

            holder.levelText.setText(String.valueOf(item.getChargingLevel()));
            if (item.getChargingLevel() > 0) {
                // The cast requires the first relative compound drawable to be an
                // AnimationDrawable; its frames serve as a level gauge instead of being animated.
                AnimationDrawable animationDrawable = ((AnimationDrawable) holder.levelIcon.getCompoundDrawablesRelative()[0]);

                final int level = item.getChargingLevel();
                // Levels map to frames in steps of ten, with 96 and above on frame 11: a level of
                // 85 gives frame 9 and a level of 5 gives frame 1; frame 0 is never chosen.
                if (level >= 96) {
                    animationDrawable.selectDrawable(11);
                    animationDrawable.setLevel(11);
                } else if (level >= 90) {
                    animationDrawable.selectDrawable(10);
                    animationDrawable.setLevel(10);
                } else if (level >= 80) {
                    animationDrawable.selectDrawable(9);
                    animationDrawable.setLevel(9);
                } else if (level >= 70) {
                    animationDrawable.selectDrawable(8);
                    animationDrawable.setLevel(8);
                } else if (level >= 60) {
                    animationDrawable.selectDrawable(7);
                    animationDrawable.setLevel(7);
                } else if (level >= 50) {
                    animationDrawable.selectDrawable(6);
                    animationDrawable.setLevel(6);
                } else if (level >= 40) {
                    animationDrawable.selectDrawable(5);
                    animationDrawable.setLevel(5);
                } else if (level >= 30) {
                    animationDrawable.selectDrawable(4);
                    animationDrawable.setLevel(4);
                } else if (level >= 20) {
                    animationDrawable.selectDrawable(3);
                    animationDrawable.setLevel(3);
                } else if (level >= 10) {
                    animationDrawable.selectDrawable(2);
                    animationDrawable.setLevel(2);
                } else {
                    animationDrawable.selectDrawable(1);
                    animationDrawable.setLevel(1);
                }

                holder.levelIcon.setVisibility(View.VISIBLE);

                holder.levelText.setText(String.valueOf(item.getChargingLevel()));
                holder.levelBadge.setVisibility(View.VISIBLE);
            } else {
                // A level of 0 or below hides the icon and badge; INVISIBLE keeps their space, so
                // the row layout stays aligned.
                holder.levelIcon.setVisibility(View.INVISIBLE);

                holder.levelText.setText(null);
                holder.levelBadge.setVisibility(View.INVISIBLE);
            }

            // The discharging level uses the same buckets but only selects the frame, without
            // calling setLevel.
            if (item.getDischargingLevel() > 0) {
                AnimationDrawable animationDrawable = ((AnimationDrawable) holder.chargingIcon.getCompoundDrawablesRelative()[0]);

                final int level = item.getDischargingLevel();
                if (level >= 96) {
                    animationDrawable.selectDrawable(11);
                } else if (level >= 90) {
                    animationDrawable.selectDrawable(10);
                } else if (level >= 80) {
                    animationDrawable.selectDrawable(9);
                } else if (level >= 70) {
                    animationDrawable.selectDrawable(8);
                } else if (level >= 60) {
                    animationDrawable.selectDrawable(7);
                } else if (level >= 50) {
                    animationDrawable.selectDrawable(6);
                } else if (level >= 40) {
                    animationDrawable.selectDrawable(5);
                } else if (level >= 30) {
                    animationDrawable.selectDrawable(4);
                } else if (level >= 20) {
                    animationDrawable.selectDrawable(3);
                } else if (level >= 10) {
                    animationDrawable.selectDrawable(2);
                } else {
                    animationDrawable.selectDrawable(1);
                }

                holder.chargingIcon.setVisibility(View.VISIBLE);
                holder.chargingText.setText(String.valueOf(item.getDischargingLevel()));
                holder.chargingBadge.setVisibility(View.VISIBLE);
            } else {
                holder.chargingIcon.setVisibility(View.INVISIBLE);
                holder.chargingText.setText(null);
                holder.chargingBadge.setVisibility(View.INVISIBLE);
            }

            // Splits millisAgo into days, hours and minutes: 90,061,000 ms gives 1 day, the
            // remainder of 3,661,000 gives 1 hour, and the remaining 61,000 gives 1 minute;
            // leftover seconds are dropped.
            long days = (int) (millisAgo / DateUtils.DAY_IN_MILLIS);
            long remainder = millisAgo - days * DateUtils.DAY_IN_MILLIS;
            long hours = (int) (remainder / DateUtils.HOUR_IN_MILLIS);
            remainder = remainder - hours * DateUtils.HOUR_IN_MILLIS;
            long minutes = remainder / DateUtils.MINUTE_IN_MILLIS;

            final Context context = fragment.getContext();

            String durationFormat;
            // Only units from the largest non-zero one down are shown; placeholders %1$d to %3$d
            // are built around localized unit strings and then filled with String.format.
            if (days > 0) {
                StringBuilder sb = LayoutUtils.newBuilder("%1$d");
                sb.append(context.getString(R.string.day)).append(" %2$d");
                sb.append(context.getString(R.string.min)).append(" %3$d");
                sb.append(context.getString(R.string.sec));

                durationFormat = sb.toString();

                durationFormat = String.format(durationFormat, days, hours, minutes);
            } else if (hours > 0) {
                StringBuilder sb = LayoutUtils.newBuilder("%1$d");
                sb.append(context.getString(R.string.min)).append(" %2$d");
                sb.append(context.getString(R.string.sec));

                durationFormat = sb.toString();

                durationFormat = String.format(durationFormat, hours, minutes);
            } else {
                StringBuilder sb = LayoutUtils.newBuilder("%1$d");
                sb.append(context.getString(R.string.sec));

                durationFormat = sb.toString();

                durationFormat = String.format(durationFormat, minutes);
            }

            holder.durationText.setText(durationFormat);

            // Selection is shown through the selected state of the row and its level icon; a
            // selection change rebinds the affected rows through notifyItemChanged.
            if (selectedIndex == position) {
                holder.itemView.setSelected(true);

                holder.levelIcon.setSelected(true);

                holder.levelIcon.setSelected(true);
            } else {
                holder.itemView.setSelected(false);

                holder.levelIcon.setSelected(false);

                holder.levelIcon.setSelected(false);
            }

            // When maxInterval is 0, for example before loadItems has run, the progress bar keeps
            // whatever value it had.
            if (maxInterval > 0L) {
                // Share of the longest gap: 3 h against a 12 h maximum gives 25.
                final long percentage = millisAgo * 100 / maxInterval;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Resetting to 0 first lets ProgressAnimationRunnable, posted after the
                    // platform's short animation time, bring the bar up to the percentage.
                    holder.progressBar.setProgress(0);

                    holder.progressBar.postDelayed(new ProgressAnimationRunnable(this, holder, percentage),
                            fragmentRef.get().getResources().getInteger(android.R.integer.config_shortAnimTime));
                } else {
                    // On older APIs, don't animate, just set the progress
                    holder.progressBar.setProgress((int) percentage);
                }
            }
        }

        /**
         * Replaces the list with all battery records from the fragment's database and raises
         * maxInterval to the largest gap among them; it needs database to be open.
         */
        public void loadItems() {
            if (null == fragmentRef || null == fragmentRef.get()) {
                return;
            }

            // Clearing first sends onRemoved for every row through the SortedList callback.
            items.clear();

            final ArrayList<BatteryEntry> allBatteryRecords =
                    fragmentRef.get().database.getAllBatteryRecords();
            // Pairs each record with the one before it in the returned list, the same pairing
            // onBindViewHolder uses on the sorted list; the first record is measured against the
            // current time.
            for (int i = 0; i < allBatteryRecords.size(); ++i) {
                final BatteryEntry entry = allBatteryRecords.get(i);

                final long time1;
                final long time2;
                if (i == 0) {
                    time1 = System.currentTimeMillis();
                    time2 = entry.getChargingTime();
                } else {
                    // Entry is loaded temporarily for charging duration calculation
                    final BatteryEntry entry2 = allBatteryRecords.get(i - 1);
                    time1 = entry2.getChargingTime();
                    time2 = entry.getChargingTime();
                }

                final long currentInterval = time1 - time2;
                if (currentInterval > maxInterval) {
                    maxInterval = currentInterval;
                }
            }

            // addAll places the records by the comparator, so their order in the returned list
            // does not affect display.
            items.addAll(allBatteryRecords);
        }

        /**
         * Fills the time2 chart with the battery curve from the charging event at position up to
         * the next newer event, or up to now for row 0, and sets titleText to that time range.
         */
        public final void loadChartData(int position) {
            // A negative position, such as -1 after the last selected row is deleted, returns
            // without touching the chart, so callers that need it empty clear it themselves.
            if (null == fragmentRef || null == fragmentRef.get() || position <= -1) {
                return;
            }

            ClickHandler fragment = fragmentRef.get();

            // Allow chart loading only when activity isn't currently destroying
            if (null != fragment) {
                BatteryDetailsActivity activity = (BatteryDetailsActivity) fragment.getActivity();

                if (null == activity || activity.isFinishing() || activity.isDestroyed()
                        || null == fragment.database || fragment.isRemoving()) {
                    return;
                }
            } else {
                return;
            }

            // Load item without offset to include discharging level in model
            BatteryEntry item = items.get(position);

            // Start and end time after a charging event
            BatteryModel start = new BatteryModel(item.getChargingTime(), item.getChargingLevel());
            BatteryModel end;

            if (position == 0) {
                // Use current time if discharging still goes on
                end = new BatteryModel(System.currentTimeMillis(), item.getDischargingLevel());
            } else {
                // Use time of next charging event as the end time of the current discharging
                BatteryEntry prevItem = items.get(position - 1);
                end = new BatteryModel(prevItem.getChargingTime(), item.getDischargingLevel());
            }

            // Load all entries between starttime and endtime
            ArrayList<BatteryModel> dataPoints = new ArrayList<>();
            // Reads step rows whose time lies strictly between start and end and whose battery
            // level is positive, oldest first; both bounds are passed as string arguments.
            SupportSQLiteDatabase db = fragment.database.helper.getReadableDatabase();
            SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("step");
            queryBuilder.columns(new String[]{"time", "battery_level"});
            String[] selectionArgs = {String.valueOf(start.getTime()), String.valueOf(end.getTime())};
            queryBuilder.selection("time > ? AND time < ? AND battery_level > 0", selectionArgs);
            queryBuilder.orderBy("time ASC");
            SupportSQLiteQuery query = queryBuilder.create();
            Cursor cursor = db.query(query);
            // On an empty result the cursor is already after the last row following moveToFirst,
            // so the loop is skipped and only the start and end points remain.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                int timeIndex = cursor.getColumnIndex("time");
                int levelIndex = cursor.getColumnIndex("battery_level");
                while (!cursor.isAfterLast()) {
                    dataPoints.add(new BatteryModel(cursor.getLong(timeIndex), cursor.getInt(levelIndex)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            // Start goes first and end last, so the curve always spans the whole period even with
            // no step rows; the strict bounds in the query keep those two times from appearing
            // twice.
            dataPoints.add(0, start);
            dataPoints.add(end);

            BatteryDetailsChartsView chart = fragment.binding.time2;
            chart.firstEntry = start;
            chart.lastEntry = end;
            // The previous list is emptied before it is replaced, so anything still holding it
            // sees it empty.
            ArrayList<BatteryModel> oldPoints = chart.dataPoints;
            if (oldPoints != null) {
                oldPoints.clear();
            }
            chart.dataPoints = dataPoints;
            chart.invalidate();

            // The title shows the range from the charging time to the end time, with weekday, date
            // and time in abbreviated form.
            fragment.binding.titleText.setText(DateUtils.formatDateRange(fragment.getContext(),
                    start.getTime(), end.getTime(),
                    DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL));
        }

        /**
         * Holds one history row's views; a click on the delete button removes the entry and offers
         * undo, and a click on the row selects it and loads its chart.
         */
        public class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public MaterialTextView timeText;
            public MaterialTextView durationText;
            public MaterialTextView levelIcon;
            public MaterialTextView levelText;
            public MaterialTextView levelBadge;
            public MaterialTextView chargingIcon;
            public MaterialTextView chargingText;
            public MaterialTextView chargingBadge;
            public ProgressBar progressBar;
            public AppCompatImageButton deleteButton;

            public HistoryViewHolder(View v) {
                super(v);

                UiUtils.prepareItemView(v);

                timeText = v.findViewById(R.id.text_time_ago);
                durationText = v.findViewById(R.id.text_duration);
                levelIcon = v.findViewById(R.id.battery_icon);

                levelText = v.findViewById(R.id.text_level);
                levelBadge = v.findViewById(R.id.badge_level);
                chargingIcon = v.findViewById(R.id.charging_icon);
                chargingText = v.findViewById(R.id.text_charging);
                chargingBadge = v.findViewById(R.id.badge_charging);

                progressBar = v.findViewById(R.id.progress);
                deleteButton = v.findViewById(R.id.button_delete);
                // The delete button and the whole row both use this holder as their listener;
                // onClick tells them apart by view id, so a row click only selects when the row's
                // id is layout_base.
                deleteButton.setOnClickListener(this);

                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                final int i = v.getId();
                if (i == R.id.button_delete) {
                    int adapterPosition = getAdapterPosition();
                    // Selection to restore on undo
                    int restoreIndex = -1;
                    // A position of -1 (NO_POSITION) means the row is no longer bound or is being
                    // removed, so the click is ignored.
                    if (adapterPosition > -1) {
                        // Fetch item for delete
                        BatteryEntry itemToRemove = items.get(getAdapterPosition());

                        // Adapter position of the removed item
                        int removedPosition = getAdapterPosition();

                        int previousSelectedIndex = selectedIndex;

                        // Selection rules on delete, with 5 rows: deleting selected row 2 keeps
                        // index 2, where the next older entry slides up; deleting selected row 4
                        // leaves nothing selected; deleting row 1 while row 3 is selected moves
                        // the selection to 2. restoreIndex records the index to reselect on undo.
                        if (previousSelectedIndex > -1) {
                            if (previousSelectedIndex == removedPosition) {
                                // getItemCount still counts the row being removed, so this checks
                                // whether another row follows it.
                                if (removedPosition < ItemHolder.this.getItemCount() - 1) {
                                    // Select next item
                                    selectedIndex = removedPosition;
                                } else {
                                    // There's no item to select
                                    selectedIndex = -1;

                                    // The chart is cleared here because loadChartData(-1) returns
                                    // early and would leave the removed entry's curve on screen.
                                    BatteryDetailsChartsView chart = fragmentRef.get().binding.time2;
                                    chart.firstEntry = null;
                                    chart.lastEntry = null;
                                    ArrayList<BatteryModel> oldPoints = chart.dataPoints;
                                    if (oldPoints != null) {
                                        oldPoints.clear();
                                    }
                                    chart.dataPoints = null;
                                    chart.invalidate();
                                }
                                restoreIndex = removedPosition;
                            } else {
                                if (previousSelectedIndex > removedPosition) {
                                    // Removal of item with a lower index requires the selection index
                                    // to be decremented to keep the selected item index in sync with the
                                    // one on the UI
                                    selectedIndex -= 1;
                                }
                                restoreIndex = previousSelectedIndex;
                            }
                        }

                        // Do the removal
                        fragmentRef.get().database.helper.getWritableDatabase()
                                .delete("battery",
                                        "_id = ?",
                                        new String[]{String.valueOf(itemToRemove.getId())});

                        // Remove from adapter items
                        items.remove(itemToRemove);

                        // Dividers are recomputed because the rows next to the deleted one have
                        // changed.
                        fragmentRef.get().recyclerView.invalidateItemDecorations();

                        // Rebinds every row, because each row's duration and progress depend on
                        // the row above it, which has just changed.
                        ItemHolder.this.notifyDataSetChanged();

                        // Load charging info of next charging event
                        // or clear data if no other charging events exist
                        loadChartData(selectedIndex);

                        // Show undo Snackbar
                        Snackbar snackbar = Snackbar.make(fragmentRef.get().getView(),
                                R.string.removed_item,
                                Snackbar.LENGTH_LONG);

                        // The undo listener receives the adapter, the Snackbar, the removed entry
                        // and restoreIndex; by this point the database row has already been
                        // deleted.
                        snackbar.setAction(R.string.undo, new UndoClickListener2(
                                ItemHolder.this,
                                snackbar,
                                itemToRemove,
                                restoreIndex
                        ));
                        snackbar.show();
                    }
                } else if (i == R.id.layout_base) {
                    int adapterPosition = getAdapterPosition();
                    // Tapping the row that is already selected does nothing; otherwise both the
                    // old and the new row are rebound to update their selected state.
                    if (selectedIndex != adapterPosition) {
                        // Remove previous selection
                        ItemHolder.this.notifyItemChanged(selectedIndex);

                        // Select new item
                        selectedIndex = getAdapterPosition();
                        ItemHolder.this.notifyItemChanged(selectedIndex);

                        loadChartData(selectedIndex);
                    }
                }
            }
        }
    }
}
