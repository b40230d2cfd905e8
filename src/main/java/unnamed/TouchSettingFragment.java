/*
 * Shows and edits the touch detection and recognition settings for the bonded band, and records a
 * touch pattern while a progress bar fills. onActivityCreated reads the device model from shared
 * preferences, picks from its capabilities which groups and choice lists to show, and wires seek
 * bars that write timings straight to the settings. List pickers and vibration dialogs are opened
 * from onClick with request codes 1 to 4. Their results come back through onActivityResult, which
 * saves them and calls refreshSettings to relabel the views. Recording registers a
 * TouchEventReceiver that turns each band touch broadcast into a drawn pattern. The animator is
 * cancelled in onPause, onStop and onDestroy, and the receiver is unregistered in the latter two.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.Group;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.TouchActivity;
import hu.selronia.mibandage.ui.TouchTestingImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This fragment class provides the touch detection and recognition settings.
 */
public final class TouchSettingFragment extends BaseFragment
    implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Made visible in onActivityCreated when the device supports touch or menu music;
     * refreshSettings hides it again on touch devices whose stored detection method is empty.
     */
    public Group detectionGroup;

    public TextInputEditText detectionTimeInput;

    public AppCompatSeekBar detectionTimeSeekBar;

    /**
     * Made visible only when the device supports touch or lacks menu music support;
     * refreshSettings reads the method arrays only while this group is visible.
     */
    public Group methodGroup;

    public TextInputEditText methodInput;

    /**
     * Device model read from shared preferences; its capability checks and ordinal decide which
     * groups and choices are offered, and it is passed to the pattern formatter.
     */
    public DeviceModel touchMode;

    /**
     * Display labels matched to methodValues by index: refreshSettings finds the stored value's
     * position in methodValues and shows the label at the same position.
     */
    public String[] methodLabels;

    public String[] methodValues;

    public TextInputEditText triggerInput;

    /**
     * Matched to triggerValues by index, in the same way as the method arrays.
     */
    public String[] triggerLabels;

    public String[] triggerValues;

    /**
     * Fades from the primary colour to the surface colour; the receiver restarts it on each
     * recorded touch.
     */
    public TransitionDrawable colorTransition;

    /**
     * Earliest wall-clock time in milliseconds at which a list picker may open again; the method
     * and trigger inputs share it, so a click on either blocks both for 1.2 s.
     */
    public long lastClickTime;

    public int startColor;

    public int highlightColor;

    public int endColor;

    public ObjectAnimator progressAnimator;

    public TransitionDrawable reverseTransition;

    public Group patternGroup;

    /**
     * True while a recording runs; the cancel and save buttons and the lifecycle methods set it
     * just before cancelling the animator. The value seen during cancellation is therefore true
     * from the save button and false from the cancel button, onPause, onStop and onDestroy.
     */
    public boolean recording;

    public AppCompatImageButton recordButton;

    public AppCompatImageButton testButton;

    public AppCompatSeekBar recognitionTimeSeekBar;

    public TextInputEditText recognitionTimeInput;

    public MaterialCheckBox succeededCheckBox;

    public MaterialCheckBox failedCheckBox;

    public AppCompatImageButton succeededVibrationButton;

    public AppCompatImageButton failedVibrationButton;

    /**
     * Created for each recording; onStop, onDestroy and the record error path unregister it and
     * set it back to null.
     */
    public TouchEventReceiver touchReceiver;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every capability check and ordinal switch below reads this model, so it is set before
        // any view is configured.
        touchMode = MiBandSessionState.getBondedDevice(getSharedPrefs());

        final TouchTestingImageView view = getView().findViewById(R.id.touch_test_image_view);
        view.actionHandler = touchMode;
        view.settings = getSettings();

        methodGroup = getView().findViewById(R.id.setting_method_group);
        detectionGroup = getView().findViewById(R.id.setting_detection_group);

        // Method choices appear for touch devices and for devices without menu music; a menu-music
        // device without touch skips this block, so its method arrays stay unset.
        if (touchMode.isSupportTouch() || !touchMode.isSupportMenuMusic()) {
            // Show touch detection methods
            methodGroup.setVisibility(View.VISIBLE);

            // Ordinals 0 to 2 and 10 to 18 share one pair of label and value arrays, and 3 and 4
            // use another; any other ordinal assigns neither.
            switch (touchMode.ordinal()) {
                case 0:
                case 1:
                case 2:
                    methodLabels = getResources().getStringArray(2130903088);
                    methodValues = getResources().getStringArray(2130903091);
                    break;

                case 3:
                case 4:
                    methodLabels = getResources().getStringArray(2130903089);
                    methodValues = getResources().getStringArray(2130903090);
                    break;

                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    methodLabels = getResources().getStringArray(2130903088);
                    methodValues = getResources().getStringArray(2130903091);
                    break;

                default:
                    break;
            }

            methodInput = getView().findViewById(R.id.method_input);
            methodInput.setOnClickListener(this);
        }

        if (touchMode.isSupportTouch() || (!touchMode.isSupportTouch() && touchMode.isSupportMenuMusic())) {

            detectionGroup.setVisibility(View.VISIBLE);

            TextView detectionTimeLabel = getView().findViewById(R.id.detection_time_label);

            // Non-touch devices keep the label text from the layout.
            if (touchMode.isSupportTouch())
                detectionTimeLabel.setText(R.string.setting_touch_detection_time_label);

            detectionTimeInput = getView().findViewById(R.id.detection_time_input);
            detectionTimeSeekBar = getView().findViewById(R.id.detection_time_seek_bar);

            // The seek bar counts 100 ms steps above 500 ms: a stored 800 ms gives progress 3 and
            // shows 800 ms, while integer division drops the remainder, so 850 ms also shows as
            // 800 ms.
            final int value = (int) (getSettings().getTouchDetectionTime() / 100L) - 5;
            detectionTimeSeekBar.setProgress(value);
            detectionTimeInput.setText(String.format("%1$,d " + getString(R.string.setting_milliseconds_format), (value + 5) * 100));

            detectionTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Inverse of the mapping above: progress 0 stores 500 ms and each step adds
                    // 100 ms; the value is written on every change, not only when the drag ends.
                    final int value = (progress + 5) * 100;

                    detectionTimeInput.setText(
                        String.format("%1$,d " + getString(R.string.setting_milliseconds_format), value)
                    );

                    getSettings().setInt("pref_touch_detection_time", value);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        triggerInput = getView().findViewById(R.id.trigger_input);

        triggerLabels = this.getResources().getStringArray(R.array.setting_touch_trigger_list_labels_touch_device);

        // Only devices with both touch and icon text support get the long-press trigger. The
        // values are the stored strings that refreshSettings and the visibility check below
        // compare against.
        if (touchMode.isSupportTouch() && touchMode.isSupportIconText()) {
            triggerLabels = this.getResources().getStringArray(R.array.setting_touch_trigger_list_labels_touch_device);
            triggerValues = new String[] { "NONE", "PATTERN", "LONG_PRESS" };
        } else {
            triggerLabels = this.getResources().getStringArray(R.array.setting_touch_trigger_list_labels_non_touch_device);
            triggerValues = new String[] { "NONE", "PATTERN" };
        }

        triggerInput.setOnClickListener(this);

        recordButton = getView().findViewById(R.id.record_btn);
        testButton   = getView().findViewById(R.id.test_btn);

        recordButton.setOnClickListener(this);
        testButton.setOnClickListener(this);

        final AppCompatImageButton cancelButton = getView().findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends a recording with recording false; the flag is set before cancel so it is
                // already in place when cancel runs the animator's listener callbacks.
                if (progressAnimator != null && progressAnimator.isStarted()) {
                    recording = false;
                    progressAnimator.cancel();
                }
            }
        });

        final AppCompatImageButton saveButton = getView().findViewById(R.id.save_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same cancel as the cancel button, but with recording true, which is the only
                // difference between the two buttons.
                if (progressAnimator != null && progressAnimator.isStarted()) {
                    recording = true;
                    progressAnimator.cancel();
                }
            }
        });

        // Create recognition settings listeners
        final long recognitionTime = getSettings().getTouchRecognitionTime();

        patternGroup = getView().findViewById(R.id.setting_pattern_group);
        recognitionTimeInput = getView().findViewById(R.id.recognition_time_input);
        recognitionTimeSeekBar = getView().findViewById(R.id.recognition_time_seek_bar);

        // Whole seconds above 3: a stored 5000 ms gives progress 2 and shows 5 seconds, using
        // value + 3 both as plural quantity and as the number.
        final int value = (int) (recognitionTime / 1000L) - 3;
        recognitionTimeSeekBar.setProgress(value);
        recognitionTimeInput.setText(
            getResources().getQuantityString(R.plurals.setting_seconds_format, value + 3, value + 3)
        );

        recognitionTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 stores 3000 ms, and each step adds one second.
                final int value = progress + 3;

                recognitionTimeInput.setText(
                    getResources().getQuantityString(R.plurals.setting_seconds_format, value, value)
                );

                getSettings().setInt("pref_touch_recognition_time", value * 1000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Show the views of the current trigger
        final String trigger = getSettings().getTouchRecognitionStartTrigger();
        // Long press shows the pattern group without the record and test buttons; refreshSettings
        // at the end of this method applies the full visibility rules again.
        if (trigger.equals("PATTERN")) {
            patternGroup.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.VISIBLE);
            testButton.setVisibility(View.VISIBLE);
        } else if (trigger.equals("LONG_PRESS")) {
            patternGroup.setVisibility(View.VISIBLE);
        }

        final MaterialTextView label = getView().findViewById(R.id.result_setting_label);
        label.setText(getString(R.string.setting_touch_recognition_vibration_label, touchMode));

        succeededCheckBox = getView().findViewById(R.id.succeeded_checkbox);
        UiUtils.setCheckIcon(succeededCheckBox, R.drawable.abc_btn_check_material_anim);
        succeededCheckBox.setChecked(getSettings().getTouchRecognitionSucceeded());
        succeededCheckBox.setOnCheckedChangeListener(this);
        succeededVibrationButton = getView().findViewById(R.id.succeeded_vibration_btn);
        succeededVibrationButton.setOnClickListener(this);
        // A vibration button is usable only while its checkbox is checked; onCheckedChanged keeps
        // the two in step afterwards.
        if (!succeededCheckBox.isChecked())
            succeededVibrationButton.setEnabled(false);

        failedCheckBox = getView().findViewById(R.id.failed_checkbox);
        UiUtils.setCheckIcon(failedCheckBox, R.drawable.abc_btn_check_material_anim);
        failedCheckBox.setChecked(getSettings().getTouchRecognitionFailed());
        failedCheckBox.setOnCheckedChangeListener(this);
        failedVibrationButton = getView().findViewById(R.id.failed_vibration_btn);
        failedVibrationButton.setOnClickListener(this);
        if (!failedCheckBox.isChecked())
            failedVibrationButton.setEnabled(false);

        // Reads the views and arrays assigned above without null checks, so it must stay at the
        // end.
        refreshSettings();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled result returns before data is read, so dismissing a dialog or picker changes
        // nothing.
        if (resultCode == Activity.RESULT_CANCELED)
            return;

        // Codes match onClick: 1 and 2 come from the vibration dialogs, 3 from the method picker
        // and 4 from the trigger picker; any other code, such as the Bluetooth request 100, has no
        // effect.
        switch (requestCode) {
            case 1:
                // Missing extras fall back to intensity 90, pause 100 and 1 time here; the failure
                // case uses 90, 300 and 2.
                getSettings().setInt(
                    "pref_touch_recognition_succeeded_vibration_intensity",
                    data.getIntExtra("hu.selronia.mibandage.extra.RESULT_INTENSITY", 90)
                );

                getSettings().setInt(
                    "pref_touch_recognition_succeeded_vibration_pause",
                    data.getIntExtra("hu.selronia.mibandage.extra.RESULT_PAUSE", 100)
                );

                getSettings().setInt(
                    "pref_touch_recognition_succeeded_vibration_times",
                    data.getIntExtra("hu.selronia.mibandage.extra.RESULT_TIMES", 1)
                );
                break;

            case 2:
                getSettings().setInt(
                    "pref_touch_recognition_failed_vibration_intensity",
                    data.getIntExtra("hu.selronia.mibandage.extra.RESULT_INTENSITY", 90)
                );

                getSettings().setInt(
                    "pref_touch_recognition_failed_vibration_pause",
                    data.getIntExtra("hu.selronia.mibandage.extra.RESULT_PAUSE", 300)
                );

                getSettings().setInt(
                    "pref_touch_recognition_failed_vibration_times",
                    data.getIntExtra("hu.selronia.mibandage.extra.RESULT_TIMES", 2)
                );
                break;

            case 3:
                final String method = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");

                // The method is saved before touch is turned off in the service and re-enabled
                // through the activity, so the new value is already stored when that sequence
                // runs.
                getSettings().setString("pref_touch_detetction_method", method);

                // Turn touch off in the service
                final Intent stopTouchIntent = new Intent(getActivity(), MiBandIntentService.class);
                stopTouchIntent.setAction("hu.selronia.mibandage.action.TOUCH_OFF");
                MiBandIntentService.startServiceOrForeground(getActivity(), stopTouchIntent, false);

                ((TouchActivity)getActivity()).enableTouch();

                // Relabels the method input and, on touch devices, shows or hides the detection
                // group for the new method.
                refreshSettings();

                // Logs an analytics event with the chosen method as the item id.
                final Bundle eventParams = new Bundle();
                eventParams.putString("item_id", method);
                eventParams.putString("content_type", "touch.setting.detection.method");
                MiBandageApp.logEvent("select_content", eventParams);
                break;

            case 4:
                final String trigger = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");

                getSettings().setString("pref_touch_recognition_start_trigger", trigger);
                // Relabels the trigger input and switches the pattern views to match the new
                // trigger.
                refreshSettings();
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Each checkbox enables its own vibration button and stores its own flag; any other view
        // id is ignored.
        switch (buttonView.getId()) {
            case R.id.succeeded_checkbox:
                succeededVibrationButton.setEnabled(isChecked);
                getSettings().setBoolean(
                    "pref_touch_recognition_succeeded",
                    isChecked
                );
                break;
            case R.id.failed_checkbox:
                failedVibrationButton.setEnabled(isChecked);
                getSettings().setBoolean(
                    "pref_touch_recognition_failed",
                    isChecked
                );
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.method_input:
                final ListPickerSheet methodListPicker =
                        (ListPickerSheet) getActivity()
                                .getSupportFragmentManager()
                                .findFragmentByTag(
                                    ListPickerSheet.class.getSimpleName()
                                );

                // Opens the picker only if none is shown under the shared tag, the fragment is
                // resumed and not being removed, and the activity exists and is neither destroyed
                // nor finishing.
                if (methodListPicker == null && isResumed() && !isRemoving() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                    final long current = System.currentTimeMillis();
                    // Debounce example: a click at 10,000 ms sets lastClickTime to 11,200, so a
                    // click at 10,500 is ignored and one at 11,200 goes through.
                    if (current >= lastClickTime) {
                        lastClickTime = current + 1200L;

                        // Request code 3 routes the choice to the method case of onActivityResult;
                        // the stored method is passed along with the labels and values.
                        ListPickerSheet.newInstance(
                            TouchSettingFragment.this,
                            3,
                            getString(R.string.setting_touch_detection_method_label),
                            methodLabels,
                            methodValues,
                            getSettings().getTouchDetectionMethod()
                        ).show(
                            getActivity().getSupportFragmentManager(),
                            ListPickerSheet.class.getSimpleName()
                        );
                    }
                }
                break;

            case R.id.trigger_input:
                final ListPickerSheet triggerListPicker =
                        (ListPickerSheet) getActivity()
                                .getSupportFragmentManager()
                                .findFragmentByTag(
                                    ListPickerSheet.class.getSimpleName()
                                );

                if (triggerListPicker == null && isResumed() && !isRemoving() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                    final long current = System.currentTimeMillis();
                    if (current >= lastClickTime) {
                        lastClickTime = current + 1200L;

                        // Request code 4 routes the choice to the trigger case; the input's hint
                        // doubles as the picker title.
                        ListPickerSheet.newInstance(
                            TouchSettingFragment.this,
                            4,
                            triggerInput.getHint().toString(),
                            triggerLabels,
                            triggerValues,
                            getSettings().getTouchRecognitionStartTrigger()
                        ).show(
                            getActivity().getSupportFragmentManager(),
                            ListPickerSheet.class.getSimpleName()
                        );
                    }
                }
                break;

            case R.id.succeeded_vibration_btn:
                final VibrateDialogFragment succededVibrationConfirmDialog =
                    (VibrateDialogFragment)getActivity()
                            .getSupportFragmentManager()
                            .findFragmentByTag(
                                VibrateDialogFragment.class.getSimpleName()
                            );

                // The tag lookup keeps a second dialog from opening while one is shown; there is
                // no time-based debounce here. Code 1 returns the success settings.
                if (succededVibrationConfirmDialog == null) {
                    VibrateDialogFragment.newInstance(
                        TouchSettingFragment.this,
                        1,
                        null,
                        getSettings().getTouchRecognitionSucceededVibrationIntensity(),
                        getSettings().getTouchRecognitionSucceededVibrationPause(),
                        getSettings().getTouchRecognitionSucceededVibrationTimes()
                    ).show(
                        getActivity().getSupportFragmentManager(),
                        VibrateDialogFragment.class.getSimpleName()
                    );
                }
                break;

            case R.id.failed_vibration_btn:
                final VibrateDialogFragment failedVibrationConfirmDialog =
                    (VibrateDialogFragment)getActivity()
                            .getSupportFragmentManager()
                            .findFragmentByTag(
                                VibrateDialogFragment.class.getSimpleName()
                            );

                // Same guard for the failure dialog, which returns under code 2.
                if (failedVibrationConfirmDialog == null) {
                    VibrateDialogFragment.newInstance(
                        TouchSettingFragment.this,
                        2,
                        null,
                        getSettings().getTouchRecognitionFailedVibrationIntensity(),
                        getSettings().getTouchRecognitionFailedVibrationPause(),
                        getSettings().getTouchRecognitionFailedVibrationTimes()
                    ).show(
                        getActivity().getSupportFragmentManager(),
                        VibrateDialogFragment.class.getSimpleName()
                    );
                }
                break;

            case R.id.record_btn:
                // Check if BT has enabled
                if (BluetoothAdapter.getDefaultAdapter() == null || BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    try {
                        // Turns the touch setting on and disables recognition in the activity
                        // before any recording view is set up.
                        getSettings().setBoolean("pref_touch", true);

                        ((TouchActivity)getActivity()).disableRecognition();

                        Snackbar recordTooltip;

                        // The tip depends on capability: touch, menu music only, or neither. The
                        // Snackbar is also handed to the animator listener below.
                        if (touchMode.isSupportTouch()) {
                            recordTooltip = Snackbar.make(
                                getView(),
                                getString(R.string.setting_touch_tips, touchMode),
                                Snackbar.LENGTH_LONG
                            );

                            recordTooltip.show();
                        } else if (touchMode.isSupportMenuMusic()) {
                            recordTooltip = Snackbar.make(
                                getView(),
                                getString(R.string.setting_touch_tips_not_support_touch, touchMode),
                                Snackbar.LENGTH_LONG
                            );

                            recordTooltip.show();
                        } else {
                            recordTooltip = Snackbar.make(
                                getView(),
                                getString(R.string.setting_touch_tips_not_support_touch_not_support_menu, touchMode),
                                Snackbar.LENGTH_LONG
                            );

                            recordTooltip.show();
                        }

                        final MaterialCardView card = getView().findViewById(R.id.recording_card);
                        final ProgressBar progressBar = getView().findViewById(R.id.recording_progress_bar);

                        // Disable buttons
                        recordButton.setEnabled(false);
                        testButton.setEnabled(false);

                        final TouchTestingImageView touchTestingImageView =
                            card.findViewById(R.id.touch_test_image_view);
                        // Clears any previously drawn pattern so the card starts empty.
                        touchTestingImageView.extraPattern = null;
                        touchTestingImageView.invalidate();

                        // Set default color
                        card.setBackgroundColor(endColor);
                        card.setVisibility(View.VISIBLE);
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.VISIBLE);

                        // Animates the bar's progress property from 0 to 100 over the recognition
                        // time, for example 5000 ms for a 5 s setting. Auto-cancel stops any
                        // earlier animator on the same bar and property when this one starts.
                        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
                        recording = true;

                        // Created after the card is visible because its constructor looks up views
                        // through getView(); it is registered only for the touch event action.
                        touchReceiver = new TouchEventReceiver(this);

                        MiBandageUtils.registerAppReceiver(
                            getActivity(),
                            touchReceiver,
                            new IntentFilter("hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT")
                        );

                        progressAnimator.setAutoCancel(true);
                        progressAnimator.setDuration(getSettings().getTouchRecognitionTime());
                        UiUtils.applyAnimation(progressAnimator);
                        progressAnimator.addListener(
                            new TouchCardAnimatorListener(this, card, recordTooltip, progressBar)
                        );
                        progressAnimator.start();
                    } catch (Exception e) {
                        // On failure the receiver is cleared and unregistered and touch is
                        // re-enabled before the error is shown.
                        MiBandageApp.logError("TouchSettingFragment.record()", e);

                        if (touchReceiver != null && getActivity() != null) {
                            touchReceiver.touchTimes.clear();
                            getActivity().unregisterReceiver(touchReceiver);
                            touchReceiver = null;
                        }

                        ((TouchActivity)getActivity()).enableTouch();

                        Snackbar.make(getView(), R.string.setting_touch_method_error, Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    // Request BT
                    final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The result arrives under code 100, which onActivityResult does not act on,
                    // so nothing here restarts the recording.
                    startActivityForResult(intent, 100);
                }
                break;

            case R.id.test_btn:
                final String pattern = getSettings().getTouchRecognitionStartTriggerPattern();

                // With no stored pattern nothing happens. Otherwise recognition runs on a new
                // HandlerThread instead of the main thread, and the thread is passed to the task
                // together with the pattern.
                if (pattern != null) {
                    final HandlerThread thread = new HandlerThread("DeviceIntentService");
                    thread.start();

                    final Handler handler = new Handler(thread.getLooper());
                    handler.post(new RecognitionTask(this, pattern, thread));
                }
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Colours are resolved once per fragment instance and built into two transition drawables;
        // each new receiver copies colorTransition.
        startColor = UiUtils.getPrimaryColor(getContext());
        highlightColor = ColorResolver.getColor(MiBandageApp.instance.getResources(), R.color.accent, getContext().getTheme());
        endColor = UiUtils.getSurfaceColor(getContext());

        final ColorDrawable[] colors =
            {
                new ColorDrawable(startColor),
                new ColorDrawable(endColor)
            };

        // startTransition fades from the first layer to the second, here from the primary colour
        // into the surface colour.
        colorTransition = new TransitionDrawable(colors);

        final ColorDrawable[] reverseColors =
                {
                        new ColorDrawable(endColor),
                        new ColorDrawable(highlightColor)
                };

        // Runs the other way from the surface colour to the accent colour.
        reverseTransition = new TransitionDrawable(reverseColors);
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_touch_setting, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Drops view references and detaches listeners, so no seek bar, checkbox or button
        // callback reaches the destroyed fragment.
        detectionGroup = null;

        detectionTimeInput = null;

        if (detectionTimeSeekBar != null) {
            detectionTimeSeekBar.setOnSeekBarChangeListener(null);
            detectionTimeSeekBar = null;
        }

        methodGroup = null;
        methodInput = null;
        methodLabels = null;
        methodValues = null;

        triggerInput = null;
        triggerLabels = null;
        triggerValues = null;

        // A running recording is cancelled with recording false, the same as the cancel button.
        if (progressAnimator != null && progressAnimator.isStarted()) {
            recording = false;

            progressAnimator.cancel();
        }

        // Unregisters the receiver and nulls its fields; if onReceive still runs, it returns at
        // the fragmentRef null check.
        if (touchReceiver != null) {
            getActivity().unregisterReceiver(touchReceiver);

            touchReceiver.touchTimes.clear();
            touchReceiver.touchTimes = null;
            touchReceiver.cardView = null;
            touchReceiver.touchImageView = null;
            touchReceiver.colorTransition = null;
            touchReceiver.fragmentRef = null;

            touchReceiver = null;
        }

        colorTransition = null;
        reverseTransition = null;

        progressAnimator = null;

        if (recordButton != null) {
            recordButton.setOnClickListener(null);
            recordButton = null;
        }

        if (testButton != null) {
            testButton.setOnClickListener(null);
            testButton = null;
        }

        patternGroup = null;
        recognitionTimeInput = null;

        if (recognitionTimeSeekBar != null) {
            recognitionTimeSeekBar.setOnSeekBarChangeListener(null);
            recognitionTimeSeekBar = null;
        }

        if (succeededCheckBox != null) {
            succeededCheckBox.setOnCheckedChangeListener(null);
            succeededCheckBox = null;
        }

        if (succeededVibrationButton != null) {
            succeededVibrationButton.setOnClickListener(null);
            succeededVibrationButton = null;
        }

        if (failedCheckBox != null) {
            failedCheckBox.setOnCheckedChangeListener(null);
            failedCheckBox = null;
        }

        if (failedVibrationButton != null) {
            failedVibrationButton.setOnClickListener(null);
            failedVibrationButton = null;
        }

        touchMode = null;

        // Runs after all teardown above.
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();

        // Leaving the foreground cancels a running recording with recording false. The receiver
        // stays registered until onStop, but it drops events while the fragment is not resumed.
        if (progressAnimator != null && progressAnimator.isStarted()) {
            recording = false;

            progressAnimator.cancel();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();

        if (progressAnimator != null && progressAnimator.isStarted()) {
            recording = false;

            progressAnimator.cancel();
        }

        // Same receiver teardown as onDestroy, so after a normal stop onDestroy finds
        // touchReceiver already null.
        if (touchReceiver != null) {
            getActivity().unregisterReceiver(touchReceiver);

            touchReceiver.touchTimes.clear();
            touchReceiver.touchTimes = null;
            touchReceiver.cardView = null;
            touchReceiver.touchImageView = null;
            touchReceiver.colorTransition = null;
            touchReceiver.fragmentRef = null;

            touchReceiver = null;
        }
    }

    /**
     * Reads the touch settings and refreshes the views
     */
    public final void refreshSettings() {
        // The method arrays are read only while the method group is visible, which happens only in
        // the onActivityCreated branch that fills them.
        if (methodGroup.getVisibility() == View.VISIBLE) {
            final String method = getSettings().getTouchDetectionMethod();
            // Linear search over the parallel arrays; a stored value with no match leaves the text
            // as it was.
            for (int i = 0; i < methodValues.length; i++) {
                if (method.equals(methodValues[i])) {
                    methodInput.setText(methodLabels[i]);
                    break;
                }
            }

            // On touch devices an empty detection method hides the detection settings.
            if (touchMode.isSupportTouch()) {
                if (method.equals(""))
                    detectionGroup.setVisibility(View.GONE);
                else
                    detectionGroup.setVisibility(View.VISIBLE);
            }
        }

        final String trigger = getSettings().getTouchRecognitionStartTrigger();
        // Same lookup for the trigger, over arrays that onActivityCreated always assigns.
        for (int i = 0; i < triggerValues.length; i++) {
            if (trigger.equals(triggerValues[i])) {
                triggerInput.setText(triggerLabels[i]);
                break;
            }
        }

        // PATTERN re-enables record and test, which a recording disables; LONG_PRESS shows only
        // the pattern group, and any other value hides all three.
        if (trigger.equals("PATTERN")) {
            patternGroup.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.VISIBLE);
            testButton.setVisibility(View.VISIBLE);
            recordButton.setEnabled(true);
            testButton.setEnabled(true);
        } else if (trigger.equals("LONG_PRESS")) {
            recordButton.setVisibility(View.GONE);
            testButton.setVisibility(View.GONE);
            patternGroup.setVisibility(View.VISIBLE);
        } else {
            recordButton.setVisibility(View.GONE);
            testButton.setVisibility(View.GONE);
            patternGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Collects the touch event times while recording and draws the resulting pattern.
     */
    public static class TouchEventReceiver extends BroadcastReceiver {

        /**
         * Timestamps of every touch this receiver has seen, in arrival order; the whole list is
         * reformatted on each event, and each recording gets a new, empty receiver.
         */
        public ArrayList<Long> touchTimes = new ArrayList<>();

        /**
         * Held weakly so the registered receiver does not keep the fragment alive; onStop and
         * onDestroy set it to null, which stops all handling.
         */
        public WeakReference<TouchSettingFragment> fragmentRef;

        public MaterialCardView cardView;

        public TouchTestingImageView touchImageView;

        public TransitionDrawable colorTransition;

        public int color;

        /**
         * Needs the fragment's view to exist; the card, image view, transition and colour are
         * captured once here.
         */
        public TouchEventReceiver(final TouchSettingFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);

            final View view = fragment.getView();

            cardView = view.findViewById(R.id.recording_card);
            touchImageView = view.findViewById(R.id.touch_test_image_view);
            colorTransition = fragment.colorTransition;
            color = fragment.endColor;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (fragmentRef == null)
                return;

            final TouchSettingFragment fragment = fragmentRef.get();
            // Events that arrive after the fragment is gone or while it is not resumed are
            // dropped.
            if (fragment == null || !fragment.isResumed()) {
                return;
            }

            final String action = intent.getAction();
            switch (action) {
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT": {
                    // A broadcast without the extra records 0.
                    final long timestamp = intent.getLongExtra("hu.selronia.mibandage.extra.MI_BAND_TOUCH_EVENT_VALUE", 0L);
                    touchTimes.add(timestamp);

                    // Formats all timestamps so far with the device model into the pattern string
                    // drawn on the test view.
                    final String pattern = BandConnection.formatTimestamps(fragment.touchMode, touchTimes);

                    touchImageView.extraPattern = pattern;
                    touchImageView.invalidate();

                    // Restarts the 300 ms fade from the primary colour to the surface colour on
                    // each touch, so every touch flashes the card.
                    colorTransition.startTransition(300);
                    cardView.setBackground(colorTransition);
                }
                break;
            }
        }
    }
}
