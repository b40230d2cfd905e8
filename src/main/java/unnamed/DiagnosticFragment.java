/*
 * Builds a diagnostics screen listing the runtime permissions and system settings the app relies
 * on, each row with a check mark for its state and a button that leads to where it can be changed.
 * refreshAllStatuses reads the current state into every row. It gives each button a String tag
 * that selects its onClick action, and a Boolean under tag key 2131297924 that holds its granted
 * state. Both result callbacks call refreshAllStatuses again so the rows follow any change. The
 * notification listener row is filled by NotificationAccessReceiver instead, which is registered
 * in onResume and unregistered on pause, stop or destroy.
 */
package unnamed;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import hu.selronia.mibandage.AndroidNotificationListenerService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.ui.ThemeActivity;

import java.lang.ref.WeakReference;

/**
 * Implements OnClickListener itself, so every row button shares one handler that dispatches on the
 * button's String tag.
 */
public final class DiagnosticFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set in onCreate and cleared in onDestroy; used for permission labels and intent resolution
     * between those two calls.
     */
    public PackageManager packageManager;
    /**
     * Non-null only while registered; the null checks in the lifecycle methods keep it from being
     * registered twice or unregistered when it is not registered.
     */
    public NotificationAccessReceiver notificationReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131492993, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Two views are revealed in turn, one after 400 ms and the other after 800 ms, while the
        // rows are filled in straight away below.
        final View firstDelayedView = getView().findViewById(2131296606);
        firstDelayedView.postDelayed(new Runnable() {
            @Override
            public void run() {
                firstDelayedView.setVisibility(View.VISIBLE);
            }
        }, 400);
        final View secondDelayedView = getView().findViewById(2131296636);
        secondDelayedView.postDelayed(new Runnable() {
            @Override
            public void run() {
                secondDelayedView.setVisibility(View.VISIBLE);
            }
        }, 800);
        // The view exists by this point, which the many getView() lookups in refreshAllStatuses
        // require.
        refreshAllStatuses();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageManager = getContext().getPackageManager();
    }

    /**
     * Fills one permission row: sets its label the first time, wires its button once, and sets the
     * check mark and Boolean flag from the current grant state.
     */
    public final void setPermission(String permission, AppCompatCheckedTextView cB, AppCompatImageButton ib) {
        try {
            // The label is looked up only while the text is empty, so later refreshes skip the
            // PackageManager calls.
            if (cB.getText().toString().isEmpty()) {
                int labelRes = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA).labelRes;
                // A labelRes of 0 means the permission has no label resource, so the code below
                // asks the PackageManager to load the label instead.
                String name = labelRes != 0 ? getContext().getResources().getString(labelRes) : null;
                if (name == null || name.isEmpty()) {
                    name = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA).loadLabel(packageManager).toString();
                }
                // Upper-cases only the first character, e.g. "read your contacts" becomes "Read
                // your contacts".
                String out = name.substring(0, 1).toUpperCase() + name.substring(1);
                cB.setText(out);
            }
            // The tag doubles as the onClick switch key; setting it and the listener only when
            // absent keeps repeated refreshes from rewiring the button.
            if (ib.getTag() == null) {
                ib.setTag(permission);
                ib.setOnClickListener(this);
            }
            // The Boolean under key 2131297924 tells onClick whether to request the permission or,
            // once granted, open this app's details page instead.
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                cB.setChecked(false);
                ib.setTag(2131297924, false);
            } else {
                cB.setChecked(true);
                ib.setTag(2131297924, true);
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // If the system does not know the permission, the error is logged and the row keeps
            // whatever it showed before.
            Log.e("MiBandage", "setPermission: ", ex);
        }
    }

    /**
     * Re-reads every row from the system; called on first setup and after each permission or
     * activity result, so each step must cope with running again on views already wired.
     */
    public final void refreshAllStatuses() {
        boolean oreoOrNewer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        setPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                getView().findViewById(2131296609),
                getView().findViewById(2131296610)
        );
        setPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                getView().findViewById(2131296611),
                getView().findViewById(2131296612)
        );
        setPermission(Manifest.permission.READ_CONTACTS,
                getView().findViewById(2131296613),
                getView().findViewById(2131296614)
        );
        setPermission(Manifest.permission.READ_PHONE_STATE,
                getView().findViewById(2131296615),
                getView().findViewById(2131296616)
        );
        setPermission(Manifest.permission.READ_CALL_LOG,
                getView().findViewById(2131296617),
                getView().findViewById(2131296618)
        );
        setPermission(Manifest.permission.CALL_PHONE,
                getView().findViewById(2131296619),
                getView().findViewById(2131296620)
        );
        // ANSWER_PHONE_CALLS exists only from API 26, so its row and the related views are made
        // visible only there and stay in their layout state on older releases.
        if (oreoOrNewer) {
            getView().findViewById(2131296659).setVisibility(View.VISIBLE);
            getView().findViewById(2131296680).setVisibility(View.VISIBLE);
            final AppCompatCheckedTextView cBAC = getView().findViewById(2131296625);
            cBAC.setVisibility(View.VISIBLE);
            final AppCompatImageButton ibAC = getView().findViewById(2131296626);
            ibAC.setVisibility(View.VISIBLE);
            setPermission(Manifest.permission.ANSWER_PHONE_CALLS, cBAC, ibAC);
        }

        // Probes for an activity that handles the autostart action; a null result means none is
        // installed.
        Intent i3 = new Intent("miui.intent.action.OP_AUTO_START");
        ResolveInfo ri3 = getContext().getPackageManager().resolveActivity(i3, PackageManager.MATCH_DEFAULT_ONLY);
        try {
            if (ri3 == null) {
                /*
                 * No MIUI autostart manager: offer the app details settings instead
                 */
                i3 = new Intent();
                // App info
                i3.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i3.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                // The fallback row is shown only if this app's details screen resolves; otherwise
                // the section stays as laid out.
                if (getContext().getPackageManager().resolveActivity(i3, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    final AppCompatCheckedTextView cBMAM = getView().findViewById(2131296621);
                    final View tvMAM = getView().findViewById(2131296678);
                    final AppCompatImageButton ibMAM = getView().findViewById(2131296622);
                    getView().findViewById(2131296657).setVisibility(View.VISIBLE);
                    cBMAM.setVisibility(View.VISIBLE);
                    tvMAM.setVisibility(View.VISIBLE);
                    ibMAM.setVisibility(View.VISIBLE);
                    if (ibMAM.getTag() == null) {
                        // Settings.ACTION_APPLICATION_DETAILS_SETTINGS has the same string as the
                        // matching onClick case, so a click opens this app's details page.
                        ibMAM.setTag(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        ibMAM.setOnClickListener(this);
                    }
                    ibMAM.setTag(2131297924, true);
                    ibMAM.setEnabled(true);
                    cBMAM.setText(getString(2131820729));
                }
            } else {
                /*
                 * Enable the MIUI autostart button when its manager is available
                 */
                final AppCompatCheckedTextView cBMAM = getView().findViewById(2131296621);
                final View tvMAM = getView().findViewById(2131296678);
                final AppCompatImageButton ibMAM = getView().findViewById(2131296622);
                getView().findViewById(2131296657).setVisibility(View.VISIBLE);
                cBMAM.setVisibility(View.VISIBLE);
                tvMAM.setVisibility(View.VISIBLE);
                ibMAM.setVisibility(View.VISIBLE);
                if (ibMAM.getTag() == null) {
                    ibMAM.setTag("miui.intent.action.OP_AUTO_START");
                    ibMAM.setOnClickListener(this);
                }
                ibMAM.setTag(2131297924, true);
                ibMAM.setEnabled(true);
                // The label is read from the resolving package's own strings by resource name, so
                // it matches the title that package shows.
                Resources resources = getContext().getPackageManager().getResourcesForApplication(ri3.activityInfo.packageName);
                if (resources != null) {
                    int res_id = resources.getIdentifier(
                            "activity_title_auto_start_manager", "string", ri3.activityInfo.packageName);
                    cBMAM.setText(getContext().getPackageManager().getText(ri3.activityInfo.packageName, res_id,
                            getContext().getPackageManager().getApplicationInfo(ri3.activityInfo.packageName, 0)));
                }
            }
        } catch (Exception ex) {
            // A failure in the autostart section is only logged, so the sections after it still
            // run.
            MiBandageApp.logError("DiagnosticFragment.setView()", ex);
        }

        try {
            // MIUI License Manager
            Intent i4 = new Intent("miui.intent.action.LICENSE_MANAGER");
            // Same pattern as the autostart row: shown only when the action resolves, and labelled
            // from the resolving package's strings.
            ResolveInfo ri4 = getContext().getPackageManager().resolveActivity(i4, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri4 != null) {
                final AppCompatCheckedTextView cBLM = getView().findViewById(2131296623);
                final View tvLM = getView().findViewById(2131296679);
                final AppCompatImageButton ibLM = getView().findViewById(2131296624);
                getView().findViewById(2131296658).setVisibility(View.VISIBLE);
                cBLM.setVisibility(View.VISIBLE);
                tvLM.setVisibility(View.VISIBLE);
                ibLM.setVisibility(View.VISIBLE);
                if (ibLM.getTag() == null) {
                    ibLM.setTag("miui.intent.action.LICENSE_MANAGER");
                    ibLM.setOnClickListener(this);
                }
                ibLM.setTag(2131297924, true);
                ibLM.setEnabled(true);
                Resources resources = getContext().getPackageManager().getResourcesForApplication(ri4.activityInfo.packageName);
                if (resources != null) {
                    int res_id = resources.getIdentifier(
                            "activity_title_other_permission_manager", "string", ri4.activityInfo.packageName);
                    cBLM.setText(getContext().getPackageManager().getText(ri4.activityInfo.packageName, res_id,
                            getContext().getPackageManager().getApplicationInfo(ri4.activityInfo.packageName, 0)));
                }
            }
        } catch (Exception ex) {
            MiBandageApp.logError("DiagnosticFragment.setView()", ex);
        }

        final AppCompatCheckedTextView cBNP = getView().findViewById(2131296602);
        final AppCompatImageButton ibNP = getView().findViewById(2131296603);
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intentNP = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
        // isNotificationPolicyAccessGranted needs API 23, so the row and its two companion views
        // are hidden on older releases, when the service is missing, or when no settings screen
        // resolves.
        if (notificationManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || intentNP.resolveActivity(packageManager) == null) {
            cBNP.setVisibility(View.GONE);
            ibNP.setVisibility(View.GONE);
            getView().findViewById(2131296648).setVisibility(View.GONE);
            getView().findViewById(2131296649).setVisibility(View.GONE);
        } else {
            if (ibNP.getTag() == null) {
                ibNP.setTag("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                ibNP.setOnClickListener(this);
            }
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                cBNP.setChecked(true);
                ibNP.setTag(2131297924, true);
            } else {
                cBNP.setChecked(false);
                ibNP.setTag(2131297924, false);
            }
        }

        // Only wired here; its check mark and flag are set by NotificationAccessReceiver when the
        // listener check result arrives.
        final AppCompatImageButton ibNA = getView().findViewById(2131296605);
        {
            if (ibNA.getTag() == null) {
                ibNA.setTag("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                ibNA.setOnClickListener(this);
            }
        }

        final AppCompatCheckedTextView cBBW = getView().findViewById(2131296630);
        final AppCompatImageButton ibBW = getView().findViewById(2131296631);
        {
            if (ibBW.getTag() == null) {
                ibBW.setTag("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                ibBW.setOnClickListener(this);
            }
            try {
                Intent i6 = new Intent("miui.intent.action.OP_AUTO_START");
                ResolveInfo ri6 = getContext().getPackageManager().resolveActivity(i6, PackageManager.MATCH_DEFAULT_ONLY);
                // When the autostart action resolves, the tag is replaced so a click takes
                // onClick's app details case, and the flag is set to true whatever the
                // optimization state.
                if (ri6 != null) {
                    ibBW.setTag("android.settings.APPLICATION_DETAILS_SETTINGS");
                    ibBW.setTag(2131297924, true);
                    ibBW.setEnabled(true);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    ibBW.setTag(2131297924, false);
                    ibBW.setEnabled(false);
                } else {
                    PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                    if (powerManager.isIgnoringBatteryOptimizations(getActivity().getPackageName())) {
                        cBBW.setChecked(true);
                        ibBW.setTag(2131297924, true);
                    } else {
                        cBBW.setChecked(false);
                        ibBW.setTag(2131297924, false);
                    }
                }
            } catch (Exception ex) {
                MiBandageApp.logError("DiagnosticFragment.setView()", ex);
            }
        }

        final AppCompatCheckedTextView cBFG = getView().findViewById(2131296632);
        final AppCompatImageButton ibFG = getView().findViewById(2131296633);
        {
            if (ibFG.getTag() == null) {
                ibFG.setTag("pref_foreground_service_nls");
                ibFG.setOnClickListener(this);
            }
            // This row shows an app preference rather than a system grant; its button opens the
            // app's own settings screen.
            if (getSettings().getForegroundServiceNls()) {
                cBFG.setChecked(true);
                ibFG.setTag(2131297924, true);
            } else {
                cBFG.setChecked(false);
                ibFG.setTag(2131297924, false);
            }
        }

        AppCompatCheckedTextView cBBT = getView().findViewById(2131296634);
        AppCompatImageButton ibBT = getView().findViewById(2131296635);

        {
            // Tints the row's start drawable with the accent colour and disables its button, so
            // this row has no click action.
            cBBT.getCompoundDrawablesRelative()[0].setTint(UiUtils.getAccentColor(getContext()));
            ibBT.setEnabled(false);
        }

    }

    /**
     * Dispatches on the String tag set in refreshAllStatuses; the result callbacks ignore the
     * request codes and refresh every row either way.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getTag().toString()) {
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.READ_PHONE_STATE:
            case Manifest.permission.READ_CALL_LOG:
            case Manifest.permission.CALL_PHONE:
            case Manifest.permission.ANSWER_PHONE_CALLS:
                // A true flag means the permission is already granted, and a runtime request
                // cannot revoke it, so the user is sent to this app's details page instead.
                if ((boolean) v.getTag(2131297924)) {
                    Intent pIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    pIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    pIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    pIntent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                    if (pIntent.resolveActivity(packageManager) != null) {
                        startActivityForResult(pIntent, 2);
                    } else {
                        // The button is disabled when no activity handles the intent;
                        // setPermission never enables it again.
                        v.setEnabled(false);
                    }
                } else
                    requestPermissions(new String[]{v.getTag().toString()}, 1);
                break;
            // The action is resolved again at click time, so if its handler is gone since the last
            // refresh the click does nothing.
            case "miui.intent.action.OP_AUTO_START":
                final Intent intent = new Intent((String) v.getTag());
                if (getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                }
                break;
            // Reached from the autostart fallback row and from the battery row once its tag was
            // replaced; the package URI targets this app.
            case "android.settings.APPLICATION_DETAILS_SETTINGS":
                final Intent intent2 = new Intent((String) v.getTag());
                intent2.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                if (getContext().getPackageManager().resolveActivity(intent2, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    intent2.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent2);
                }
                break;
            case "miui.intent.action.LICENSE_MANAGER":
                final Intent intent3 = new Intent((String) v.getTag());
                if (getContext().getPackageManager().resolveActivity(intent3, PackageManager.MATCH_ALL) != null) {
                    intent3.addCategory(Intent.CATEGORY_DEFAULT);
                    intent3.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent3);
                }
                break;
            // On return, onActivityResult refreshes the rows, and onResume asks for a fresh
            // listener check that updates this row.
            case "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS":
                Intent iNA = new Intent();
                iNA.addCategory(Intent.CATEGORY_DEFAULT);
                iNA.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                iNA.setAction("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                if (iNA.resolveActivity(packageManager) != null) {
                    startActivityForResult(iNA, 2);
                } else {
                    v.setEnabled(false);
                }
                break;
            case "android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS":
                Intent iNP = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                iNP.addCategory(Intent.CATEGORY_DEFAULT);
                iNP.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                if (iNP.resolveActivity(packageManager) != null) {
                    startActivityForResult(iNP, 2);
                } else {
                    v.setEnabled(false);
                }
                break;
            // Opens the app's ThemeActivity on its notification tab; CLEAR_TOP clears any
            // activities above an existing instance in the task.
            case "pref_foreground_service_nls":
                Intent intent4 = new Intent(getContext(), ThemeActivity.class);
                intent4.putExtra("hu.selronia.mibandage.extra.TAB_NOTIFICATION", true);
                intent4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent4, 2);
                break;
            case "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS":
                // A true flag means the app is already exempt, so the general list opens;
                // otherwise the direct exemption request for this package is shown.
                if ((boolean) v.getTag(2131297924)) {
                    Intent iBW = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    iBW.addCategory(Intent.CATEGORY_DEFAULT);
                    iBW.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    if (iBW.resolveActivity(packageManager) != null) {
                        startActivityForResult(iBW, 2);
                    } else {
                        v.setEnabled(false);
                    }
                } else {
                    Intent iBW = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    iBW.addCategory(Intent.CATEGORY_DEFAULT);
                    iBW.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    iBW.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                    if (iBW.resolveActivity(packageManager) != null) {
                        startActivityForResult(iBW, 2);
                    } else {
                        v.setEnabled(false);
                    }
                }
                break;
        }
    }

    /**
     * Refreshes after any permission request, whatever the code or outcome, because setPermission
     * re-reads the grant state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        refreshAllStatuses();
    }

    /**
     * Every settings screen launched from onClick returns here, and all rows are re-read because
     * the user may have changed anything there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshAllStatuses();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check and the reset make this a no-op when onPause has already unregistered the
        // receiver.
        if (notificationReceiver != null) {
            getContext().unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (notificationReceiver != null) {
            getContext().unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered before the check is requested, so it is already listening for
        // the result action.
        if (notificationReceiver == null) {
            notificationReceiver = new NotificationAccessReceiver(this);
            getContext().registerReceiver(notificationReceiver, new IntentFilter("hu.selronia.mibandage.action.CHECK_NOTIFICATION_LISTENER_SERVICE_RESULT"));
        }
        AndroidNotificationListenerService.requestNotificationListenerCheck(getContext());
    }

    @Override
    public void onDestroy() {
        if (notificationReceiver != null) {
            getContext().unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }
        // From here on packageManager is null, so setPermission, refreshAllStatuses and onClick
        // must not run after this.
        packageManager = null;
        super.onDestroy();
    }

    /**
     * Holds the fragment weakly so the receiver does not keep it reachable; a broadcast arriving
     * after the fragment is collected is ignored.
     */
    public static class NotificationAccessReceiver extends BroadcastReceiver {
        public final WeakReference<DiagnosticFragment> fragmentRef;

        public NotificationAccessReceiver(DiagnosticFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final DiagnosticFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Only the check-result action is handled, and a missing extra counts as access
                // disabled.
                if ("hu.selronia.mibandage.action.CHECK_NOTIFICATION_LISTENER_SERVICE_RESULT".equals(intent.getAction())) {
                    boolean isNotificationAccessEnabled = intent.getBooleanExtra("hu.selronia.mibandage.extra.NOTIFICATION_ACCESS_ENABLED", false);
                    // The receiver is registered only between onResume and onPause, when the
                    // fragment has a view for these lookups.
                    final AppCompatCheckedTextView cBNA = fragment.getView().findViewById(2131296604);
                    final AppCompatImageButton ibNA = fragment.getView().findViewById(2131296605);
                    if (isNotificationAccessEnabled) {
                        cBNA.setChecked(true);
                        ibNA.setTag(2131297924, true);
                    } else {
                        cBNA.setChecked(false);
                        ibNA.setTag(2131297924, false);
                    }
                }
            }
        }
    }
}
