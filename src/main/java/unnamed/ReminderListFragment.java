/*
 * Shows the activity's calendar-type reminders in a RecyclerView, ordered by a SortedList, and
 * lets each row's switch turn a reminder on or off. A toggle, or an entry returned under request
 * code 2, is written to the activity's database and then pushed to the band through syncReminder;
 * if the push fails, the enabled flag is reverted and saved again. The floating button hides while
 * the list is dragged, and on resume it is wired to a debounced calendar sync when tab 2 is
 * selected and a band address is stored. The order of calls matters: onActivityCreated sets
 * activity before building the adapter, onStart loads the rows, and onDestroy drops the references
 * between fragment, adapter and holders.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.AndroidNotificationListenerService;
import hu.selronia.mibandage.MiBandException;
import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.UIBroadcastReceiver;
import hu.selronia.mibandage.ui.ReminderActivity;
import hu.selronia.mibandage.widget.ReminderWidgetProvider;

import java.lang.ref.WeakReference;
import java.text.DateFormat;

public final class ReminderListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The list view; the adapter and its holders reach it through fragmentRef to scroll after a
     * change, and onDestroy sets it to null.
     */
    public RecyclerView LOCATION_BACKGROUND;
    public FloatingActionButton fab;
    public ReminderAdapter adapter;
    /**
     * Assigned in onActivityCreated before the adapter is built, because the ReminderAdapter
     * constructor reads it through fragmentRef to get the time format.
     */
    public ReminderActivity activity;
    /**
     * Time of the last accepted floating button click; starting at 0 lets the first click through.
     */
    public long lastClickTime = 0L;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (ReminderActivity) getActivity();
        LOCATION_BACKGROUND = (RecyclerView) getView().findViewById(R.id.reminder_recycler_view);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL,
                false);
        LOCATION_BACKGROUND.setLayoutManager(linearLayoutManager);
        LOCATION_BACKGROUND.setItemAnimator(new DefaultItemAnimator());
        LOCATION_BACKGROUND.setHasFixedSize(false);
        LOCATION_BACKGROUND.setItemViewCacheSize(7);

        adapter = new ReminderAdapter(this);
        // Stable ids come from getItemId, which returns the reminder's database id, so ids must be
        // unique within the list.
        adapter.setHasStableIds(true);
        LOCATION_BACKGROUND.setAdapter(adapter);

        // The button belongs to the activity's layout, not to this fragment's view, so it is
        // looked up through the activity.
        fab = getActivity().findViewById(R.id.fab_add_item);
        LOCATION_BACKGROUND.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Dragging hides the button and reaching idle shows it again; the settling state
                // in between changes nothing.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    fab.hide();
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    fab.show();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, final int dx, final int dy) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                // Request 2 returns an entry id. The entry is reloaded, enabled, saved and pushed
                // to the band, and if the push fails it is disabled and saved again so the
                // database matches the band.
                case 2: {
                    long id = data.getLongExtra("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", -1);
                    final TimeReminderEntry entry = activity.getDatabase().findReminderById(id);

                    entry.setEnabled(true);
                    activity.getDatabase().saveReminder(entry);
                    if (!adapter.syncReminder(entry)) {
                        entry.setEnabled(false);
                        activity.getDatabase().saveReminder(entry);
                    }

                    // The list is sorted by enabled state and start time, not by id, so the entry
                    // is found by id. A new entry is added, and add returns its sorted index. An
                    // existing one is updated, which can move it, so its position is read again
                    // with indexOf.
                    int position = TimeReminderEntry.indexOfId(adapter.reminders, entry.getId());
                    if (position == -1) {
                        position = adapter.reminders.add(entry);
                    } else {
                        /*
                         * refresh element
                         */
                        adapter.reminders.updateItemAt(position, entry);
                        position = adapter.reminders.indexOf(entry);
                    }
                    // Scrolls so the added or changed row is visible.
                    adapter.fragmentRef.get().LOCATION_BACKGROUND.scrollToPosition(position);
                    break;
                }

                // Request 103 is passed on to the activity's own onActivityResult.
                case 103: {
                    ((ReminderActivity) getActivity()).onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onClick(final View v) {
        final long currTimestamp = System.currentTimeMillis();

        if (!isResumed()) {
            // ignore input while not resumed
            return;
        }
        // Debounce: a click counts only if it comes more than 1200 ms after the last accepted one.
        // With the last accepted click at 10000, a click at 11000 is ignored (11200 is not below
        // 11000), while one at 11201 is accepted. Ignored clicks do not move lastClickTime.
        if (lastClickTime + 1200L < currTimestamp) {
            lastClickTime = currTimestamp;

            ReminderActivity activity = (ReminderActivity) getActivity();
            activity.syncCalendar(false);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is replaced only while the activity's pager is at index 2. MenuBuilder's
        // optional icons make item icons show in the overflow.
        if (((ReminderActivity) getActivity()).pager.getCurrentItem() == 2) {
            if (menu instanceof MenuBuilder) {
                ((MenuBuilder) menu).setOptionalIconsVisible(true);
            }
            // Clearing first drops items added by the activity or other fragments, so only this
            // list's menu remains.
            menu.clear();
            inflater.inflate(R.menu.options_reminder_list, menu);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inf, final ViewGroup container, final Bundle savedInstanceState) {
        final LayoutInflater inflater = inf;

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.reminder_list_fragment, container, false);
        return v;
    }

    @Override
    public void onDestroy() {
        // The button lives in the activity, so its click listener is removed to stop it pointing
        // at this fragment.
        if (fab != null) {
            fab.setOnClickListener(null);
            fab = null;
        }
        // onDestroy expects the adapter created in onActivityCreated. Nulling its fields here
        // makes getItemCount return 0 afterwards.
        adapter.fragmentRef = null;
        adapter.timeFormat = null;
        if (adapter.reminders != null) {
            adapter.reminders.clear();
            adapter.reminders = null;
        }
        adapter = null;

        if (LOCATION_BACKGROUND != null) {
            // The adapter is detached after the holders are cleared.
            LOCATION_BACKGROUND.clearOnScrollListeners();
            final int viewChildren = LOCATION_BACKGROUND.getChildCount();
            for (int i = 0; i < viewChildren; i++) {
                final View viewChild = LOCATION_BACKGROUND.getChildAt(i);
                // The cast holds because onCreateViewHolder creates only ReminderViewHolder. Only
                // the holders of currently attached children are visited.
                final ReminderAdapter.ReminderViewHolder viewHolder =
                        (ReminderAdapter.ReminderViewHolder) LOCATION_BACKGROUND.getChildViewHolder(viewChild);
                viewHolder.icon = null;
                viewHolder.titleText = null;
                if (viewHolder.enabledSwitch != null) {
                    // The listener is removed before the reference is dropped, so the switch no
                    // longer calls back into the holder.
                    viewHolder.enabledSwitch.setOnCheckedChangeListener(null);
                    viewHolder.enabledSwitch = null;
                }
                viewHolder.relativeTimeText = null;
                viewHolder.dateText = null;
                viewHolder.startTimeText = null;
                viewHolder.endTimeLabel = null;
                viewHolder.endTimeText = null;
            }
            LOCATION_BACKGROUND.setAdapter(null);
        }
        LOCATION_BACKGROUND = null;
        activity = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Wires the button only when it exists, the activity is neither finishing nor destroyed,
        // the fragment is not being removed, and the tab layout has position 2 selected.
        if (fab != null && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && !isRemoving() && ((TabLayout) getActivity().findViewById(R.id.tab_layout)).getSelectedTabPosition() == 2) {
            final String lastMacAddress = getSharedPrefs().getString("pref_mi_band_mac_address", null);
            // With no stored band address, the button keeps whatever listener it had.
            if (lastMacAddress != null) {
                fab.setOnClickListener(this);

                // The button is hidden now, and FabIconUpdater is posted to run on it after the
                // platform's medium animation duration.
                fab.hide();
                fab.postDelayed(new FabIconUpdater(this),
                        getResources().getInteger(android.R.integer.config_mediumAnimTime));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, so the rows reflect database changes made while the fragment was
        // stopped.
        adapter.loadReminders();
    }

    /**
     * Binds the SortedList of reminders to row views and owns the band sync for a single reminder.
     */
    public static class ReminderAdapter extends RecyclerView.Adapter {

        /**
         * The callback below turns each SortedList change into the matching RecyclerView
         * notification.
         */
        public SortedList<TimeReminderEntry> reminders;

        /**
         * The locale's time format (12 or 24 hour), taken from the activity.
         */
        public DateFormat timeFormat;

        /**
         * A weak reference, so the adapter does not keep the fragment alive. Each use calls get()
         * on it.
         */
        public WeakReference<ReminderListFragment> fragmentRef;

        public ReminderAdapter(final ReminderListFragment fragment) {
            reminders = new SortedList<>(TimeReminderEntry.class, new SortedList.Callback() {
                // enabled entries first in ascending start order, disabled ones in descending start order
                @Override
                public int compare(final Object o1, final Object o2) {
                    final TimeReminderEntry entry1 = (TimeReminderEntry) o1;
                    final TimeReminderEntry entry2 = (TimeReminderEntry) o2;

                    // Enabled entries come before disabled ones. Enabled entries are ordered by
                    // ascending start and disabled ones by descending start. For example, enabled
                    // A at 9:00, enabled B at 8:00, disabled C at 7:00 and disabled D at 10:00
                    // sort as B, A, D, C.
                    int result = -1;

                    if (entry1.isEnabled() && !entry2.isEnabled()) {
                        result = -1;
                    } else if (entry2.isEnabled() && !entry1.isEnabled()) {
                        result = 1;
                    } else {
                        if (entry1.isEnabled()) {
                            result = Long.compare(entry1.getTimeStart(), entry2.getTimeStart());
                        } else {
                            // Negating the comparison reverses it, so the latest-starting disabled
                            // entry comes first.
                            result = -1 * Long.compare(entry1.getTimeStart(), entry2.getTimeStart());
                        }
                    }

                    // Entries with the same enabled state and start time are ordered by title.
                    if (result == 0) {
                        result = entry1.getTitle().compareTo(entry2.getTitle());
                    }

                    return result;
                }

                @Override
                public void onInserted(final int position, final int count) {
                    ReminderAdapter.this.notifyItemRangeInserted(position, count);
                }

                @Override
                public void onMoved(final int fromPosition, final int toPosition) {
                    ReminderAdapter.this.notifyItemMoved(fromPosition, toPosition);
                }

                @Override
                public void onRemoved(final int position, final int count) {
                    ReminderAdapter.this.notifyItemRangeRemoved(position, count);
                }

                @Override
                public boolean areContentsTheSame(final Object o1, final Object o2) {
                    // When this returns false for an updated item, onChanged fires and the row is
                    // rebound.
                    return ((TimeReminderEntry) o1).equals((TimeReminderEntry) o2);
                }

                @Override
                public boolean areItemsTheSame(final Object o1, final Object o2) {
                    // Matching ids mark the same reminder, so updateItemAt replaces or moves the
                    // existing row instead of adding a new one.
                    return ((TimeReminderEntry) o1).getId() == ((TimeReminderEntry) o2).getId();
                }

                @Override
                public void onChanged(final int position, final int count) {
                    // A null payload asks for a full rebind of the changed rows.
                    ReminderAdapter.this.notifyItemRangeChanged(position, count, null);
                }
            });

            this.fragmentRef = new WeakReference<>(fragment);
            // Runs after the fragment's activity field has been set in onActivityCreated.
            this.timeFormat = android.text.format.DateFormat.getTimeFormat(fragmentRef.get().activity);
        }

        @Override
        public int getItemCount() {
            // reminders is null after onDestroy, and the list then reports no items.
            final int result = (reminders == null) ? 0 : reminders.size();

            return result;
        }

        @Override
        public long getItemId(final int position) {
            return reminders.get(position).getId();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            if (position > -1) {
                final ReminderViewHolder reminderViewHolder = (ReminderViewHolder) viewHolder;
                final TimeReminderEntry entry = reminders.get(position);
                reminderViewHolder.titleText.setText(entry.getTitle());
                // The listener is detached while the checked state is restored, so rebinding does
                // not fire onCheckedChanged and re-sync the band. It is reattached afterwards.
                reminderViewHolder.enabledSwitch.setOnCheckedChangeListener(null);
                reminderViewHolder.enabledSwitch.setChecked(entry.isEnabled());
                reminderViewHolder.enabledSwitch.setOnCheckedChangeListener(reminderViewHolder);

                // The switch's touch area is expanded only if its parent has no touch delegate
                // yet, so rebinding a recycled row does not repeat it.
                if (((View) reminderViewHolder.enabledSwitch.getParent()).getTouchDelegate() == null) {
                    UiUtils.expandTouchArea(reminderViewHolder.enabledSwitch);
                }
                // Every view in the row is enabled or dimmed to match the switch.
                reminderViewHolder.icon.setEnabled(reminderViewHolder.enabledSwitch.isChecked());
                reminderViewHolder.titleText.setEnabled(reminderViewHolder.enabledSwitch.isChecked());
                reminderViewHolder.dateText.setEnabled(reminderViewHolder.enabledSwitch.isChecked());
                reminderViewHolder.startTimeText.setEnabled(reminderViewHolder.enabledSwitch.isChecked());
                reminderViewHolder.endTimeLabel.setEnabled(reminderViewHolder.enabledSwitch.isChecked());
                reminderViewHolder.endTimeText.setEnabled(reminderViewHolder.enabledSwitch.isChecked());
                // Shows the start date with its weekday.
                reminderViewHolder.dateText.setText(DateUtils.formatDateTime(fragmentRef.get().getContext(), entry.getTimeStart(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
                reminderViewHolder.startTimeText.setText(timeFormat.format(entry.getTimeStart()));
                // The end label and time are shown only when the end differs from the start; an
                // entry whose start equals its end shows the start time alone.
                if (entry.getTimeStart() != entry.getTimeEnd()) {
                    reminderViewHolder.endTimeText.setText(timeFormat.format(entry.getTimeEnd()));
                    reminderViewHolder.endTimeLabel.setVisibility(View.VISIBLE);
                    reminderViewHolder.endTimeText.setVisibility(View.VISIBLE);
                } else {
                    reminderViewHolder.endTimeLabel.setVisibility(View.GONE);
                    reminderViewHolder.endTimeText.setVisibility(View.GONE);
                }

                long givenTimeInMillis = System.currentTimeMillis();
                // The relative time appears only for enabled entries whose end is not yet past and
                // for which getNextTime returns a time. If the next time is two hours away, it
                // renders as a relative span such as "In 2 hours", at a resolution of seconds.
                if (entry.isEnabled() && entry.getTimeEnd() >= givenTimeInMillis) {
                    final long alarmTimeInMillis = UiUtils.getNextTime(entry, null);
                    if (alarmTimeInMillis > -1) {
                        reminderViewHolder.relativeTimeText.setText(DateUtils.getRelativeTimeSpanString(alarmTimeInMillis, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_NO_YEAR));
                    } else {
                        reminderViewHolder.relativeTimeText.setText(null);
                    }
                } else {
                    reminderViewHolder.relativeTimeText.setText(null);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutUtils.inflate(parent, R.layout.time_reminder_entry, parent, false);
            return new ReminderViewHolder(view);
        }

        /**
         * Only CALENDAR-type reminders are loaded. clear fires removals, and addAll sorts the
         * entries and fires insertions.
         */
        public void loadReminders() {
            reminders.clear();

            reminders.addAll(fragmentRef.get().activity.getDatabase().getRemindersByType(TimeReminderEntry.ReminderType.CALENDAR));
        }

        /**
         * Returns true only when the band is connected, the entry is disabled or has a next time,
         * and setReminder reports success; every other path returns false. Each outcome shows a
         * Snackbar, and callers revert the enabled flag on false.
         */
        public boolean syncReminder(final TimeReminderEntry entry) {
            boolean result = false;
            boolean success = false;

            try {
                if (UIBroadcastReceiver.isBandConnected(fragmentRef.get().getContext())) {
                    // An enabled entry with no next time is never sent; the user is told it never
                    // happens and the method returns false.
                    if (entry.isEnabled() && UiUtils.getNextTime(entry, null) == -1) {
                        Snackbar.make(fragmentRef.get().getView(), R.string.reminder_alarm_never_happens, Snackbar.LENGTH_LONG).show();
                        success = false;
                    } else {
                        final Context context = fragmentRef.get().getContext();
                        final SharedPreferences preferences = fragmentRef.get().getSharedPrefs();
                        final MiBandPreferences settings = fragmentRef.get().getSettings();
                        // try-with-resources closes the connection even when setReminder throws.
                        try (final BandConnection connection = BandConnection.open(preferences)) {
                            success = MiBandIntentService.setReminder(context, preferences, settings, connection,
                                    entry, false);
                        } catch (final MiBandException e) {
                            // only errors of type OTHER are reported as a general problem
                            if (e.getExceptionType() == MiBandException.ErrorType.OTHER) {
                                // A rethrown OTHER error reaches the outer catch and shows the
                                // general problem message. Any other error type leaves success
                                // false, which shows the not-connected message.
                                throw e;
                            }
                        }

                        if (success) {
                            if (entry.isEnabled()) {
                                Snackbar.make(fragmentRef.get().getView(), R.string.reminder_activate_success, Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(fragmentRef.get().getView(), R.string.reminder_deactivate_success, Snackbar.LENGTH_LONG).show();
                            }

                            // After a successful push, the ongoing notification update is
                            // requested and the reminder shortcut and widget are refreshed.
                            AndroidNotificationListenerService.requestOngoingUpdateOptionally(fragmentRef.get().getContext(), fragmentRef.get().getSettings(), false);

                            MiBandIntentService.addReminderShortcut(fragmentRef.get().getContext());
                            ReminderWidgetProvider.sendUpdateBroadcast(fragmentRef.get().getContext());
                        } else {
                            Snackbar.make(fragmentRef.get().getView(), R.string.band_not_connected, Snackbar.LENGTH_LONG).show();
                        }
                        // result is assigned only here, so the never-happens path and the
                        // not-connected paths return false.
                        result = success;
                    }
                } else {
                    Snackbar.make(fragmentRef.get().getView(), R.string.band_not_connected, Snackbar.LENGTH_LONG).show();
                }
            } catch (final MiBandException e) {
                Snackbar.make(fragmentRef.get().getView(), R.string.reminder_some_problem, Snackbar.LENGTH_LONG).show();
            }
            return result;
        }

        /**
         * An inner class, so each holder can read the adapter's reminders and fragmentRef
         * directly.
         */
        public class ReminderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

            public AppCompatImageView icon;
            public MaterialTextView titleText;
            public SwitchMaterial enabledSwitch;
            public MaterialTextView dateText;
            public MaterialTextView startTimeText;
            public MaterialTextView endTimeLabel;
            public MaterialTextView endTimeText;
            public MaterialTextView relativeTimeText;

            public ReminderViewHolder(final View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.main_reminder_item_icon);
                titleText = itemView.findViewById(R.id.main_reminder_item_name);
                enabledSwitch = itemView.findViewById(R.id.main_reminder_item_switch);
                // Set here for new holders; onBindViewHolder detaches and reattaches it around
                // each setChecked.
                enabledSwitch.setOnCheckedChangeListener(this);
                dateText = itemView.findViewById(R.id.main_reminder_item_date);
                startTimeText = itemView.findViewById(R.id.main_reminder_item_time_start);
                endTimeLabel = itemView.findViewById(R.id.main_reminder_item_time_end_label);
                endTimeText = itemView.findViewById(R.id.main_reminder_item_time_end);
                relativeTimeText = itemView.findViewById(R.id.main_reminder_item_relative);
            }

            @Override
            public void onClick(final View v) {

            }

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The switch acts only while the holder is bound to a position in the adapter.
                if (getAdapterPosition() > -1) {
                    final int position = getAdapterPosition();
                    final TimeReminderEntry entry = reminders.get(position);

                    switch (buttonView.getId()) {
                        case R.id.main_reminder_item_switch: {
                            // The change goes ahead when the device has no Bluetooth adapter or
                            // Bluetooth is on. Otherwise the switch is reverted and the system
                            // enable dialog is started with request code 100.
                            if (BluetoothAdapter.getDefaultAdapter() == null || BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                if (UIBroadcastReceiver.isBandConnected(fragmentRef.get().getContext())) {
                                    // Nothing is done when the entry already has the new state.
                                    if (entry.isEnabled() != isChecked) {
                                        entry.setEnabled(isChecked);
                                        // The database is written before the push. If the push
                                        // fails, the entry, the switch and the database are all
                                        // reverted.
                                        fragmentRef.get().activity.getDatabase().updateReminder(entry);

                                        if (!syncReminder(entry)) {
                                            entry.setEnabled(!isChecked);
                                            buttonView.setChecked(!isChecked);
                                            fragmentRef.get().activity.getDatabase().updateReminder(entry);
                                        }
                                        // Updating with the new enabled state can move the row to
                                        // another sorted position, so its position is read again
                                        // before scrolling to it.
                                        reminders.updateItemAt(getAdapterPosition(), entry);
                                        fragmentRef.get().LOCATION_BACKGROUND.scrollToPosition(reminders.indexOf(entry));
                                    }
                                } else {
                                    buttonView.setChecked(!isChecked);
                                    Snackbar.make(fragmentRef.get().getView(), R.string.band_not_connected, Snackbar.LENGTH_LONG).show();
                                }
                            } else {
                                buttonView.setChecked(!isChecked);
                                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                fragmentRef.get().startActivityForResult(enableBtIntent, 100);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }
}
