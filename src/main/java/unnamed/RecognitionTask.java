package unnamed;

import android.os.HandlerThread;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

/**
 * Plays the start trigger pattern on the band as short vibrations, the first at once and each
 * later one after its recorded gap (timing patterns) or 1.5 s (touch types), then ends its thread.
 */
public final class RecognitionTask implements Runnable {
    public final TouchSettingFragment fragment;
    public final String pattern;
    public final HandlerThread thread;

    public RecognitionTask(TouchSettingFragment fragment, String pattern, HandlerThread thread) {
        this.fragment = fragment;
        this.pattern = pattern;
        this.thread = thread;
    }

    @Override
    public void run() {
        final boolean timing = BandConnection.isReadyForSync(fragment.touchMode, MiBandageApp.getSettings());
        try (BandConnection connection = BandConnection.connectIfKnown(MiBandageApp.getPreferences(MiBandageApp.instance))) {
            final String[] samples = pattern.split(",");
            connection.writeDefault(BandCharacteristic.ALERT_VIBRATE_SHORT);
            for (int i = 1; i < samples.length; i++) {
                try {
                    Thread.sleep(timing ? Long.parseLong(samples[i].trim()) : 1500L);
                } catch (InterruptedException ignored) {
                }
                connection.writeDefault(BandCharacteristic.ALERT_VIBRATE_SHORT);
            }
        } catch (Exception e) {
            MiBandageApp.logError("TouchSettingFragment.test()", e);
            if (fragment.getView() != null) {
                Snackbar.make(fragment.getView(), R.string.setting_touch_method_error, Snackbar.LENGTH_LONG).show();
            }
        }
        thread.quit();
    }
}
