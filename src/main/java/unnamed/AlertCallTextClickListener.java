/*
 * Toggles a call-text alert on the band when the find-device dialog's view is clicked. Location
 * permission comes first: if coarse or fine location is missing, the click only requests
 * permissions with request code 2 and changes nothing else. Otherwise the view's selected state
 * serves as the toggle flag. A selected view means the alert is on, so the click clears the
 * dialog's handler and sends the stop action to the service. An unselected view sends the start
 * action with the alert text and then runs the dialog's alertCallRunnable.
 */
package unnamed;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import hu.selronia.mibandage.MiBandIntentService;

import androidx.core.content.PermissionChecker;

public final class AlertCallTextClickListener implements View.OnClickListener {
    public final FindDeviceDialogFragment fragment;

    public AlertCallTextClickListener(FindDeviceDialogFragment findDeviceDialogFragment) {
        this.fragment = findDeviceDialogFragment;
    }

    @Override
    public final void onClick(View v) {
        FindDeviceDialogFragment fragment = this.fragment;
        // checkSelfPermission returns 0 when a permission is granted, so a nonzero result for
        // either permission leads to the request branch.
        if (PermissionChecker.checkSelfPermission(fragment.getActivity(), "android.permission.ACCESS_COARSE_LOCATION") != 0 || PermissionChecker.checkSelfPermission(fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION") != 0) {
            // From API 29 background location is a separate permission, so it is added to the
            // request on those versions.
            if (Build.VERSION.SDK_INT >= 29) {
                fragment.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"}, 2);
            } else {
                fragment.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 2);
            }
        } else if (v.isSelected()) {
            v.setSelected(false);
            // Passing a null token removes every pending callback and message on the handler, not
            // just those posted for this alert.
            fragment.uiHandler.removeCallbacksAndMessages(null);
            Intent intent = new Intent(fragment.getContext(), MiBandIntentService.class);
            intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT_STOP.toString());
            MiBandIntentService.startServiceOrForeground(fragment.getContext().getApplicationContext(), intent, false);
        } else {
            v.setSelected(true);
            Intent intent = new Intent(fragment.getContext(), MiBandIntentService.class);
            intent.setAction(MiBandIntentService.AlertAction.ALERT_CALL_TEXT.toString());
            intent.putExtra("hu.selronia.mibandage.extra.TEXT", fragment.getString(2131820918));
            MiBandIntentService.startServiceOrForeground(fragment.getContext(), intent, false);
            // Both null checks let the start action go out even when the handler or runnable has
            // not been set up yet.
            if (fragment.uiHandler != null) {
                Runnable runnable = fragment.alertCallRunnable;
                if (runnable != null) {
                    runnable.run();
                }
            }
        }
    }
}
