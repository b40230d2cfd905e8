package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.dialog.MiBandTimePickerDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The interval timer page of TimeActivity: the intervals of time_interval, each added with the
 * shared add button (a time picker for its length, named by the title field) and removed with its
 * row's button (NotificationRemoveListener undoes it). Start runs the first interval the set number
 * of repeats through MiBandIntentService's interval alarm (TIME_INTERVAL), which alerts the band.
 */
public final class TimeIntervalFragment extends BaseFragment {

    public RecyclerView recyclerView;
    public TimeIntervalAdapter adapter;
    public EditText titleInput;
    public EditText repeatInput;
    public TextView totalText;
    public Button startButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_time_interval, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleInput = view.findViewById(R.id.titleInput);
        repeatInput = view.findViewById(R.id.repeat_input_text);
        totalText = view.findViewById(R.id.text_duration);
        startButton = view.findViewById(R.id.time_stopper_start);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TimeIntervalAdapter(this);
        TimeDatabaseHelper database = new TimeDatabaseHelper(requireContext());
        adapter.items.addAll(database.getAllIntervals());
        database.close();
        recyclerView.setAdapter(adapter);
        repeatInput.setText(String.valueOf(getSettings().getTimeIntervalRepeat()));
        // The total follows the repeats as they are typed.
        repeatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTotalTime();
            }
        });
        startButton.setOnClickListener(v -> {
            if (getSettings().getTimeInterval()) {
                MiBandIntentService.clearTimeAlarm2(requireContext(), getSettings(), false);
            } else {
                start();
            }
            updateTotalTime();
        });
        updateTotalTime();
    }

    @Override
    public void onResume() {
        super.onResume();
        FloatingActionButton fab = requireActivity().findViewById(R.id.fab);
        fab.setOnClickListener(v -> MiBandTimePickerDialogFragment.showTimePickerWithoutId(requireActivity().getSupportFragmentManager(),
                this, 1, titleInput.getText().toString(), getSettings().getTimeIntervalTime()));
        fab.show();
        // a run may have ended while the page was away
        updateTotalTime();
    }

    /** Adds an interval of the picked length under the title typed. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            long time = data.getLongExtra("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE", 0L);
            getSettings().setLong("pref_time_interval_time", time);
            TimeIntervalEntry entry = new TimeIntervalEntry(0, time, titleInput.getText().toString(), false, 0, 0, 0,
                    MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT.name());
            TimeDatabaseHelper database = new TimeDatabaseHelper(requireContext());
            database.insertInterval(entry);
            database.close();
            adapter.items.add(entry);
            adapter.helper.refresh();
            updateTotalTime();
        }
    }

    private int repeats() {
        try {
            return Integer.parseInt(repeatInput.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The intervals' lengths added up: one round of the run. */
    private long intervalsTime() {
        long total = 0;
        for (TimeIntervalEntry entry : adapter.items) {
            total += entry.getTime();
        }
        return total;
    }

    /** The whole run: the intervals' lengths, once and again for each repeat; and start or stop. */
    public void updateTotalTime() {
        long total = intervalsTime() * (repeats() + 1);
        totalText.setText(DateUtils.formatElapsedTime(total / 1000L));
        startButton.setText(getSettings().getTimeInterval() ? R.string.time_stop : R.string.time_start);
    }

    /**
     * Stores the run as MiBandIntentService's interval alarm reads it and arms its first alert, one
     * interval from now; the band shows the running timer.
     */
    public void start() {
        if (adapter.items.isEmpty()) {
            return;
        }
        MiBandPreferences settings = getSettings();
        TimeIntervalEntry first = adapter.items.get(0);
        long total = intervalsTime();
        long now = System.currentTimeMillis();
        settings.setInt("pref_time_interval_repeat", repeats());
        settings.setBoolean("pref_time_interval", true);
        settings.setLong("pref_time_interval_time_start", now);
        settings.setLong("pref_time_interval_time_alert", now + total * (repeats() + 1));
        settings.setInt("pref_time_interval_current_repeat", 0);
        settings.setLong("pref_time_interval_current_interval_id", first.getId());
        settings.setLong("pref_time_interval_current_time_alert", now + first.getTime());
        MiBandIntentService.scheduleTimeAlarm(requireContext(), settings, false, MiBandSessionState.getBondedDevice(getSharedPrefs()));
    }

    /** The interval rows. */
    public static final class TimeIntervalAdapter extends RecyclerView.Adapter<TimeIntervalAdapter.IntervalHolder> {

        public final WeakReference<TimeIntervalFragment> fragment;
        public final ArrayList<TimeIntervalEntry> items = new ArrayList<>();
        public final Helper helper = new Helper();

        public TimeIntervalAdapter(TimeIntervalFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public IntervalHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new IntervalHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_time_interval, parent, false));
        }

        @Override
        public void onBindViewHolder(IntervalHolder holder, int position) {
            TimeIntervalEntry item = items.get(position);
            holder.title.setText(item.getTitle());
            holder.time.setText(DateUtils.formatElapsedTime(item.getTime() / 1000L));
            holder.remove.setOnClickListener(v -> remove(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /** Deletes the row's interval; the snackbar's undo puts it back. */
        public void remove(int position) {
            TimeIntervalEntry item = items.remove(position);
            TimeDatabaseHelper database = new TimeDatabaseHelper(fragment.get().getContext());
            database.deleteInterval(item);
            database.close();
            helper.refresh();
            fragment.get().updateTotalTime();
            Snackbar snackbar = Snackbar.make(fragment.get().recyclerView, R.string.removed_item, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.undo, new NotificationRemoveListener(this, snackbar, item, position));
            snackbar.show();
        }

        /** Puts the rows in the stored order (lowest _id first, as they run) and redraws them. */
        public final class Helper {
            public void refresh() {
                Collections.sort(items, (a, b) -> Long.compare(a.getId(), b.getId()));
                notifyDataSetChanged();
            }
        }

        /** A row: the interval's title and length, and its remove button. */
        public static final class IntervalHolder extends RecyclerView.ViewHolder {
            public final TextView title;
            public final TextView time;
            public final View remove;

            public IntervalHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                time = itemView.findViewById(R.id.timeText);
                remove = itemView.findViewById(R.id.removeButton);
            }
        }
    }
}
