/*
 * When a lap animation ends without being cancelled, this listener adds closing timestamps to the
 * stopwatch's lap list and works out the time between each pair of consecutive stamps. It then
 * resets the progress bar and tells the stopwatch that laps were recorded. The cancel flag lives
 * on the stopwatch: onAnimationStart clears it, onAnimationCancel sets it, and onAnimationEnd
 * reads it, because onAnimationEnd also runs after a cancel.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.ProgressBar;

import java.util.Arrays;

public class LapAnimatorListener extends AnimatorListenerAdapter {

    public final TimeStopperFragment stopwatch;

    public LapAnimatorListener(TimeStopperFragment stopwatch) {
        this.stopwatch = stopwatch;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        stopwatch.animationCancelled = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        stopwatch.animationCancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Store the lap timestamps and the differences between them
        if (!stopwatch.animationCancelled && stopwatch.lapTimestamps.size() > 0) {
            if (stopwatch.recordEndTime) {
                stopwatch.lapTimestamps.add(System.currentTimeMillis());
            }
            // After the optional stamp, an even count gets one more stamp, so the count ends up
            // odd; for example, two stamps become three.
            if (stopwatch.lapTimestamps.size() % 2 == 0) {
                stopwatch.lapTimestamps.add(
                    System.currentTimeMillis()
                );
            }
            // There are size-1 durations, one for each gap; for example, stamps 1000, 4000 and
            // 9000 give {3000, 5000}.
            stopwatch.lapDurations = new int[stopwatch.lapTimestamps.size() - 1];
            long previous = stopwatch.lapTimestamps.get(0);
            for (int i = 1; i < stopwatch.lapTimestamps.size(); i++) {
                long current = stopwatch.lapTimestamps.get(i);
                stopwatch.lapDurations[i - 1] = (int) (current - previous);
                previous = current;
            }
        }

        ProgressBar progressBar = stopwatch.progressBar;
        // The reset and the onLapsRecorded callback run whenever the bar exists, even after a
        // cancelled animation.
        if (progressBar != null) {
            // Reset the progress
            progressBar.setProgress(0);
            stopwatch.progressBar.setSecondaryProgress(0);
            stopwatch.display.refresh();
            stopwatch.updater.update();

            stopwatch.lapTimestamps.toString();
            Arrays.toString(stopwatch.lapDurations);

            stopwatch.onLapsRecorded();
        }
    }
}
