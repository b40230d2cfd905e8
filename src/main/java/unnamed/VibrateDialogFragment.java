/*
 * Dialog that lets the user pick a vibration intensity, pause and repeat count with three seek
 * bars, test the pattern through a floating button, and report the choice to a target fragment.
 * newInstance packs the starting values into arguments, onCreateDialog reads them and wires up the
 * views, onStart moves the bars to those values after a short delay, and onProgressChanged keeps
 * the fields and labels in step. onDismiss then calls the target's onActivityResult with RESULT_OK
 * only if the positive button was pressed, and with RESULT_CANCELED otherwise.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.io.Serializable;

public final class VibrateDialogFragment extends AppCompatDialogFragment implements
        SeekBar.OnSeekBarChangeListener,
        DialogInterface.OnClickListener,
        View.OnClickListener {

    /**
     * Opaque id taken from the arguments and echoed back in every result, so the target can tell
     * which item the result is for.
     */
    public Serializable argumentId;
    public int requestCode;

    public View dialogView;
    public TextInputEditText intensityEdit;
    public AppCompatSeekBar intensitySeekBar;
    public TextInputEditText pauseEdit;
    public AppCompatSeekBar pauseSeekBar;
    public TextInputEditText timesEdit;
    public AppCompatSeekBar timesSeekBar;
    public FloatingActionButton fab;

    /**
     * Despite its name, true means the values were not accepted. It starts true, the positive
     * button clears it, and cancel sets it back. onDismiss sends RESULT_OK only when it is false.
     */
    public boolean confirmed = true;

    public AnimatedVectorDrawableCompat animatedDrawable;

    /**
     * Intensity and pause in milliseconds and the repeat count, as last set from the arguments or
     * the seek bars.
     */
    public int intensity;
    public int pause;
    public int times;

    /**
     * The target and request code are needed later, because onDismiss calls
     * getTargetFragment().onActivityResult with this request code.
     */
    public static VibrateDialogFragment newInstance(final Fragment target, final int requestCode, final Serializable argumentId, int intensity, int pause, int times) {
        final VibrateDialogFragment fragment = new VibrateDialogFragment();

        final Bundle args = new Bundle();
        args.putSerializable("hu.selronia.mibandage.extra.ARGUMENT_ID", argumentId);
        args.putInt("hu.selronia.mibandage.action.REQUEST_CODE", requestCode);

        args.putInt("hu.selronia.mibandage.extra.ARGUMENT_INTENSITY", intensity);
        args.putInt("hu.selronia.mibandage.extra.ARGUMENT_PAUSE", pause);
        args.putInt("hu.selronia.mibandage.extra.ARGUMENT_TIMES", times);

        fragment.setArguments(args);
        fragment.setTargetFragment(target, requestCode);

        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        confirmed = true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button uses this listener. The negative button's listener is null, so
        // pressing it leaves the flag true.
        confirmed = false;
    }

    @Override
    public void onClick(View v) {
        final BluetoothManager manager = (BluetoothManager) getActivity().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager.getAdapter();
        // A missing adapter falls through to the vibrate path. Only an adapter that is present but
        // disabled triggers the enable request (request code 100), and in that case nothing is
        // sent.
        if(adapter != null && !adapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 100);
        }else {
            animatedDrawable.start();
            final Intent alertIntent = new Intent(getActivity(), MiBandIntentService.class);
            alertIntent.setAction(MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED.toString());
            // The values are packed in the order intensity, pause, times.
            alertIntent.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE", new int[]{
                    intensity,
                    pause,
                    times
            });
            MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, alertIntent, false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if(getArguments() != null) {
            requestCode = getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE");
            argumentId = getArguments().getSerializable("hu.selronia.mibandage.extra.ARGUMENT_ID");

            intensity = getArguments().getInt("hu.selronia.mibandage.extra.ARGUMENT_INTENSITY");
            pause = getArguments().getInt("hu.selronia.mibandage.extra.ARGUMENT_PAUSE");
            times = getArguments().getInt("hu.selronia.mibandage.extra.ARGUMENT_TIMES");
            // A repeat count of zero or less becomes 1, the smallest value the times bar can
            // produce.
            if(times <= 0){
                times = 1;
            }
        }

        dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_vibrate, null);

        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setMessage(getString(R.string.vibr_info))
                .setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_vibration_white_24dp))
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null);

        intensityEdit = dialogView.findViewById(R.id.in_intensity);
        intensitySeekBar = dialogView.findViewById(R.id.sb_intensity);
        intensitySeekBar.setOnSeekBarChangeListener(this);

        pauseEdit = dialogView.findViewById(R.id.in_pause);
        pauseSeekBar = dialogView.findViewById(R.id.sb_pause);
        pauseSeekBar.setOnSeekBarChangeListener(this);

        timesEdit = dialogView.findViewById(R.id.in_times);
        timesSeekBar = dialogView.findViewById(R.id.sb_times);
        timesSeekBar.setOnSeekBarChangeListener(this);

        fab = dialogView.findViewById(R.id.fab_vibrate);
        animatedDrawable = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.ic_vibration_animated_24dp);
        // Keeps the button disabled while the animation plays, so a test vibration cannot be
        // started again mid-animation.
        animatedDrawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationStart(Drawable drawable) {
                fab.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Drawable drawable) {
                fab.setEnabled(true);
            }
        });
        fab.setImageDrawable(animatedDrawable);
        fab.setOnClickListener(this);

        final Dialog dialog = builder.create();
        // Touching outside does not dismiss the dialog, so only the buttons or back can close it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDestroy() {
        intensityEdit = null;
        intensitySeekBar = null;
        pauseEdit = null;
        pauseSeekBar = null;
        timesEdit = null;
        timesSeekBar = null;

        if(animatedDrawable != null) {
            animatedDrawable.clearAnimationCallbacks();
            if(animatedDrawable.isRunning()) {
                animatedDrawable.stop();
            }
            animatedDrawable = null;
        }

        fab.setOnClickListener(null);
        fab = null;

        UiUtils.unbind(dialogView);
        dialogView = null;

        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        final Intent dismissIntent = new Intent();
        // The id is returned on both outcomes, so the target can match the result to its item.
        dismissIntent.putExtra("hu.selronia.mibandage.extra.RESULT_ID", argumentId);

        // Only a positive-button close reports values. Cancel, back or the negative button report
        // RESULT_CANCELED with just the id.
        if(!confirmed) {
            dismissIntent.putExtra("hu.selronia.mibandage.extra.RESULT_ID", argumentId);
            dismissIntent.putExtra("hu.selronia.mibandage.extra.RESULT_INTENSITY", intensity);
            dismissIntent.putExtra("hu.selronia.mibandage.extra.RESULT_PAUSE", pause);
            dismissIntent.putExtra("hu.selronia.mibandage.extra.RESULT_TIMES", times);
            getTargetFragment().onActivityResult(requestCode, Activity.RESULT_OK, dismissIntent);
        } else {
            getTargetFragment().onActivityResult(requestCode, Activity.RESULT_CANCELED, dismissIntent);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch(seekBar.getId()) {
            // Progress 0 to 49 gives 10 to 500 in steps of 10, and from 50 on, steps of 100
            // continue past 500. For example, progress 50 gives 100 × (51 − 45) = 600, and
            // progress 51 gives 700.
            case R.id.sb_intensity:
                // let's make non linear jump
                if(progress <= 49) {
                    intensity = (progress + 1) * 10;
                }else {
                    intensity = (100 * (progress + 1 - 45));
                }
                // The ,d pattern groups digits by the default locale, so 1500 shows as 1,500
                // followed by the ms string in an English locale.
                intensityEdit.setText(String.format(LayoutUtils.newBuilder("%1$,d ").append(getString(R.string.ms)).toString(), intensity));
                break;
            case R.id.sb_pause:
                // Progress 0 maps to 100 ms, and each step adds 100 ms.
                pause = (progress + 1) * 100;
                pauseEdit.setText(String.format(LayoutUtils.newBuilder("%1$,d ").append(getString(R.string.ms)).toString(), pause));
                break;
            case R.id.sb_times:
                // Progress 0 means one repetition.
                times = progress + 1;
                timesEdit.setText(String.format("%1$,d ", times));
                break;
            default:
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // noop
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // noop
    }

    @Override
    public void onStart() {
        super.onStart();

        // The delay before the bars move is the platform's short animation duration.
        final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        int intensityStart;

        // Inverts the intensity mapping from onProgressChanged. For example, 500 gives 49, and 600
        // gives 6 − 1 + 45 = 50.
        if(intensity <= 500) {
            intensityStart = intensity / 10 - 1;
        } else {
            intensityStart = intensity / 100 - 1 + 45;
        }

        // Inverts the pause and times mappings, so 100 ms gives 0 and one repetition gives 0.
        final int pauseStart = pause / 100 - 1;
        final int timesStart = times - 1;

        intensitySeekBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable may run after onDestroy has nulled the views, and in that case it
                // does nothing.
                if(intensitySeekBar == null || pauseSeekBar == null || timesSeekBar == null) {
                    return;
                }
                // The animated setProgress overload exists only from API 24, so older devices jump
                // to the value without animation.
                if (Build.VERSION.SDK_INT >= 24) {
                    intensitySeekBar.setProgress(intensityStart, true);
                    pauseSeekBar.setProgress(pauseStart, true);
                    timesSeekBar.setProgress(timesStart, true);
                }else {
                    intensitySeekBar.setProgress(intensityStart);
                    pauseSeekBar.setProgress(pauseStart);
                    timesSeekBar.setProgress(timesStart);
                }
                // Setting a bar to the progress it already has does not fire onProgressChanged, so
                // a start of 0 would never reach the listener. The label is filled here directly
                // instead.
                if(intensityStart == 0) {
                    intensityEdit.setText(LayoutUtils.newBuilder("10 ").append(getString(R.string.ms)).toString());
                }
                if(pauseStart == 0) {
                    pauseEdit.setText(LayoutUtils.newBuilder("100 ").append(getString(R.string.ms)).toString());
                }
                if(timesStart == 0) {
                    timesEdit.setText(String.valueOf(1));
                }
                // The button is shown only after the bars have been positioned.
                fab.show();
            }
        }, shortAnimTime);
    }
}
