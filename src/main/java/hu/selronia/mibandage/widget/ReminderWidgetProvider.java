/*
 * Shows the next upcoming reminder on a home-screen widget: its time, its title and an icon for
 * its type, or a default icon with hidden texts when none is found. drawContent reads the theme
 * colour and tap action from the inherited prefs and queries the reminder database once per draw.
 * sendUpdateBroadcast asks the system to redraw every placed instance.
 */
package hu.selronia.mibandage.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.ReminderActivity;

import unnamed.BaseWidgetProvider;
import unnamed.ColorPalette;
import unnamed.TimeDatabaseHelper;
import unnamed.TimeReminderEntry;
import unnamed.UiUtils;

public class ReminderWidgetProvider extends BaseWidgetProvider {
    /**
     * Broadcasts only when at least one instance is placed, passing all their ids to the standard
     * update path.
     */
    public static void sendUpdateBroadcast(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ReminderWidgetProvider.class));
        if (widgetIds.length > 0) {
            Intent updateIntent = new Intent(context, ReminderWidgetProvider.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            context.sendBroadcast(updateIntent);
        }
    }

    @Override
    public int getSmallLayoutId() {
        return 2131493207;
    }

    @Override
    public int getLargeLayoutId() {
        return 2131493208;
    }

    @Override
    public void drawContent(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews widgetView, boolean isNarrowWidget) {
        String foreground = prefs.getString("pref_theme_widget_foreground", "color_launcher_background");
        int colorId = ColorPalette.getColorId(foreground);

        TimeDatabaseHelper timeDatabaseHelper = new TimeDatabaseHelper(context);
        // A non-null result holds the entry at index 0 and its next time as a Long at index 1; the
        // casts below depend on that order.
        Object[] nextReminder = timeDatabaseHelper.findNextReminder();
        timeDatabaseHelper.close();

        if (nextReminder != null) {
            long timestamp = (Long) nextReminder[1];
            TimeReminderEntry reminder = (TimeReminderEntry) nextReminder[0];
            // The texts are made visible again because the branch for no reminder sets them
            // INVISIBLE.
            widgetView.setViewVisibility(R.id.widget_reminder_timestamp, View.VISIBLE);
            widgetView.setTextViewText(R.id.widget_reminder_timestamp, UiUtils.formatDateTime(context, timestamp));
            widgetView.setTextColor(R.id.widget_reminder_timestamp, colorId);

            widgetView.setViewVisibility(R.id.widget_reminder_email, View.VISIBLE);
            widgetView.setTextViewText(R.id.widget_reminder_email, reminder.getTitle());
            widgetView.setTextColor(R.id.widget_reminder_email, colorId);

            // The icon is chosen by the type's enum ordinal; for ordinals other than 0, 1 and 3
            // this method sets no icon bitmap.
            switch (reminder.getType().ordinal()) {
                case 0:
                    widgetView.setImageViewBitmap(R.id.widget_icon, UiUtils.createTintedBitmap(context, 2131231175, foreground));
                    break;

                case 1:
                    widgetView.setImageViewBitmap(R.id.widget_icon, UiUtils.createTintedBitmap(context, 2131231176, foreground));
                    break;

                case 3:
                    widgetView.setImageViewBitmap(R.id.widget_icon, UiUtils.createTintedBitmap(context, 2131231174, foreground));
                    break;
            }

        } else {
            Bitmap icon = UiUtils.createTintedBitmap(context, 2131231081, foreground);
            widgetView.setImageViewBitmap(R.id.widget_icon, icon);

            // INVISIBLE keeps the texts' space in the layout, so the icon does not move when no
            // reminder is found.
            widgetView.setViewVisibility(R.id.widget_reminder_timestamp, View.INVISIBLE);
            widgetView.setViewVisibility(R.id.widget_reminder_email, View.INVISIBLE);
        }

        // This widget reads its own preference key for the tap action; an unknown value leaves the
        // widget without a click handler.
        String touchEvent = prefs.getString("pref_theme_widget_reminder_event", "LAUNCH_REMINDER");
        switch (touchEvent) {
            case "LAUNCH_REMINDER":
                Intent openActivityIntent = new Intent(context, ReminderActivity.class);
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
