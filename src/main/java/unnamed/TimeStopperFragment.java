package unnamed;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ProgressBar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import hu.selronia.mibandage.DeviceIntentService;
import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.dialog.MiBandTimePickerDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The timer and the stopwatch pages of TimeActivity. The time button sets the run's length
 * (pref_time_timer_time, or pref_time_stopper_time through TimeStopperClickListener); start and
 * stop hand the run to MiBandIntentService, which shows it on the band. A stopwatch run keeps its
 * laps: its stop animation ends in LapAnimatorListener, and onLapsRecorded stores them in time_lap.
 */
public final class TimeStopperFragment extends BaseFragment {

    /** Argument: true for the timer page, false for the stopwatch page. */
    public static final String ARGUMENT_TIMER = "hu.selronia.mibandage.extra.TIME_TIMER";

    public boolean timer;
    public boolean running;
    /** The run's start, then the time of each lap. */
    public final ArrayList<Long> lapTimestamps = new ArrayList<>();
    /** The laps' lengths, set when the stop animation ends. */
    public int[] lapDurations;
    /** The stop takes the end time as the last lap. */
    public boolean recordEndTime = true;
    public boolean animationCancelled;
    public ProgressBar progressBar;
    public final Display display = new Display();
    public final Updater updater = new Updater();
    public Chronometer chronometer;
    public Button timeButton;
    public Button startButton;
    public Button lapButton;
    public ObjectAnimator stopAnimator;

    public static TimeStopperFragment newInstance(boolean timer) {
        TimeStopperFragment fragment = new TimeStopperFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARGUMENT_TIMER, timer);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_time_stopper, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        timer = requireArguments().getBoolean(ARGUMENT_TIMER);
        running = timer ? getSettings().getTimeTimer() : getSettings().getTimeStopper();
        if (running) {
            lapTimestamps.add(getSettings().getTimeTimerTimeStart());
        }
        timeButton = view.findViewById(R.id.timeTimeStopperText);
        chronometer = view.findViewById(R.id.time_stopper_display);
        chronometer.setCountDown(timer);
        progressBar = view.findViewById(R.id.progressBar);
        startButton = view.findViewById(R.id.time_stopper_start);
        lapButton = view.findViewById(R.id.time_stopper_lap);
        if (timer) {
            timeButton.setOnClickListener(v -> MiBandTimePickerDialogFragment.showTimePicker(requireActivity().getSupportFragmentManager(),
                    this, 2, "pref_time_timer_time", timeButton.getText().toString(), getSettings().getTimeTimerTime()));
        } else {
            timeButton.setOnClickListener(new TimeStopperClickListener(new FragmentHolder(this)));
        }
        startButton.setOnClickListener(v -> {
            if (running) {
                stop();
            } else {
                start();
            }
        });
        lapButton.setOnClickListener(v -> lapTimestamps.add(System.currentTimeMillis()));
        updater.update();
        display.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FloatingActionButton) requireActivity().findViewById(R.id.fab)).hide();
    }

    @Override
    public void onDestroyView() {
        if (stopAnimator != null) {
            stopAnimator.cancel();
        }
        progressBar = null;
        super.onDestroyView();
    }

    /** Keeps the length picked for the timer or the stopwatch (the picker's id is its key). */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            getSettings().setLong((String) data.getSerializableExtra("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_ID"),
                    data.getLongExtra("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE", 0L));
            updater.update();
        }
    }

    /** Starts the run for its set length, as the touch action "time launch" does. */
    public void start() {
        MiBandPreferences settings = getSettings();
        long duration = timer ? settings.getTimeTimerTime() : settings.getTimeStopperTime();
        if (duration <= 0) {
            return;
        }
        DeviceIntentService.launchTimerStopper(requireContext(), settings, timer, duration);
        lapTimestamps.clear();
        lapTimestamps.add(settings.getTimeTimerTimeStart());
        lapDurations = null;
        running = true;
        updater.update();
        display.refresh();
    }

    /** Stops the run on the band; a stopwatch run's laps are recorded once the stop animation ends. */
    public void stop() {
        Intent off = new Intent(requireContext(), MiBandIntentService.class);
        off.setAction("hu.selronia.mibandage.action.TIME_TIMER_STOPPER_OFF");
        MiBandIntentService.start(requireContext(), off);
        running = false;
        if (timer) {
            updater.update();
            display.refresh();
            return;
        }
        stopAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, progressBar.getMax());
        stopAnimator.setDuration(500L);
        stopAnimator.addListener(new LapAnimatorListener(this));
        stopAnimator.start();
    }

    /** Stores the laps of the stopped run in time_lap, where the laps page lists them. */
    public void onLapsRecorded() {
        if (lapDurations != null && lapDurations.length > 0) {
            long start = lapTimestamps.get(0);
            long elapsed = 0;
            ArrayList<TimeLap> laps = new ArrayList<>();
            Calendar calendar = Calendar.getInstance();
            for (int duration : lapDurations) {
                elapsed += duration;
                calendar.setTimeInMillis(start + elapsed);
                laps.add(new TimeLap(0, start, start + elapsed, elapsed, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.WEEK_OF_YEAR), calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)));
            }
            TimeDatabaseHelper database = new TimeDatabaseHelper(requireContext());
            database.insertTimeLaps(laps);
            database.close();
        }
        lapTimestamps.clear();
        lapDurations = null;
    }

    /** The running time: the time left of the timer, the time elapsed of the stopwatch. */
    public final class Display {
        public void refresh() {
            long now = System.currentTimeMillis();
            if (running) {
                long since = timer ? getSettings().getTimeTimerTimeAlert() : getSettings().getTimeTimerTimeStart();
                chronometer.setBase(SystemClock.elapsedRealtime() + since - now);
                chronometer.start();
            } else {
                chronometer.stop();
                chronometer.setBase(SystemClock.elapsedRealtime());
            }
        }
    }

    /** The buttons: the set length, start or stop, and the lap button while a stopwatch runs. */
    public final class Updater {
        public void update() {
            long duration = timer ? getSettings().getTimeTimerTime() : getSettings().getTimeStopperTime();
            timeButton.setText(DateUtils.formatElapsedTime(duration / 1000L));
            startButton.setText(running ? R.string.time_stop : R.string.time_start);
            lapButton.setVisibility(!timer && running ? View.VISIBLE : View.GONE);
        }
    }
}
