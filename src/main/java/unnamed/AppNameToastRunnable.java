/*
 * Shows a long Toast made of the app name and the caller-name dialog title joined by " - ", using
 * the held activity both as the Toast context and to resolve both strings.
 */
package unnamed;

import android.widget.Toast;

import hu.selronia.mibandage.R;

import hu.selronia.mibandage.ui.TouchCallActivity;

public class AppNameToastRunnable implements Runnable {
    public final TouchCallActivity activity;

    public AppNameToastRunnable(TouchCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, activity.getString(R.string.app_name)
                + " - " + activity.getString(R.string.dialog_caller_name_title),
                Toast.LENGTH_LONG).show();
    }
}
