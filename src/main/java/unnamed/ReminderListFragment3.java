/*
 * Shows the stored weekly reminders as a sorted card list, lets the user add, edit, enable,
 * disable and delete them, and pushes each change to the connected band. The fragment wires a
 * RecyclerView to the nested ReminderAdapter and reloads the weekly entries from the activity's
 * database in onStart. The activity's add button and each card's edit button open the edit screen
 * with request code 2, and its result comes back through onActivityResult. Changes to an entry's
 * enabled flag are written to the database first and then sent through saveToBand. When that
 * returns false, the flag is put back and written again. The adapter reaches the fragment only
 * through a weak reference, so the fragment's reminderActivity must be set before the adapter is
 * built, and onDestroy nulls these shared fields.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.google.android.material.card.MaterialCardView;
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
import hu.selronia.mibandage.ui.ReminderEditActivity;
import hu.selronia.mibandage.widget.ReminderWidgetProvider;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class ReminderListFragment3 extends BaseFragment implements View.OnClickListener {

    /**
     * Host activity, cast from getActivity(). The adapter reads its database, premium flag and
     * time format through fragmentRef.
     */
    public ReminderActivity reminderActivity;
    public RecyclerView recyclerView;
    public FloatingActionButton addButton;
    public ReminderAdapter adapter;
    /**
     * Time of the last accepted add-button click, in epoch milliseconds. Clicks within 1200 ms of
     * it are dropped. For example, after a click accepted at 10000, a click at 11000 is ignored
     * because 11200 is not below 11000, while one at 11300 is taken.
     */
    public long lastClickTime = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be assigned before the adapter is created below, because ReminderAdapter's
        // constructor reads reminderActivity through the fragment to pick the locale time format.
        reminderActivity = (ReminderActivity) getActivity();
        recyclerView = getView().findViewById(R.id.reminder_recycler_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemViewCacheSize(7);
        adapter = new ReminderAdapter(this);
        // Row ids come from each entry's database id through getItemId. RecyclerView only accepts
        // this before the adapter has observers, so it is set ahead of setAdapter.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        // The add button belongs to the activity's layout rather than this fragment's view, so it
        // is looked up on reminderActivity. Its click listener is only attached in onResume.
        addButton = reminderActivity.findViewById(R.id.fab_add_item);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The add button hides while the user drags the list and shows again once
                // scrolling stops. The settling state leaves it as it is.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    addButton.hide();
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    addButton.show();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result is ignored for every request code, so data is only read when the
        // called activity returned some other result.
        if (resultCode != Activity.RESULT_CANCELED)
            switch (requestCode) {
                // Request code 2 is the edit screen, started either from onClick here or from a
                // card. The returned entry id, defaulting to -1, is looked up in the database.
                case 2: {
                    long id = data.getLongExtra("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", -1L);

                    TimeReminderEntry item = reminderActivity.getDatabase().findReminderById(id);
                    // An entry coming back from the edit screen is stored enabled and pushed to
                    // the band. If saveToBand returns false, it is stored again as disabled, so
                    // the database keeps the state the band accepted.
                    item.setEnabled(true);
                    reminderActivity.getDatabase().saveReminder(item);
                    boolean saved = adapter.saveToBand(item);
                    if (!saved) {
                        item.setEnabled(false);
                        reminderActivity.getDatabase().saveReminder(item);
                    }

                    // Adds the entry if its id is new, or replaces the row holding that id, then
                    // scrolls to the entry's sorted position.
                    adapter.insertOrReplace(item);
                }
                break;

                // Request code 103 is handed unchanged to the host activity's own
                // onActivityResult.
                case 103: {
                    ((ReminderActivity) getActivity()).onActivityResult(requestCode, resultCode, data);
                }
                break;
            }
    }

    @Override
    public void onClick(final View view) {
        long ms = System.currentTimeMillis();
        // The click is accepted only while the fragment is resumed and more than 1200 ms after the
        // last accepted click. lastClickTime is updated before the Bluetooth checks, so a click
        // that ends in an error still starts a new 1200 ms window.
        if (isResumed() && lastClickTime + 1200L < ms) {
            lastClickTime = ms;

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A null default adapter means the device has no Bluetooth adapter; that case passes
            // just like an enabled one. Only a present but disabled adapter leads to the enable
            // request with code 100, and the edit screen is not opened then.
            if (bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {
                if (UIBroadcastReceiver.isBandConnected(getContext())) {
                    final Intent intent = new Intent(reminderActivity, ReminderEditActivity.class);
                    // No entry id extra is put here, unlike the card's edit path, and the type is
                    // fixed to WEEKLY. The edited entry's id is read back from the result handled
                    // under request code 2.
                    intent.putExtra("hu.selronia.mibandage.extra.ARGUMENT_PREMIUM", reminderActivity.premium);
                    intent.putExtra("hu.selronia.mibandage.extra.ARGUMENT_TYPE", TimeReminderEntry.ReminderType.WEEKLY.name());
                    ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());

                    startActivityForResult(intent, 2, activityOptions.toBundle());
                } else {
                    Snackbar.make(getView(), R.string.err_band_not_connected, Snackbar.LENGTH_LONG).show();
                }
            } else {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTIntent, 100);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.reminder_list_fragment, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        // Detaches this fragment from the add button, which belongs to the activity's layout
        // rather than this fragment's view.
        if (addButton != null) {
            addButton.setOnClickListener(null);
            addButton = null;
        }

        // Clearing entries while the adapter is still attached sends removal notices to the
        // RecyclerView. Once entries is nulled, getItemCount reports 0.
        adapter.fragmentRef = null;
        adapter.timeFormat = null;
        adapter.calendar = null;
        adapter.entries.clear();
        adapter.entries = null;
        adapter = null;
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView.clearOnScrollListeners();

            // Only the children attached at this moment are walked. Each holder's switch and
            // button listeners are dropped so they no longer call into the adapter.
            int childCount = recyclerView.getChildCount();
            for (int index = 0; index < childCount; ++index) {
                // The cast holds because onCreateViewHolder only ever builds ReminderViewHolder
                // rows.
                ReminderAdapter.ReminderViewHolder holder = (ReminderAdapter.ReminderViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(index));
                holder.icon = null;
                holder.title = null;
                if (holder.enabledSwitch != null) {
                    holder.enabledSwitch.setOnCheckedChangeListener(null);
                    holder.enabledSwitch = null;
                }
                holder.sundayToggle = null;
                holder.mondayToggle = null;
                holder.tuesdayToggle = null;
                holder.wednesdayToggle = null;
                holder.thursdayToggle = null;
                holder.fridayToggle = null;
                holder.saturdayToggle = null;
                if (holder.deleteButton != null) {
                    holder.deleteButton.setOnClickListener(null);
                    holder.deleteButton = null;
                }
                holder.relativeTimeText = null;
                if (holder.editButton != null) {
                    holder.editButton.setOnClickListener(null);
                    holder.editButton = null;
                }
                holder.timeText = null;
                holder.endTimeLabel = null;
                holder.endTimeText = null;
            }
        }

        recyclerView = null;
        reminderActivity = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The add button is only taken over while the activity is alive and this fragment is not
        // being removed.
        if (addButton != null
                && getActivity() != null
                && !getActivity().isFinishing()
                && !getActivity().isDestroyed()
                && !isRemoving()) {
            TabLayout tabLayout = getActivity().findViewById(R.id.tab_layout);
            // Requires tab position 1 to be selected and a band MAC address to be stored in the
            // shared preferences; otherwise the button's listener is left untouched.
            if (tabLayout.getSelectedTabPosition() == 1
                    && getSharedPrefs().getString("pref_mi_band_mac_address", null) != null) {
                addButton.setOnClickListener(this);
                // The button is hidden now, and a FabResetRunnable for this fragment is posted on
                // it after the platform's medium animation duration.
                addButton.hide();
                addButton.postDelayed(new FabResetRunnable(this), getResources().getInteger(android.R.integer.config_mediumAnimTime));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Every start replaces the list with the WEEKLY reminders from the database. The clear
        // sends removal notices first, and addAll places each entry by the SortedList comparator.
        adapter.entries.clear();
        adapter.entries.addAll(adapter.fragmentRef.get().reminderActivity.getDatabase().getRemindersByType(TimeReminderEntry.ReminderType.WEEKLY));
    }

    /**
     * Adapter over a SortedList of reminders. It holds the fragment only weakly and reaches the
     * activity, database, view, context and preferences through fragmentRef.get(), so these calls
     * expect the fragment to still be alive.
     */
    public static class ReminderAdapter extends RecyclerView.Adapter {

        public WeakReference<ReminderListFragment3> fragmentRef;
        /**
         * Locale time format taken from the activity in the constructor, used for the start and
         * end times of every card.
         */
        public DateFormat timeFormat;
        /**
         * A single Calendar shared by every bindDays call. Each call first sets its day of week to
         * the locale's first day before walking the week.
         */
        public Calendar calendar;
        /**
         * Kept in the order given by the callback's compare. The callbacks turn each insert,
         * remove, move and change into a RecyclerView notification.
         */
        public SortedList<TimeReminderEntry> entries;
        /**
         * Debounce time for card clicks, shared by all holders of this adapter and separate from
         * the fragment's own lastClickTime.
         */
        public long lastClickTime = 0;

        public ReminderAdapter(ReminderListFragment3 fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
            // Requires the fragment's reminderActivity to be set already; the fragment assigns it
            // before constructing the adapter.
            timeFormat = android.text.format.DateFormat.getTimeFormat(fragmentRef.get().reminderActivity);
            calendar = GregorianCalendar.getInstance();
            entries = new SortedList<>(TimeReminderEntry.class, new SortedList.Callback() {
                @Override
                public void onMoved(int position, int count) {
                    ReminderAdapter.this.notifyItemMoved(position, count);
                }

                @Override
                public void onInserted(int position, int count) {
                    ReminderAdapter.this.notifyItemRangeInserted(position, count);
                }

                // enabled entries first, enabled ones by ascending start time, disabled ones by descending
                @Override
                public int compare(Object first, Object second) {
                    TimeReminderEntry o1 = (TimeReminderEntry) first;
                    TimeReminderEntry o2 = (TimeReminderEntry) second;
                    // For example, enabled entries starting at 08:00 and 09:00 list as 08:00 then
                    // 09:00. The same two disabled list as 09:00 then 08:00, below every enabled
                    // one. Equal start times within a group compare as 0.
                    if (o1.isEnabled() && !o2.isEnabled()) {
                        return -1;
                    } else if (o2.isEnabled() && !o1.isEnabled()) {
                        return 1;
                    } else if (o1.isEnabled()) {
                        return Long.compare(o1.getTimeStart(), o2.getTimeStart());
                    } else {
                        return Long.compare(o1.getTimeStart(), o2.getTimeStart()) * -1;
                    }
                }

                @Override
                public void onRemoved(int fromPosition, int toPosition) {
                    ReminderAdapter.this.notifyItemRangeRemoved(fromPosition, toPosition);
                }

                // same contents
                @Override
                public boolean areContentsTheSame(Object oldItem, Object newItem) {
                    // Relies on TimeReminderEntry.equals. When it returns true for an update that
                    // keeps its position, SortedList sends no change notice.
                    return ((TimeReminderEntry) oldItem).equals(newItem);
                }

                // same entry
                @Override
                public boolean areItemsTheSame(Object item1, Object item2) {
                    // Identity is the database id, so a changed entry with the same id is treated
                    // as an update of its row rather than a new row.
                    return ((TimeReminderEntry) item1).getId() == ((TimeReminderEntry) item2).getId();
                }

                @Override
                public void onChanged(int position, int count) {
                    ReminderAdapter.this.notifyItemRangeChanged(position, count, null);
                }
            });
        }

        @Override
        public int getItemCount() {
            // entries is nulled in the fragment's onDestroy, so the count drops to 0 after that.
            return (entries != null) ? entries.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the entry's database id, which backs the stable ids turned on by the
            // fragment.
            return entries.get(position).getId();
        }

        public void insertOrReplace(TimeReminderEntry item) {
            int index;
            // The row is found by database id. A result of -1 means no row holds that id, so the
            // entry is added as a new row.
            int pos = TimeReminderEntry.indexOfId(entries, item.getId());
            if (pos == -1) {
                index = entries.add(item);
            } else {
                // updateItemAt can move the entry when its enabled flag or start time changes its
                // sort place, so the final index is looked up again before scrolling.
                entries.updateItemAt(pos, item);
                index = entries.indexOf(item);
            }
            fragmentRef.get().recyclerView.scrollToPosition(index);
        }

        /**
         * The caller passes the item's current adapter position. After the update re-sorts the
         * list, the view scrolls to wherever the item landed.
         */
        public void replaceAt(int position, TimeReminderEntry item) {
            entries.updateItemAt(position, item);
            int index = entries.indexOf(item);
            fragmentRef.get().recyclerView.scrollToPosition(index);
        }

        /**
         * Fills a card's seven day toggles. The toggles are slots in display order, not fixed
         * weekdays: the loop counter picks the slot while the calendar walks from the locale's
         * first day. With a Monday-first locale, the first pass (counter SUNDAY) gives
         * sundayToggle Monday's short name and the item's Monday flag, and saturdayToggle ends up
         * with Sunday. With useWeekdayText true only the labels are set and item is never read, so
         * null is allowed.
         */
        public final void bindDays(final TimeReminderEntry item, final ReminderViewHolder holder, final boolean useWeekdayText) {
            final int firstDayOfWeek = calendar.getFirstDayOfWeek();
            calendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
            for (int dayOfWeek = Calendar.SUNDAY; dayOfWeek <= Calendar.SATURDAY; ++dayOfWeek) {
                final boolean checked;

                if (useWeekdayText) {
                    checked = false;
                } else {
                    switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.SUNDAY:
                            checked = item.isDaySunday();
                            break;
                        case Calendar.MONDAY:
                            checked = item.isDayMonday();
                            break;
                        case Calendar.TUESDAY:
                            checked = item.isDayTuesday();
                            break;
                        case Calendar.WEDNESDAY:
                            checked = item.isDayWednesday();
                            break;
                        case Calendar.THURSDAY:
                            checked = item.isDayThursday();
                            break;
                        case Calendar.FRIDAY:
                            checked = item.isDayFriday();
                            break;
                        case Calendar.SATURDAY:
                            checked = item.isDaySaturday();
                            break;
                        default:
                            checked = false;
                    }
                }

                String weekdayText = UiUtils.getShortDayName(calendar);
                switch (dayOfWeek) {
                    case Calendar.SUNDAY:
                        if (useWeekdayText) {
                            holder.sundayToggle.setText(weekdayText);
                            holder.sundayToggle.setTextOn(weekdayText);
                            holder.sundayToggle.setTextOff(weekdayText);
                        } else {
                            // Enabled reminders draw their day toggles at 0.52 alpha and disabled
                            // ones at 0.26, half as opaque, whatever each toggle's checked state.
                            if (item.isEnabled()) {
                                holder.sundayToggle.setAlpha(0.52F);
                            } else {
                                holder.sundayToggle.setAlpha(0.26F);
                            }
                            holder.sundayToggle.setChecked(checked);
                        }
                        break;
                    case Calendar.MONDAY:
                        if (useWeekdayText) {
                            holder.mondayToggle.setText(weekdayText);
                            holder.mondayToggle.setTextOn(weekdayText);
                            holder.mondayToggle.setTextOff(weekdayText);
                        } else {
                            if (item.isEnabled()) {
                                holder.mondayToggle.setAlpha(0.52F);
                            } else {
                                holder.mondayToggle.setAlpha(0.26F);
                            }
                            holder.mondayToggle.setChecked(checked);
                        }
                        break;
                    case Calendar.TUESDAY:
                        if (useWeekdayText) {
                            holder.tuesdayToggle.setText(weekdayText);
                            holder.tuesdayToggle.setTextOn(weekdayText);
                            holder.tuesdayToggle.setTextOff(weekdayText);
                        } else {
                            if (item.isEnabled()) {
                                holder.tuesdayToggle.setAlpha(0.52F);
                            } else {
                                holder.tuesdayToggle.setAlpha(0.26F);
                            }
                            holder.tuesdayToggle.setChecked(checked);
                        }
                        break;
                    case Calendar.WEDNESDAY:
                        if (useWeekdayText) {
                            holder.wednesdayToggle.setText(weekdayText);
                            holder.wednesdayToggle.setTextOn(weekdayText);
                            holder.wednesdayToggle.setTextOff(weekdayText);
                        } else {
                            if (item.isEnabled()) {
                                holder.wednesdayToggle.setAlpha(0.52F);
                            } else {
                                holder.wednesdayToggle.setAlpha(0.26F);
                            }
                            holder.wednesdayToggle.setChecked(checked);
                        }
                        break;
                    case Calendar.THURSDAY:
                        if (useWeekdayText) {
                            holder.thursdayToggle.setText(weekdayText);
                            holder.thursdayToggle.setTextOn(weekdayText);
                            holder.thursdayToggle.setTextOff(weekdayText);
                        } else {
                            if (item.isEnabled()) {
                                holder.thursdayToggle.setAlpha(0.52F);
                            } else {
                                holder.thursdayToggle.setAlpha(0.26F);
                            }
                            holder.thursdayToggle.setChecked(checked);
                        }
                        break;
                    case Calendar.FRIDAY:
                        if (useWeekdayText) {
                            holder.fridayToggle.setText(weekdayText);
                            holder.fridayToggle.setTextOn(weekdayText);
                            holder.fridayToggle.setTextOff(weekdayText);
                        } else {
                            if (item.isEnabled()) {
                                holder.fridayToggle.setAlpha(0.52F);
                            } else {
                                holder.fridayToggle.setAlpha(0.26F);
                            }
                            holder.fridayToggle.setChecked(checked);
                        }
                        break;
                    case Calendar.SATURDAY:
                        if (useWeekdayText) {
                            holder.saturdayToggle.setText(weekdayText);
                            holder.saturdayToggle.setTextOn(weekdayText);
                            holder.saturdayToggle.setTextOff(weekdayText);
                        } else {
                            if (item.isEnabled()) {
                                holder.saturdayToggle.setAlpha(0.52F);
                            } else {
                                holder.saturdayToggle.setAlpha(0.26F);
                            }
                            holder.saturdayToggle.setChecked(checked);
                        }
                        break;
                }

                // Adding to DAY_OF_WEEK moves the date forward and rolls into the next week, so
                // the seven passes cover each weekday exactly once, starting from the first day.
                calendar.add(Calendar.DAY_OF_WEEK, 1);
            }
        }

        /**
         * Pushes one reminder to the band and reports the outcome in a snackbar. It returns true
         * only when MiBandIntentService.setReminder succeeds over a newly opened BandConnection.
         * Callers have already written the new state to the database and use a false result to
         * restore the previous state.
         */
        public boolean saveToBand(TimeReminderEntry item) {
            boolean result = false;

            if (UIBroadcastReceiver.isBandConnected(fragmentRef.get().getContext())) {
                if (item.isEnabled()) {
                    // A return of -1 from getNextTime is taken to mean no enabled day. The
                    // reminder is then refused before any band connection is opened.
                    long nextReminderTime = UiUtils.getNextTime(item, null);
                    if (nextReminderTime == -1L) {
                        Snackbar.make(fragmentRef.get().getView(), R.string.err_reminder_enabled_but_no_enabled_days, Snackbar.LENGTH_LONG).show();
                        return false;
                    }
                }

                try {
                    Context context = fragmentRef.get().getContext();
                    SharedPreferences preferences = fragmentRef.get().getSharedPrefs();
                    MiBandPreferences miBandPrefs = fragmentRef.get().getSettings();
                    // try-with-resources closes the connection after setReminder, whether the call
                    // returns or throws.
                    try (BandConnection connection = BandConnection.open(preferences)) {
                        result = MiBandIntentService.setReminder(context, preferences, miBandPrefs, connection, item, true);
                    } catch (MiBandException e) {
                        // Only an OTHER error reaches the outer catch and shows
                        // reminder_not_saved. Any other MiBandException type is swallowed here and
                        // leaves result false, so the user sees the not-connected message instead.
                        if (e.getExceptionType() == MiBandException.ErrorType.OTHER) {
                            throw e;
                        }
                    }

                    if (result) {
                        if (item.isEnabled()) {
                            Snackbar.make(fragmentRef.get().getView(), R.string.reminder_saved, Snackbar.LENGTH_LONG).show();
                        } else {
                            Snackbar.make(fragmentRef.get().getView(), R.string.reminder_saved_disabled, Snackbar.LENGTH_LONG).show();
                        }

                        // After a successful save, three follow-up calls run in order:
                        // requestOngoingUpdateOptionally, addReminderShortcut, and the widget
                        // update broadcast. None of them runs when the save fails.
                        AndroidNotificationListenerService.requestOngoingUpdateOptionally(fragmentRef.get().getContext(),
                                fragmentRef.get().getSettings(), false);
                        MiBandIntentService.addReminderShortcut(fragmentRef.get().getContext());
                        ReminderWidgetProvider.sendUpdateBroadcast(fragmentRef.get().getContext());
                    } else {
                        Snackbar.make(fragmentRef.get().getView(), R.string.err_band_not_connected, Snackbar.LENGTH_LONG).show();
                    }
                } catch (MiBandException e) {
                    Snackbar.make(fragmentRef.get().getView(), R.string.reminder_not_saved, Snackbar.LENGTH_LONG).show();
                }
            } else {
                Snackbar.make(fragmentRef.get().getView(), R.string.err_band_not_connected, Snackbar.LENGTH_LONG).show();
            }

            return result;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutUtils.inflate(parent, R.layout.reminder_list_item, parent, false);
            return new ReminderAdapter.ReminderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ReminderViewHolder holder = (ReminderViewHolder) viewHolder;
            // Skips the -1 no-position value, so nothing is bound for it.
            if (position > -1) {
                // card background
                UiUtils.styleCard(holder.itemView.getContext(), (MaterialCardView) holder.itemView);

                // bind item data
                TimeReminderEntry item = entries.get(position);
                holder.title.setText(item.getTitle());
                // set the switchbox's state without triggering the onCheckedChanged callback
                holder.enabledSwitch.setOnCheckedChangeListener(null);
                holder.enabledSwitch.setChecked(item.isEnabled());
                holder.enabledSwitch.setOnCheckedChangeListener(holder);
                // increase the touch area for the switchbox
                View parent = (View) holder.enabledSwitch.getParent();
                if (parent.getTouchDelegate() == null) {
                    UiUtils.expandTouchArea(holder.enabledSwitch);
                }
                // These enabled states follow the switch, which was just set to match
                // item.isEnabled().
                holder.icon.setEnabled(holder.enabledSwitch.isChecked());
                holder.title.setEnabled(holder.enabledSwitch.isChecked());
                holder.timeText.setEnabled(holder.enabledSwitch.isChecked());
                holder.endTimeLabel.setEnabled(holder.enabledSwitch.isChecked());
                holder.timeText.setText(timeFormat.format(UiUtils.toDate(item.getTimeStart())));
                // Dispatches on the repeat enum's ordinal. Ordinal 0 hides the end-time label and
                // text, and ordinal 1 fills them from getTimeEnd and shows them. Any other ordinal
                // keeps whatever visibility the previous binding left.
                switch (item.getRepeat().ordinal()) {
                    case 0:
                        holder.endTimeLabel.setVisibility(View.GONE);
                        holder.endTimeText.setVisibility(View.GONE);
                        break;
                    case 1:
                        holder.endTimeText.setEnabled(holder.enabledSwitch.isChecked());
                        holder.endTimeText.setText(timeFormat.format(UiUtils.toDate(item.getTimeEnd())));
                        holder.endTimeLabel.setVisibility(View.VISIBLE);
                        holder.endTimeText.setVisibility(View.VISIBLE);
                        break;
                }

                // bind the absolute and relative time of the next alarm
                if (item.isEnabled()) {
                    // Only enabled reminders show a next time. A time later today gets a relative
                    // span at second resolution. Other days get the relative span followed by the
                    // abbreviated weekday and date in parentheses.
                    long time = UiUtils.getNextTime(item, null);
                    if (DateUtils.isToday(time)) {
                        holder.relativeTimeText.setText(DateUtils.getRelativeTimeSpanString(time,
                                System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_NO_YEAR));
                    } else {
                        holder.relativeTimeText.setText(
                                DateUtils.getRelativeTimeSpanString(time)
                                        + " ("
                                        + DateUtils.formatDateTime(fragmentRef.get().getContext(), time, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY)
                                        + ")");
                    }
                } else {
                    holder.relativeTimeText.setText(null);
                }
                // Day toggles are filled last, with the alpha that depends on the enabled flag.
                bindDays(item, holder, false);
            }
        }

        /**
         * Holds one card's views and handles its clicks and switch changes. As an inner class it
         * uses the adapter's entries, fragmentRef and lastClickTime directly.
         */
        public class ReminderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

            public AppCompatImageView icon;
            public MaterialTextView title;
            public SwitchMaterial enabledSwitch;
            public ToggleButton sundayToggle;
            public ToggleButton mondayToggle;
            public ToggleButton tuesdayToggle;
            public ToggleButton wednesdayToggle;
            public ToggleButton thursdayToggle;
            public ToggleButton fridayToggle;
            public ToggleButton saturdayToggle;
            public AppCompatImageButton deleteButton;
            public MaterialTextView timeText;
            public MaterialTextView endTimeLabel, endTimeText;
            public MaterialTextView relativeTimeText;
            public AppCompatImageButton editButton;

            public ReminderViewHolder(View view) {
                super(view);

                // The card root also sends its clicks to onClick, which dispatches on the clicked
                // view's id.
                view.setOnClickListener(this);

                icon = view.findViewById(R.id.icon);
                title = view.findViewById(R.id.reminderTitle);

                enabledSwitch = view.findViewById(R.id.reminder_enabled_switch);
                sundayToggle = view.findViewById(R.id.sundayToggle);
                // Each toggle gets its own background drawable from UiUtils and a Calendar weekday
                // constant as its tag.
                sundayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(fragmentRef.get().getContext()));
                sundayToggle.setTag(Calendar.SUNDAY);
                mondayToggle = view.findViewById(R.id.mondayToggle);
                mondayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(fragmentRef.get().getContext()));
                mondayToggle.setTag(Calendar.MONDAY);
                tuesdayToggle = view.findViewById(R.id.tuesdayToggle);
                tuesdayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(fragmentRef.get().getContext()));
                tuesdayToggle.setTag(Calendar.TUESDAY);
                wednesdayToggle = view.findViewById(R.id.wednesdayToggle);
                wednesdayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(fragmentRef.get().getContext()));
                wednesdayToggle.setTag(Calendar.WEDNESDAY);
                thursdayToggle = view.findViewById(R.id.thursdayToggle);
                thursdayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(fragmentRef.get().getContext()));
                thursdayToggle.setTag(Calendar.THURSDAY);
                fridayToggle = view.findViewById(R.id.fridayToggle);
                fridayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(fragmentRef.get().getContext()));
                fridayToggle.setTag(Calendar.FRIDAY);
                saturdayToggle = view.findViewById(R.id.saturdayToggle);
                saturdayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(fragmentRef.get().getContext()));
                saturdayToggle.setTag(Calendar.SATURDAY);
                // Labels the toggles once per holder with the locale's short weekday names. It
                // must run after all seven toggles are assigned; no item is read in this mode,
                // hence null.
                bindDays(null, this, true);

                timeText = view.findViewById(R.id.timeText);
                endTimeLabel = view.findViewById(R.id.endTimeLabel);
                endTimeText = view.findViewById(R.id.endTimeText);

                deleteButton = view.findViewById(R.id.deleteButton);
                deleteButton.setOnClickListener(this);
                relativeTimeText = view.findViewById(R.id.relativeTimeText);
                editButton = view.findViewById(R.id.editButton);
                editButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition returns -1 while the row's position is pending or the row has
                // been removed, and such clicks are dropped.
                int position = getAdapterPosition();
                if (position > -1) {
                    final TimeReminderEntry item = entries.get(position);
                    switch (view.getId()) {
                        case R.id.deleteButton: {
                            long ms = System.currentTimeMillis();
                            // Delete uses the adapter's 1200 ms debounce and records the click
                            // before checking Bluetooth and the band.
                            if (fragmentRef.get().isResumed() && lastClickTime + 1200L < ms) {
                                lastClickTime = ms;

                                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                if (bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {
                                    if (UIBroadcastReceiver.isBandConnected(fragmentRef.get().getContext())) {
                                        // An enabled reminder is first disabled: the database is
                                        // updated and saveToBand is called. If that fails, the
                                        // enabled flag is put back and written again. The row is
                                        // then re-sorted.
                                        if (item.isEnabled()) {
                                            item.setEnabled(false);
                                            fragmentRef.get().reminderActivity.getDatabase().updateReminder(item);
                                            boolean saved = saveToBand(item);
                                            if (!saved) {
                                                item.setEnabled(true);
                                                fragmentRef.get().reminderActivity.getDatabase().updateReminder(item);
                                            }
                                            replaceAt(getAdapterPosition(), item);
                                        }

                                        // The entry is removed from the database and the list
                                        // whether or not the band update above succeeded. The
                                        // snackbar's undo action receives the adapter, the
                                        // snackbar and the removed entry.
                                        fragmentRef.get().reminderActivity.getDatabase().deleteReminder(item);
                                        entries.remove(item);
                                        Snackbar snackbar = Snackbar.make(fragmentRef.get().getView(), R.string.reminder_deleted, Snackbar.LENGTH_LONG);
                                        snackbar.setAction(R.string.undo, new SnackbarActionListener3(ReminderAdapter.this, snackbar, item));
                                        snackbar.show();
                                    } else {
                                        Snackbar.make(fragmentRef.get().getView(), R.string.err_band_not_connected, Snackbar.LENGTH_LONG).show();
                                    }
                                } else {
                                    Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    fragmentRef.get().startActivityForResult(enableBTIntent, 100);
                                }
                            }
                        }
                        break;
                        case R.id.editButton:
                        case R.id.reminderItem: {
                            // Unlike delete, lastClickTime is set only after the Bluetooth and
                            // band checks pass, so a refused attempt does not block a retry within
                            // 1200 ms.
                            long ms = System.currentTimeMillis();
                            if (fragmentRef.get().isResumed() && lastClickTime + 1200L < ms) {
                                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                if (bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {
                                    if (UIBroadcastReceiver.isBandConnected(fragmentRef.get().getContext())) {
                                        lastClickTime = ms;

                                        final Intent intent = new Intent(fragmentRef.get().reminderActivity, ReminderEditActivity.class);
                                        intent.putExtra("hu.selronia.mibandage.extra.ARGUMENT_PREMIUM", fragmentRef.get().reminderActivity.premium);
                                        // The entry's own type and id are passed so the edit
                                        // screen opens this reminder. The fragment starts the
                                        // activity, so the result returns to the fragment's
                                        // onActivityResult under request code 2.
                                        intent.putExtra("hu.selronia.mibandage.extra.ARGUMENT_TYPE", item.getType().name());
                                        intent.putExtra("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", item.getId());
                                        ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                                        fragmentRef.get().startActivityForResult(intent, 2, activityOptions.toBundle());
                                    } else {
                                        Snackbar.make(fragmentRef.get().getView(), R.string.err_band_not_connected, Snackbar.LENGTH_LONG).show();
                                    }
                                } else {
                                    Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    fragmentRef.get().startActivityForResult(enableBTIntent, 100);
                                }
                            }
                        }
                        break;
                    }
                }
            }

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                final int position = getAdapterPosition();
                if (position > -1) {
                    final TimeReminderEntry item = entries.get(position);

                    switch (buttonView.getId()) {
                        case R.id.reminder_enabled_switch: {
                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {
                                if (UIBroadcastReceiver.isBandConnected(fragmentRef.get().getContext())) {
                                    // This equality test stops re-entry. When a failed save flips
                                    // the switch back with setChecked(reverseState), this listener
                                    // fires again with a value equal to item.isEnabled() and does
                                    // nothing. It also ignores a check that matches the stored
                                    // state.
                                    if (item.isEnabled() != isChecked) {
                                        // The new state goes to the database first and then to the
                                        // band. On failure, both the item and the switch are
                                        // reverted and the database is written again.
                                        item.setEnabled(isChecked);
                                        fragmentRef.get().reminderActivity.getDatabase().updateReminder(item);
                                        boolean saved = saveToBand(item);
                                        if (!saved) {
                                            boolean reverseState = !isChecked;
                                            item.setEnabled(reverseState);
                                            buttonView.setChecked(reverseState);
                                            fragmentRef.get().reminderActivity.getDatabase().updateReminder(item);
                                        }
                                        // The row is re-sorted because the enabled flag decides
                                        // its group in the comparator. getAdapterPosition is read
                                        // again rather than reusing the position captured earlier.
                                        replaceAt(getAdapterPosition(), item);
                                    }
                                } else {
                                    // With no connected band, the switch is flipped back to its
                                    // previous value and the change is neither stored nor sent.
                                    buttonView.setChecked(!isChecked);
                                    Snackbar.make(fragmentRef.get().getView(), R.string.err_band_not_connected, Snackbar.LENGTH_LONG).show();
                                }
                            } else {
                                // Bluetooth is present but off, so the switch change is undone and
                                // the system is asked to enable Bluetooth under request code 100.
                                buttonView.setChecked(!isChecked);
                                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                fragmentRef.get().startActivityForResult(enableBTIntent, 100);
                            }
                        }
                        break;
                    }
                }
            }
        }
    }
}
