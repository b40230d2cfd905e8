/*
 * Shows a dialog for locating the band. It displays the band's signal strength as a number and as
 * one of five signal frames, and has buttons for repeated call-style alerts and for vibration.
 * While resumed, a broadcast receiver saves each RSSI result into the rssi field. A runnable
 * repeats every 3 seconds: it redraws from that field and asks the device service for another
 * reading, so the view shows the last reading received. Polling starts on resume and after any
 * launched screen returns. stopPolling runs on pause, dismiss and destroy; it cancels posted
 * runnables, resets the animation and unregisters the receiver.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.DataBindingUtil;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.UIBroadcastReceiver;

import java.lang.ref.WeakReference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class FindDeviceDialogFragment extends AppCompatDialogFragment {

    public FindDeviceBinding binding;
    public AnimationDrawable signalAnimation;
    /**
     * Zero means "no reading": the view hides the value and the receiver ignores zero results.
     */
    public int rssi = 0;
    public RssiReceiver rssiReceiver;
    /**
     * Non-null only while polling is scheduled. stopPolling removes its callbacks and sets it to
     * null.
     */
    public Handler pollHandler;
    /**
     * Runs alertCallRunnable's repeats. stopPolling clears its messages but keeps the handler.
     */
    public Handler uiHandler;

    public FindDeviceDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        binding = DataBindingUtil.inflate(LayoutInflater.from(getContext()), R.layout.fragment_device_search_dialog, null, false, null);

        Drawable signalIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_neutral);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        String title = getString(R.string.find_dialog_title);
        builder.setTitle(title);
        builder.setIcon(signalIcon);
        builder.setView(binding.getRoot());
        // The button's own listener is empty; the dialog closes by its default behaviour, which
        // leads to onDismiss.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        uiHandler = new Handler();

        ((FindDeviceBinding)binding).alertCallButton.setOnClickListener(new AlertCallTextClickListener(this));
        binding.vibrateButton.setOnClickListener(new VibrateClickListener(this));
        binding.vibrateFindButton.setOnClickListener(new VibrateFindClickListener(this));

        Dialog dialog = builder.create();
        // Tapping outside does not dismiss, so the alert and polling end only through OK, back, or
        // lifecycle.
        dialog.setCanceledOnTouchOutside(false);

        // The image's drawable must be an AnimationDrawable. updateRssiView uses its frames 0–4 as
        // signal levels.
        signalAnimation = (AnimationDrawable) binding.signalImage.getDrawable();
        signalAnimation.setEnterFadeDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
        signalAnimation.setExitFadeDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));

        dialog.setOnShowListener(new DialogShowListener(this));

        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        binding.setLifecycleOwner((AppCompatActivity) getActivity());

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Polling restarts after any returning screen. Only request 6 with OK saves the vibration
        // settings; a missing extra is stored as 1.
        startPolling();

        if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            MiBandPreferences settings = MiBandageApp.getSettings();
            int cycles = data.getIntExtra("hu.selronia.mibandage.extra.RESULT_INTENSITY", 1);
            int pauses = data.getIntExtra("hu.selronia.mibandage.extra.RESULT_PAUSE", 1);
            int times = data.getIntExtra("hu.selronia.mibandage.extra.RESULT_TIMES", 1);
            settings.setInt("pref_mi_band_find_vibration_intensity", cycles);
            settings.setInt("pref_mi_band_find_vibration_pause", pauses);
            settings.setInt("pref_mi_band_find_vibration_times", times);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPolling();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A selected alert button is taken to mean an alert is active, so a stop action is sent
        // before polling is torn down.
        if (((FindDeviceBinding) binding).alertCallButton.isSelected()) {
            Intent intent = new Intent(getContext(), MiBandIntentService.class);
            intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
            MiBandIntentService.startServiceOrForeground(getContext().getApplicationContext(), intent, false);
        }
        stopPolling();
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPolling();
    }

    @Override
    public void onResume() {
        super.onResume();
        // stopPolling sets the receiver to null on pause, so each resume registers exactly one
        // receiver and restarts polling.
        if (rssiReceiver == null) {
            rssiReceiver = new RssiReceiver(this);
            getContext().registerReceiver(rssiReceiver, new IntentFilter("hu.selronia.mibandage.action.READ_RSSI_RESULT"));
            startPolling();
        }
    }

    /**
     * Runs only while attached, and stops reposting itself once detached. If the band has
     * connected since its last disconnect, it redraws and requests a fresh RSSI. Otherwise it
     * clears the reading and resets the animation to frame 0. In both cases it redraws and reposts
     * itself 3 seconds later.
     */
    public Runnable rssiPoller = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                if (UIBroadcastReceiver.wasConnectedAfterLastDisconnect(((MainActivity2) requireActivity()).prefs)) {
                    updateRssiView();
                    signalAnimation.isRunning();
                    Intent intent = new Intent(getActivity(), MiBandIntentService.class);
                    intent.setAction("hu.selronia.mibandage.action.READ_RSSI");
                    MiBandIntentService.startServiceOrForeground(getActivity(), intent, false);
                } else {
                    rssi = 0;
                    if (signalAnimation.isRunning()) {
                        signalAnimation.stop();
                        signalAnimation.selectDrawable(0);
                    }
                }
                updateRssiView();
                pollHandler.postDelayed(this, 3000);
            }

        }
    };

    /**
     * While resumed, sends an alert whose text is the dialog title and repeats every 10 seconds.
     * It stops once paused or when stopPolling empties uiHandler.
     */
    public Runnable alertCallRunnable = new Runnable() {
        @Override
        public void run() {
            if (isResumed() && uiHandler != null) {
                Intent callIntent = new Intent(getContext(), MiBandIntentService.class);
                callIntent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
                callIntent.putExtra("hu.selronia.mibandage.extra.TEXT", getString(R.string.find_dialog_title));
                MiBandIntentService.startServiceOrForeground(getContext(), callIntent, false);
                uiHandler.postDelayed(this, 10000);
            }
        }
    };

    /**
     * Holds the fragment weakly, so a still-registered receiver does not keep a destroyed fragment
     * in memory.
     */
    public static class RssiReceiver extends BroadcastReceiver {
        public final WeakReference<FindDeviceDialogFragment> bandRef;

        public RssiReceiver(FindDeviceDialogFragment mibandDialogFragment) {
            bandRef = new WeakReference<>(mibandDialogFragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            FindDeviceDialogFragment mibandDialogFragment = bandRef.get();
            if (intent.getAction().equals("hu.selronia.mibandage.action.READ_RSSI_RESULT")) {
                if (mibandDialogFragment != null) {
                    int v = intent.getIntExtra("hu.selronia.mibandage.extra.RSSI", 0);
                    // Zero results are skipped, so the previous reading stays on screen.
                    if (v != 0) {
                        bandRef.get().rssi = v;
                    }
                }
            }
        }
    }

    /**
     * Chooses a frame by the magnitude of rssi: below 68 gives 0, below 76 gives 1, below 84 gives
     * 2, below 90 gives 3, anything else gives 4. For example, -80 has magnitude 80 and selects
     * frame 2.
     */
    public void updateRssiView() {
        if (rssi != 0) {
            binding.signalImage.setEnabled(true);
            binding.rssiText.setText(String.valueOf(rssi));
            binding.rssiContainer.setVisibility(View.VISIBLE);
            int rssi_int = Math.abs(rssi);
            if (rssi_int < 68) {
                signalAnimation.selectDrawable(0);
            } else if (rssi_int < 76) {
                signalAnimation.selectDrawable(1);
            } else if (rssi_int < 84) {
                signalAnimation.selectDrawable(2);
            } else if (rssi_int < 90) {
                signalAnimation.selectDrawable(3);
            } else {
                signalAnimation.selectDrawable(4);
            }
        } else {
            binding.signalImage.setEnabled(false);
            binding.rssiText.setText("");
            binding.rssiContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing unless resumed. On first use it creates the handler and schedules a run 1.5 s
     * later. It then always runs the poller at once, and the poller reposts itself.
     */
    public void startPolling() {
        if (isResumed()) {
            if (pollHandler == null) {
                pollHandler = new Handler();
                pollHandler.postDelayed(rssiPoller, 1500);
            }
            rssiPoller.run();
        }
    }

    /**
     * Callbacks are removed before the handler reference is dropped. The receiver is unregistered
     * once and then set to null, so a second call skips it.
     */
    public void stopPolling() {
        if (signalAnimation.isRunning()) {
            signalAnimation.stop();
            signalAnimation.selectDrawable(0);
        }

        if (pollHandler != null) {
            pollHandler.removeCallbacks(rssiPoller);
            pollHandler = null;
        }

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }

        if (rssiReceiver != null) {
            getContext().unregisterReceiver(rssiReceiver);
            rssiReceiver = null;
        }
    }

}
