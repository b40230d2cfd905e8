/*
 * Draws the home-screen widget for steps, distance and step-goal progress. drawContent reads the
 * theme colour and tap action from the inherited prefs, takes the counters from the app settings,
 * fills the texts and icon, and binds a click handler. sendUpdateBroadcast lets other code request
 * a redraw of every placed instance through the standard widget update broadcast.
 */
package hu.selronia.mibandage.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.ArrayMap;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.StepActivity;

import unnamed.BaseWidgetProvider;
import unnamed.MiBandPreferences;
import unnamed.UiUtils;
import unnamed.ColorPalette;

public class ActivityWidgetProvider extends BaseWidgetProvider {

    /**
     * Sends the broadcast only when at least one instance is placed; it carries all their ids so
     * each is redrawn.
     */
    public static void sendUpdateBroadcast(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ActivityWidgetProvider.class));
        if (widgetIds.length > 0) {
            Intent updateIntent = new Intent(context, ActivityWidgetProvider.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            context.sendBroadcast(updateIntent);
        }
    }

    @Override
    public int getSmallLayoutId() {
        return 2131493203;
    }

    @Override
    public int getLargeLayoutId() {
        return 2131493204;
    }

    @Override
    public void drawContent(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews widgetView, boolean isNarrowWidget) {
        String foreground = prefs.getString("pref_theme_widget_foreground", "color_launcher_background");
        // The result is passed to setTextColor, which takes a colour value, for every text below.
        int color = ColorPalette.getColorId(foreground);

        MiBandPreferences settings = MiBandageApp.getSettings();

        ArrayMap<String, Long> trackerStats = settings.getTrackerStats();
        // Both keys must be in the map, because the value is unboxed into a long and a missing key
        // would throw.
        long stepCount = trackerStats.get("pref_tracker_step");
        long distance = trackerStats.get("pref_tracker_distance");

        widgetView.setTextViewText(R.id.widget_activity_steps, context.getString(2131820968, stepCount));
        widgetView.setTextColor(R.id.widget_activity_steps, color);

        widgetView.setTextColor(R.id.widget_activity_distancevalue, color);
        widgetView.setTextColor(R.id.widget_activity_distanceunit, color);

        String distanceUnit = settings.getUserDistanceUnit();
        // A unit other than these two leaves the distance value and unit texts as the layout
        // supplies them.
        switch (distanceUnit) {
            case "METRIC":
                widgetView.setTextViewText(R.id.widget_activity_distancevalue, context.getString(2131820704, distance));
                widgetView.setTextViewText(R.id.widget_activity_distanceunit, context.getString(2131820714));
                break;

            case "IMPERIAL":
                // The factor is miles per metre, so the distance is treated as metres; for example
                // 5000 gives 3.1068556, shown with the default locale as "3.11".
                float mileForDistance = distance * 0.0006213711F;
                widgetView.setTextViewText(R.id.widget_activity_distancevalue, String.format("%,.2f", mileForDistance));
                widgetView.setTextViewText(R.id.widget_activity_distanceunit, context.getString(2131820715));
                break;
        }

        int stepGoalPercent = 0;
        int stepGoal = settings.getStepGoalDefaultValue();
        // The zero checks prevent division by a zero goal; the cast truncates, so 7500 steps of
        // 10000 give 75, 9999 of 10000 give 99, and values above 100 are possible.
        if (stepGoal != 0 && stepCount != 0) {
            float stepCountPercent = 100f * stepCount / stepGoal;
            stepGoalPercent = (int) stepCountPercent;
        }
        widgetView.setTextViewText(R.id.widget_activity_percent, context.getString(2131820704, stepGoalPercent));
        widgetView.setTextColor(R.id.widget_activity_percent, color);
        widgetView.setTextColor(R.id.widget_activity_label_progress, color);

        Bitmap icon = UiUtils.createTintedBitmap(context, 2131231070, foreground);
        widgetView.setImageViewBitmap(R.id.widget_icon, icon);

        // A stored value matching neither case leaves the widget without a click handler.
        String touchEvent = prefs.getString("pref_theme_widget_activity_touch_event", "LAUNCH_ACTIVITY");
        switch (touchEvent) {
            case "LAUNCH_ACTIVITY":
                Intent openActivityIntent = new Intent(context, StepActivity.class);
                TaskStackBuilder pendingIntentBuilder = TaskStackBuilder.create(context);
                pendingIntentBuilder.addNextIntent(openActivityIntent);
                // The PendingIntent is built from a one-entry task stack with request code 0 and
                // no flags.
                widgetView.setOnClickPendingIntent(R.id.widget_container, pendingIntentBuilder.getPendingIntent(0, 0));
                break;

            case "LAUNCH_BANDAGES":
                final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // Opens the app's launcher activity, with request code 0 and no flags.
                PendingIntent startBandagesAppIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
                widgetView.setOnClickPendingIntent(R.id.widget_container, startBandagesAppIntent);
                break;
        }
    }
}
