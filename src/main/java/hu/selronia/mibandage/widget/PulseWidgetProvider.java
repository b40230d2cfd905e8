/*
 * Shows the most recent heart rate on a home-screen widget and lets a tap run a continuous pulse
 * measurement for 20 seconds. drawContent takes the newer of the latest manual reading and the
 * latest activity heart-rate record. With the ACTION_PULSE tap setting, a tap broadcasts
 * PULSE_START back to this provider; onReceive then switches every instance to its measuring view,
 * starts the measurement and schedules a PULSE_PULSE_END broadcast. Receiving that end action
 * redraws the widgets and stops the measurement. The static handler and runnable are shared by all
 * receiver instances, so a new start cancels the end still pending from an earlier one.
 */
package hu.selronia.mibandage.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.PulseActivity;

import unnamed.ActivityDatabase;
import unnamed.BaseWidgetProvider;
import unnamed.ColorPalette;
import unnamed.PulseDatabase;
import unnamed.PulseReading;
import unnamed.StepRecord;
import unnamed.UiUtils;

public class PulseWidgetProvider extends BaseWidgetProvider {

    /**
     * Static so they outlive a single onReceive call; they last only as long as the process does.
     */
    public static Handler pulseHandler;
    public static Runnable pulseRunnable;

    public static void sendUpdateBroadcast(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PulseWidgetProvider.class));
        if (widgetIds.length > 0) {
            Intent updateIntent = new Intent(context, PulseWidgetProvider.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            context.sendBroadcast(updateIntent);
        }
    }

    @Override
    public int getSmallLayoutId() {
        return 2131493205;
    }

    @Override
    public int getLargeLayoutId() {
        return 2131493206;
    }

    @Override
    public void drawContent(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, boolean isNarrowWidget) {
        String foreground = prefs.getString("pref_theme_widget_foreground", "color_launcher_background");
        int colorResourceId = ColorPalette.getColorId(foreground);

        // Each database is closed as soon as its latest value is read, before any drawing.
        PulseDatabase pulseDatabase = new PulseDatabase(context);
        PulseReading lastManualMeasurement = pulseDatabase.getLatestPulse();
        pulseDatabase.close();

        ActivityDatabase activityDatabase = new ActivityDatabase(context);
        StepRecord lastActivityMeasurement = activityDatabase.getLatestHeartActivity();
        activityDatabase.close();


        int pulseValue = 0;
        long timestamp = 0;

        // When both sources have a value, the newer timestamp wins and a tie goes to the manual
        // reading; for example manual at 1000 and activity at 1500 show the activity heart rate.
        if (lastManualMeasurement == null && lastActivityMeasurement == null) {
            // no measurement available
        } else if (lastManualMeasurement != null && lastActivityMeasurement == null) {
            pulseValue = lastManualMeasurement.getPulse();
            timestamp = lastManualMeasurement.getTimestamp();
        } else if (lastManualMeasurement == null && lastActivityMeasurement != null) {
            pulseValue = lastActivityMeasurement.getHeartRate();
            timestamp = lastActivityMeasurement.getTimestamp();
        } else if (lastManualMeasurement.getTimestamp() >= lastActivityMeasurement.getTimestamp()) {
            pulseValue = lastManualMeasurement.getPulse();
            timestamp = lastManualMeasurement.getTimestamp();
        } else {
            pulseValue = lastActivityMeasurement.getHeartRate();
            timestamp = lastActivityMeasurement.getTimestamp();
        }

        // A pulse of 0, including the case with no readings, leaves the value and timestamp texts
        // as the layout supplies them.
        if (pulseValue != 0) {
            views.setTextViewText(R.id.widget_pulse_lastvalue, context.getString(2131820704, pulseValue));
            views.setTextColor(R.id.widget_pulse_lastvalue, colorResourceId);

            views.setTextViewText(R.id.widget_pulse_timestamp, UiUtils.formatDateTime(context, timestamp));
            views.setTextColor(R.id.widget_pulse_timestamp, colorResourceId);
        }

        // Showing the flipper and hiding the button undoes the measuring state that PULSE_START
        // sets.
        views.setViewVisibility(R.id.widget_pulse_viewflipper, View.VISIBLE);

        Bitmap icon = UiUtils.createTintedBitmap(context, 2131231080, foreground);
        views.setImageViewBitmap(R.id.widget_icon, icon);
        views.setViewVisibility(R.id.widget_pulse_button, View.GONE);

        String touchEvent = prefs.getString("pref_theme_widget_pulse_touch_event", "ACTION_PULSE");
        switch (touchEvent) {
            case "ACTION_PULSE":
                views.setImageViewBitmap(R.id.widget_pulse_start_button_left, icon);
                views.setImageViewBitmap(R.id.widget_pulse_start_button_right, icon);

                Intent pulseIntent = new Intent(context, PulseWidgetProvider.class);
                pulseIntent.setAction("hu.selronia.mibandage.action.PULSE_START");

                // The explicit component makes the broadcast reach this provider's onReceive;
                // request code 0 and no flags.
                PendingIntent startPulseIntent = PendingIntent.getBroadcast(context, 0, pulseIntent, 0);
                views.setOnClickPendingIntent(R.id.widget_container, startPulseIntent);
                break;

            case "LAUNCH_PULSE":
                Intent openActivityIntent = new Intent(context, PulseActivity.class);
                TaskStackBuilder pendingIntentBuilder = TaskStackBuilder.create(context);
                pendingIntentBuilder.addNextIntent(openActivityIntent);
                views.setOnClickPendingIntent(R.id.widget_container, pendingIntentBuilder.getPendingIntent(0, 0));
                break;

            case "LAUNCH_BANDAGES":
                final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                PendingIntent startBandagesAppIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
                views.setOnClickPendingIntent(R.id.widget_container, startBandagesAppIntent);
                break;
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only the two custom actions are handled here; every other action, such as standard
        // widget updates, goes to the base class.
        if ("hu.selronia.mibandage.action.PULSE_START".equals(intent.getAction()) || "hu.selronia.mibandage.action.PULSE_PULSE_END".equals(intent.getAction())) {
            if ("hu.selronia.mibandage.action.PULSE_START".equals(intent.getAction())) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter.isEnabled()) {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PulseWidgetProvider.class));
                    for (int id : appWidgetIds) {
                        RemoteViews widgetView;
                        // The layout is picked from isNarrowWidget, so each instance gets its
                        // measuring view in a matching size.
                        if (!isNarrowWidget(appWidgetManager, id)) {
                            widgetView = new RemoteViews(context.getPackageName(), getSmallLayoutId());
                        } else {
                            widgetView = new RemoteViews(context.getPackageName(), getLargeLayoutId());
                        }

                        // Clearing the click intent keeps taps from starting a second run while
                        // the measuring view is shown.
                        widgetView.setOnClickPendingIntent(R.id.widget_container, null);
                        widgetView.setViewVisibility(R.id.widget_pulse_viewflipper, View.GONE);
                        widgetView.setDisplayedChild(R.id.widget_pulse_button, 0);
                        widgetView.setViewVisibility(R.id.widget_pulse_button, View.VISIBLE);

                        // updateAppWidget replaces the whole view, so the normal content stays
                        // gone until drawContent runs again after the end broadcast.
                        appWidgetManager.updateAppWidget(id, widgetView);
                    }

                    // Cancels any end broadcast still pending from an earlier start so only the
                    // newest 20-second window ends the run.
                    if (pulseHandler != null) {
                        if (pulseRunnable != null) {
                            pulseHandler.removeCallbacks(pulseRunnable);
                            pulseRunnable = null;
                        }
                        pulseHandler = null;
                    }

                    MiBandIntentService.startPulseContinuous(context);

                    // The application context is kept for the delayed broadcast instead of the
                    // receiver's context.
                    final Context appContext = context.getApplicationContext();
                    pulseHandler = new Handler();
                    // The delay is 20 * 1000 ms, that is 20 seconds, after which this provider
                    // receives the end action.
                    pulseHandler.postDelayed(pulseRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(appContext, PulseWidgetProvider.class);
                            intent.setAction("hu.selronia.mibandage.action.PULSE_PULSE_END");
                            appContext.sendBroadcast(intent);
                        }
                    }, 20 * 1000);

                } else {
                    // With Bluetooth off, the system request to enable it is shown instead;
                    // NEW_TASK is needed to start an activity from a receiver context.
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(enableBtIntent);
                }
            } else {
                // The end action redraws every instance first, restoring the normal view and click
                // handler, then stops the measurement.
                sendUpdateBroadcast(context);

                MiBandIntentService.stopPulseContinuous(context);
            }
        } else {
            super.onReceive(context, intent);
        }
    }
}
