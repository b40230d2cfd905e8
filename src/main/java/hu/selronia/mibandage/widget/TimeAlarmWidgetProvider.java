/*
 * Draws a home-screen widget with the next band alarm to ring, read from the enabled alarms in the
 * time database. The base provider calls drawContent for each widget, and it picks the alarm whose
 * next ring time comes first. The foreground color preference tints the icon and colors both text
 * lines, and a second preference picks what a touch opens. sendUpdateBroadcast lets other code
 * make every placed widget redraw, for example after an alarm changes.
 */
package hu.selronia.mibandage.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.TimeActivity;

import java.util.List;

import unnamed.BaseWidgetProvider;
import unnamed.ColorPalette;
import unnamed.TimeAlarmEntry;
import unnamed.TimeDatabaseHelper;
import unnamed.UiUtils;

/**
 * Widget showing the time and title of the next enabled band alarm.
 */
public class TimeAlarmWidgetProvider extends BaseWidgetProvider {

    /**
     * Asks every placed widget of this provider to redraw. With none placed, no broadcast is sent.
     */
    public static void sendUpdateBroadcast(Context context) {
        // The manager is taken from the application context; the query below matches only widgets
        // of this provider class.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TimeAlarmWidgetProvider.class));
        if (widgetIds.length > 0) {
            // An explicit intent to this provider with the standard update action and ids makes
            // the system treat it like a normal periodic update.
            Intent updateIntent = new Intent(context, TimeAlarmWidgetProvider.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            context.sendBroadcast(updateIntent);
        }
    }

    @Override
    public int getSmallLayoutId() {
        // Small and large sizes share one layout, so drawContent must not depend on which of them
        // is used.
        return R.layout.widget_time_alarm;
    }

    @Override
    public int getLargeLayoutId() {
        return R.layout.widget_time_alarm;
    }

    @Override
    public void drawContent(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews widgetView, boolean isNarrowWidget) {
        String foreground = prefs.getString("pref_theme_widget_foreground", "color_launcher_background");
        int colorId = ColorPalette.getColorId(foreground);

        // The helper is opened only for this read and closed at once, so the widget holds no
        // database connection between updates.
        TimeDatabaseHelper timeDatabaseHelper = new TimeDatabaseHelper(context);
        List<TimeAlarmEntry> alarms = timeDatabaseHelper.getEnabledAlarms();
        timeDatabaseHelper.close();

        // The starting nextTime of 0 is never compared, because the first alarm is taken while
        // nextAlarm is still null; after that the strict comparison keeps the earlier of two
        // alarms with the same time, such as next rings at 07:00 and 06:30 giving 06:30.
        TimeAlarmEntry nextAlarm = null;
        long nextTime = 0;
        for (TimeAlarmEntry alarm : alarms) {
            long time = UiUtils.getNextAlarmTime(alarm);
            if (nextAlarm == null || time < nextTime) {
                nextAlarm = alarm;
                nextTime = time;
            }
        }

        widgetView.setImageViewBitmap(R.id.widget_icon, UiUtils.createTintedBitmap(context, R.drawable.ic_alarm_dark_24dp, foreground));
        if (nextAlarm != null) {
            widgetView.setViewVisibility(R.id.widget_time_alarm_time, View.VISIBLE);
            widgetView.setTextViewText(R.id.widget_time_alarm_time, UiUtils.formatDateTime(context, nextTime));
            widgetView.setTextColor(R.id.widget_time_alarm_time, colorId);

            widgetView.setViewVisibility(R.id.widget_time_alarm_title, View.VISIBLE);
            widgetView.setTextViewText(R.id.widget_time_alarm_title, nextAlarm.getTitle());
            widgetView.setTextColor(R.id.widget_time_alarm_title, colorId);
        } else {
            // With no enabled alarm both lines are hidden but keep their space, so the icon stays
            // where it was.
            widgetView.setViewVisibility(R.id.widget_time_alarm_time, View.INVISIBLE);
            widgetView.setViewVisibility(R.id.widget_time_alarm_title, View.INVISIBLE);
        }

        // Touch values other than the two cases below attach no click intent.
        String touchEvent = prefs.getString("pref_theme_widget_time_alarm_event", "LAUNCH_TIME_ALARM");
        switch (touchEvent) {
            case "LAUNCH_TIME_ALARM":
                // The task stack gives the opened time screen a proper back stack; request code 0
                // and the immutable flag are passed on to the pending intent.
                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
                taskStackBuilder.addNextIntent(new Intent(context, TimeActivity.class));
                widgetView.setOnClickPendingIntent(R.id.widget_container, taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE));
                break;

            case "LAUNCH_BANDAGES":
                // This opens the app's own launcher activity instead of the time screen.
                final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                PendingIntent startBandagesAppIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
                widgetView.setOnClickPendingIntent(R.id.widget_container, startBandagesAppIntent);
                break;
        }
    }
}
