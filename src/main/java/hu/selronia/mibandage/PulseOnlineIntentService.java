/*
 * Keeps an ongoing high-priority notification showing today's heart rate: the newest reading, its
 * time, an average, and a line chart drawn into bitmaps. Work arrives as intents carrying one of
 * three actions. startServiceOrForeground sends each intent either to a foreground service or to
 * this JobIntentService's queue, and onHandleWork passes it on to handleAction. For the update
 * action, buildNotification reads today's pulse and activity rows, merges them newest first, fills
 * the RemoteViews, and calls drawChart once for each view shown. The notification is always posted
 * and cancelled under the same tag and id pair.
 */
package hu.selronia.mibandage;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.widget.RemoteViews;

import hu.selronia.mibandage.R;

import hu.selronia.mibandage.ui.PulseActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import unnamed.ColorResolver;
import unnamed.PulseReading;
import unnamed.PulseDatabase;
import unnamed.MiBandageUtils;
import unnamed.MiBandPreferences;
import unnamed.LayoutUtils;
import unnamed.ActivityDatabase;
import unnamed.ColorPalette;
import unnamed.ThemeManager;
import unnamed.UiUtils;

/**
 * All helpers are static, so they can be called without an instance. The service instance itself
 * only applies the saved locale and theme, then hands each queued intent to handleAction.
 */
public class PulseOnlineIntentService extends JobIntentService {

    /**
     * Only requests a refresh. handleAction later checks the preferences to decide whether the
     * notification is posted or cancelled.
     */
    public static void startUpdate(Context context) {
        Intent intent = new Intent(context, PulseOnlineIntentService.class);
        intent.setAction("hu.selronia.mibandage.action.NOTIFICATION_PULSE_ONLINE");
        PulseOnlineIntentService.startServiceOrForeground(context, intent);
    }

    /**
     * Builds the whole notification from the current day's data. Both databases are opened and
     * closed inside this call. rangeMin and rangeMax are used by drawChart as the fallback axis
     * bounds and as the red limit lines.
     */
    public static Notification buildNotification(Context context, MiBandPreferences settings, int rangeMin, int rangeMax) {
        // These three strings are filled only when at least one reading exists: the newest pulse,
        // its formatted time, and the truncated average.
        String actionTitle = null;
        String lastPulseText = null;
        String tempText = null;
        TextPaint logoAppName = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        Paint paintCornerPath = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paintDashedPath = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paintChartLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Both colours come from preferences through ColorPalette. The icon tint is reused for the
        // notification accent, the axes, the chart line, and the heart and settings icons.
        int colorLoadedIconTint = ColorPalette.getColorId(settings.getForegroundServiceNlsColor());
        int colorFontText = ColorPalette.getColorId(settings.getForegroundServiceNlsTextColor());
        float stroke1xPixel = UiUtils.dpToPx(1);
        float stroke15xPixel = UiUtils.dpToPx(1.5f);
        float stroke2xPixel = UiUtils.dpToPx(2);
        float stroke4xPixel = UiUtils.dpToPx(4);
        float stroke18xPixel = UiUtils.dpToPx(18);
        logoAppName.setColor(colorFontText);
        logoAppName.setTextSize(UiUtils.dpToPx(10));
        logoAppName.setTextAlign(Paint.Align.RIGHT);
        // Measures the digit glyphs once. Their height sets the band reserved for time labels
        // under the chart, and half of it centres each value label on its grid line.
        Rect shouldAdjustTempBounds = new Rect();
        logoAppName.getTextBounds("0123456789", 0, 9, shouldAdjustTempBounds);
        float heightText = shouldAdjustTempBounds.height();
        float halfHeightText = (heightText / 2);
        paintCornerPath.setColor(colorLoadedIconTint);
        paintCornerPath.setStyle(Paint.Style.STROKE);
        paintCornerPath.setStrokeCap(Paint.Cap.BUTT);
        paintCornerPath.setStrokeJoin(Paint.Join.MITER);
        paintCornerPath.setStrokeWidth(stroke1xPixel);
        // drawChart sets this paint's colour and alpha again before every use, so the colour set
        // here is overwritten when the chart is drawn.
        paintDashedPath.setColor(ColorResolver.getColor(context.getResources(), 2131099700, context.getTheme()));
        paintDashedPath.setStyle(Paint.Style.STROKE);
        paintDashedPath.setStrokeCap(Paint.Cap.BUTT);
        paintDashedPath.setStrokeJoin(Paint.Join.MITER);
        paintDashedPath.setStrokeWidth(stroke1xPixel);
        // Dashes and gaps are both 4dp long.
        paintDashedPath.setPathEffect(new DashPathEffect(new float[]{stroke4xPixel, stroke4xPixel}, 0));
        // Rounds the joints between chart segments with a 5 pixel radius, so the pulse line bends
        // smoothly instead of showing sharp corners.
        paintChartLine.setPathEffect(new CornerPathEffect(5));
        paintChartLine.setColor(colorLoadedIconTint);
        paintChartLine.setStyle(Paint.Style.STROKE);
        paintChartLine.setStrokeCap(Paint.Cap.ROUND);
        paintChartLine.setStrokeJoin(Paint.Join.ROUND);
        paintChartLine.setStrokeWidth(stroke15xPixel);
        MiBandageUtils.createNotificationChannel2(context, "CHANNEL_ID_PULSE_ONLINE",
                NotificationManager.IMPORTANCE_HIGH, 2131821250);
        // Uses the same channel id that was just passed to createNotificationChannel2.
        NotificationCompat.Builder loadedNotificationBuilder = new NotificationCompat.Builder(context, "CHANNEL_ID_PULSE_ONLINE");
        loadedNotificationBuilder.setColor(colorLoadedIconTint);
        loadedNotificationBuilder.setSmallIcon(2131231413);
        loadedNotificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        // -1 turns on every default (sound, vibration, lights). Together with setOnlyAlertOnce,
        // only the first post with this tag and id alerts, and later refreshes update silently.
        loadedNotificationBuilder.setDefaults(-1);
        loadedNotificationBuilder.setOnlyAlertOnce(true);
        loadedNotificationBuilder.setOngoing(true);
        loadedNotificationBuilder.setLocalOnly(true);
        loadedNotificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        loadedNotificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        loadedNotificationBuilder.setContentTitle(context.getString(R.string.app_name));
        loadedNotificationBuilder.setShowWhen(false);
        loadedNotificationBuilder.setSortKey("0");
        RemoteViews rvNotificationCollapsed = new RemoteViews(context.getPackageName(), 2131493114);
        loadedNotificationBuilder.setCustomContentView(rvNotificationCollapsed);
        // The expanded view exists only when this preference is on. Every later use of
        // rvNotificationExpanded is guarded by the same flag, because the variable stays null
        // otherwise.
        boolean isShadeExpandable = settings.getPulseChartExpandable();
        RemoteViews rvNotificationExpanded = null;
        if (isShadeExpandable) {
            rvNotificationExpanded = new RemoteViews(context.getPackageName(), 2131493115);
            loadedNotificationBuilder.setCustomBigContentView(rvNotificationExpanded);
        }
        // The same calendar supplies the date for both queries and is handed to drawChart.
        // drawChart moves it while placing time ticks, so currentTime keeps the start value for
        // the reset before the second chart.
        Calendar calendar = GregorianCalendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        java.text.DateFormat notificationTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
        PulseDatabase pulseDatabase = new PulseDatabase(context);
        ActivityDatabase inactiveActivityDatabase = new ActivityDatabase(context);
        List<PulseReading> readingList = new ArrayList<PulseReading>();
        SupportSQLiteQueryBuilder queryBuilder;
        SupportSQLiteQuery rawQuery;
        SupportSQLiteDatabase databaseResource;
        Cursor cursor;
        PulseReading pulseReading;
        queryBuilder = SupportSQLiteQueryBuilder.builder("pulse");
        // Rows are matched on their stored year, month and day columns rather than a time range.
        // Calendar.MONTH counts from zero, so March gives 2, and adding 1 turns it into "3".
        String[] selectionArgs = new String[]{
                String.valueOf(calendar.get(Calendar.YEAR)),
                String.valueOf(calendar.get(Calendar.MONTH) + 1),
                String.valueOf(calendar.get(Calendar.DATE))
        };
        queryBuilder.selection("year = ? AND month = ? AND day = ?", selectionArgs);
        queryBuilder.orderBy("time DESC");
        // Limiting to 30 rows with time DESC keeps only the 30 newest pulse readings of the day.
        queryBuilder.limit(String.valueOf(30));
        rawQuery = queryBuilder.create();
        databaseResource = pulseDatabase.database.getReadableDatabase();
        cursor = databaseResource.query(rawQuery);
        cursor.moveToFirst();
        // An empty cursor skips the column lookups and leaves readingList empty.
        if (!cursor.isAfterLast()) {
            int columnIndexID = cursor.getColumnIndex("_id");
            int columnIndexTime = cursor.getColumnIndex("time");
            int columnIndexYear = cursor.getColumnIndex("year");
            int columnIndexWeek = cursor.getColumnIndex("week");
            int columnIndexMonth = cursor.getColumnIndex("month");
            int columnIndexDay = cursor.getColumnIndex("day");
            int columnIndexHour = cursor.getColumnIndex("hour");
            int columnIndexMinute = cursor.getColumnIndex("minute");
            int columnIndexValue = cursor.getColumnIndex("value");
            int columnIndexSync = cursor.getColumnIndex("synchronized");
            while (!cursor.isAfterLast()) {
                // The synchronized column is stored as an integer, and any non-zero value becomes
                // true.
                pulseReading = new PulseReading(
                        cursor.getLong(columnIndexID),
                        cursor.getLong(columnIndexTime),
                        cursor.getInt(columnIndexYear),
                        cursor.getInt(columnIndexWeek),
                        cursor.getInt(columnIndexMonth),
                        cursor.getInt(columnIndexDay),
                        cursor.getInt(columnIndexHour),
                        cursor.getInt(columnIndexMinute),
                        cursor.getInt(columnIndexValue),
                        cursor.getInt(columnIndexSync) != 0
                );
                readingList.add(pulseReading);
                cursor.moveToNext();
            }
        }
        cursor.close();
        // heart rate samples stored with the activity data of the same day
        queryBuilder = SupportSQLiteQueryBuilder.builder("activity");
        selectionArgs = new String[]{
                String.valueOf(calendar.get(Calendar.YEAR)),
                String.valueOf(calendar.get(Calendar.MONTH) + 1),
                String.valueOf(calendar.get(Calendar.DATE))
        };
        // Only activity rows whose heart value lies between 20 and 200 inclusive count as
        // readings.
        queryBuilder.selection("year = ? AND month = ? AND day = ? AND heart >=20 AND heart <= 200", selectionArgs);
        queryBuilder.orderBy("time DESC");
        queryBuilder.limit(String.valueOf(30));
        rawQuery = queryBuilder.create();
        databaseResource = inactiveActivityDatabase.dbHelper.getReadableDatabase();
        cursor = databaseResource.query(rawQuery);
        List<PulseReading> exactDataList = new ArrayList<PulseReading>();
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            int columnIndexID = cursor.getColumnIndex("_id");
            int columnIndexTime = cursor.getColumnIndex("time");
            int columnIndexYear = cursor.getColumnIndex("year");
            int columnIndexWeek = cursor.getColumnIndex("week");
            int columnIndexMonth = cursor.getColumnIndex("month");
            int columnIndexDay = cursor.getColumnIndex("day");
            int columnIndexHour = cursor.getColumnIndex("hour");
            int columnIndexMinute = cursor.getColumnIndex("minute");
            int columnIndexActivity = cursor.getColumnIndex("activity");
            int columnIndexHeartRate = cursor.getColumnIndex("heart");
            while (!cursor.isAfterLast()) {
                // Activity rows are wrapped as PulseReading, with the heart column as the value,
                // false for synchronized, and an extra true argument that only this path passes.
                pulseReading = new PulseReading(
                        cursor.getLong(columnIndexID),
                        cursor.getLong(columnIndexTime),
                        cursor.getInt(columnIndexYear),
                        cursor.getInt(columnIndexWeek),
                        cursor.getInt(columnIndexMonth),
                        cursor.getInt(columnIndexDay),
                        cursor.getInt(columnIndexHour),
                        cursor.getInt(columnIndexMinute),
                        cursor.getInt(columnIndexHeartRate),
                        false,
                        true
                );
                exactDataList.add(pulseReading);
                cursor.moveToNext();
            }
        }
        cursor.close();
        // Both databases are closed only after their cursors are closed, and before any drawing
        // starts.
        pulseDatabase.close();
        inactiveActivityDatabase.close();
        // The pulse list already comes newest first from its query, so sorting is needed only
        // after activity rows are added. For example, 30 pulse rows plus 12 activity rows give 42
        // entries, which are sorted newest first and then cut to 30.
        if (!exactDataList.isEmpty()) {
            readingList.addAll(exactDataList);
            Collections.sort(readingList, timeDescending);
        }
        // Clearing the subList removes the oldest entries from readingList in place.
        if (readingList.size() > 30)
            readingList.subList(30, readingList.size()).clear();
        // The refresh icon keeps its own colours. The heart and settings icons are tinted with the
        // icon colour before being turned into bitmaps.
        Bitmap loadedIconRefresh = UiUtils.drawableToBitmap(AppCompatResources.getDrawable(context, 2131231412));
        Drawable loadedIconHeart = AppCompatResources.getDrawable(context, 2131231080);
        loadedIconHeart.setTint(colorLoadedIconTint);
        Bitmap loadedIconHeartBitmap = UiUtils.drawableToBitmap(loadedIconHeart);
        Drawable loadedIconSettings = AppCompatResources.getDrawable(context, 2131230960);
        loadedIconSettings.setTint(colorLoadedIconTint);
        Bitmap loadedIconSettingsBitmap = UiUtils.drawableToBitmap(loadedIconSettings);
        // Both layouts use the same view ids, so the expanded view receives identical bitmaps and
        // texts.
        rvNotificationCollapsed.setImageViewBitmap(2131297203, loadedIconRefresh);
        rvNotificationCollapsed.setImageViewBitmap(2131297207, loadedIconHeartBitmap);
        rvNotificationCollapsed.setImageViewBitmap(2131297206, loadedIconSettingsBitmap);
        if (isShadeExpandable) {
            rvNotificationExpanded.setImageViewBitmap(2131297203, loadedIconRefresh);
            rvNotificationExpanded.setImageViewBitmap(2131297207, loadedIconHeartBitmap);
            rvNotificationExpanded.setImageViewBitmap(2131297206, loadedIconSettingsBitmap);
        }
        // Index 0 is the newest reading after the merge. The average uses integer division, which
        // truncates: readings 72, 75 and 80 sum to 227, and 227 / 3 gives 75. sizeInt is at least
        // 1 here because the list is not empty.
        if (!readingList.isEmpty()) {
            actionTitle = String.valueOf(readingList.get(0).getPulse());
            lastPulseText = notificationTimeFormat.format(new Date(readingList.get(0).getTimestamp()));
            int avgValue = 0;
            int sizeInt = readingList.size();
            for (int i = 0; i < sizeInt; i++)
                avgValue += readingList.get(i).getPulse();
            avgValue /= sizeInt;
            tempText = String.valueOf(avgValue);
            rvNotificationCollapsed.setTextViewText(2131297204, lastPulseText);
            rvNotificationCollapsed.setTextViewText(2131297205, actionTitle);
            rvNotificationCollapsed.setTextViewText(2131297200, tempText);
            if (isShadeExpandable) {
                rvNotificationExpanded.setTextViewText(2131297204, lastPulseText);
                rvNotificationExpanded.setTextViewText(2131297205, actionTitle);
                rvNotificationExpanded.setTextViewText(2131297200, tempText);
            }
        } else {
            // With no readings, the time view is cleared and the value fields show "?".
            rvNotificationCollapsed.setTextViewText(2131297204, null);
            rvNotificationCollapsed.setTextViewText(2131297205, "?");
            rvNotificationCollapsed.setTextViewText(2131297200, "?");
            if (isShadeExpandable) {
                rvNotificationExpanded.setTextViewText(2131297204, null);
                rvNotificationExpanded.setTextViewText(2131297205, "?");
                rvNotificationExpanded.setTextViewText(2131297200, "?");
            }
        }
        // The collapsed chart is 224 by 64 dp with at most 4 value steps. The expanded chart is
        // 224 by 128 dp with up to 12.
        rvNotificationCollapsed.setImageViewBitmap(2131297202, PulseOnlineIntentService.drawChart(context, readingList, 224, 64, rangeMin, rangeMax, 4, calendar, notificationTimeFormat, stroke2xPixel, heightText, stroke4xPixel, halfHeightText, paintCornerPath, logoAppName, paintDashedPath, stroke18xPixel, paintChartLine));
        if (isShadeExpandable) {
            // Restores the calendar that the first drawChart call moved back while labelling
            // ticks.
            calendar.setTimeInMillis(currentTime);
            rvNotificationExpanded.setImageViewBitmap(2131297202, PulseOnlineIntentService.drawChart(context, readingList, 224, 128, rangeMin, rangeMax, 12, calendar, notificationTimeFormat, stroke2xPixel, heightText, stroke4xPixel, halfHeightText, paintCornerPath, logoAppName, paintDashedPath, stroke18xPixel, paintChartLine));
        }
        Intent onClickIntent4Activity = new Intent(context, PulseActivity.class);
        // Tapping the notification opens PulseActivity. FLAG_CANCEL_CURRENT replaces any earlier
        // pending intent made with request code 0.
        loadedNotificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, onClickIntent4Activity, PendingIntent.FLAG_CANCEL_CURRENT));
        return loadedNotificationBuilder.build();
    }

    /**
     * The tag and id must match the notify call in handleAction, or the posted notification would
     * stay.
     */
    public static void cancelNotification(Context context) {
        NotificationManagerCompat loadedNotificationHelper = NotificationManagerCompat.from(context);
        loadedNotificationHelper.cancel("NOTIFICATION_PULSE_ONLINE", 9998);
    }

    /**
     * Expects dataList newest first: index 0 sets the right edge of the time axis and the last
     * entry sets the left edge. Value labels are right-aligned at 18dp, the y axis sits at 22dp,
     * endPadding is the right margin, and the bottom band of text height plus 4dp holds the time
     * labels.
     */
    public static Bitmap drawChart(Context context, List<PulseReading> dataList, float widthDp, float heightDp, int rangeMin, int rangeMax, float ticks, Calendar calendar, java.text.DateFormat dateFormat, float endPadding, float heightText, float stroke4xPixel, float halfHeightText, Paint paintCornerPath, Paint paintText, Paint paintDashedPath, float stroke18xPixel, Paint paintChartLine) {
        Bitmap bitmap = Bitmap.createBitmap((int) UiUtils.dpToPx(widthDp), (int) UiUtils.dpToPx(heightDp), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float startPadding = UiUtils.dpToPx(22);
        float chartWidth = canvas.getWidth() - endPadding;
        float chartHeight = canvas.getHeight() - heightText - stroke4xPixel;
        // The sentinels are replaced by the first reading at or below 255 and at or above 0, so
        // the loop ends with the real minimum and maximum.
        int minDataValue = 255;
        int maxDataValue = 0;
        for (int i = 0, s = dataList.size(), rv; i < s; i++) {
            rv = dataList.get(i).getPulse();
            if (rv <= minDataValue)
                minDataValue = rv;
            if (rv >= maxDataValue)
                maxDataValue = rv;
        }
        // fall back to the configured range when there is no data
        if (minDataValue == 255)
            minDataValue = rangeMin;
        // Each bound falls back on its own. With no data at all, the axis spans the configured
        // range.
        if (maxDataValue == 0)
            maxDataValue = rangeMax;
        // Widens the range outward to whole tens: a minimum of 63 and a maximum of 118 become 60
        // and 120, giving 6 steps of 10.
        maxDataValue = (int) (Math.ceil(maxDataValue / 10f) * 10);
        minDataValue = (int) (Math.floor(minDataValue / 10f) * 10);
        float valueSteps = (maxDataValue - minDataValue) / 10f;
        // Stops a zero-height axis. If every reading is 70, both bounds round to 70, so the
        // maximum becomes 80 and there is 1 step.
        if (valueSteps < 1) {
            maxDataValue += 10;
            valueSteps += 1;
        }
        // Caps the number of gridlines at ticks. In the example, 6 steps with ticks 4 become 4
        // steps, and valueScale becomes 60 / 4 = 15 bpm per step.
        if (valueSteps > ticks) valueSteps = ticks;
        // Because the value span is always a multiple of ten, valueSteps is a whole number and the
        // loop below draws valueSteps + 1 labelled lines.
        float valueScale = (maxDataValue - minDataValue) / (valueSteps);
        // Vertical pixels between gridlines. Half a text height is left at the top so the highest
        // label is not clipped.
        float yInterval = (chartHeight - halfHeightText) / (valueSteps);
        canvas.drawLine(startPadding, 0, startPadding, chartHeight, paintCornerPath);
        int tempDataValue;
        float tempX, tempY;
        Path gridPath = new Path();
        paintText.setTextAlign(Paint.Align.RIGHT);
        paintDashedPath.setColor(UiUtils.getGridColor(context));
        // Line i sits at i * yInterval + heightText - halfHeightText. When i equals valueSteps,
        // this works out to exactly chartHeight, so the last gridline lies on the x axis.
        for (float i = 0; i <= valueSteps; i++) {
            // The label is truncated to an int. A span of 70 split into 4 steps gives 17.5 bpm per
            // step, so the label after 120 reads 102.
            tempDataValue = (int) (maxDataValue - i * valueScale);
            tempY = i * yInterval + heightText;
            canvas.drawText(LayoutUtils.appendValue(new StringBuilder(), tempDataValue, " "), stroke18xPixel, tempY, paintText);
            canvas.drawLine(stroke18xPixel, tempY - halfHeightText, startPadding, tempY - halfHeightText, paintCornerPath);
            gridPath.reset();
            gridPath.moveTo(startPadding + stroke4xPixel, tempY - halfHeightText);
            gridPath.lineTo(chartWidth, tempY - halfHeightText);
            // Even gridlines are drawn darker (alpha 80) and odd ones lighter (alpha 20), which
            // makes the steps easier to tell apart.
            if (i % 2 == 0) {
                paintDashedPath.setAlpha(80);
            } else {
                paintDashedPath.setAlpha(20);
            }
            canvas.drawPath(gridPath, paintDashedPath);
        }
        canvas.drawLine(startPadding, chartHeight, chartWidth, chartHeight, paintCornerPath);
        // A value v maps to halfHeightText + (max - v) * yValueScale. The maximum lands on the top
        // gridline and the minimum on the x axis.
        float yValueScale = (chartHeight - halfHeightText) / (maxDataValue - minDataValue);
        paintDashedPath.setColor(ColorResolver.getColor(context.getResources(), android.R.color.holo_red_dark, context.getTheme()));
        // The red limit lines are drawn only when the rounded axis reaches down to rangeMin or up
        // to rangeMax.
        if (minDataValue <= rangeMin) {
            tempY = halfHeightText + (maxDataValue - rangeMin) * yValueScale;
            gridPath.reset();
            gridPath.moveTo(startPadding + stroke4xPixel, tempY);
            gridPath.lineTo(chartWidth, tempY);
            canvas.drawPath(gridPath, paintDashedPath);
        }
        if (maxDataValue >= rangeMax) {
            tempY = halfHeightText + (maxDataValue - rangeMax) * yValueScale;
            gridPath.reset();
            gridPath.moveTo(startPadding + stroke4xPixel, tempY);
            gridPath.lineTo(chartWidth, tempY);
            canvas.drawPath(gridPath, paintDashedPath);
        }
        if (!dataList.isEmpty()) {
            // Two or more readings are needed to build a time scale. A single reading is centred
            // instead.
            if (dataList.size() > 1) {
                // Relies on newest-first order for both ends of the time span.
                long minTime = dataList.get(dataList.size() - 1).getTimestamp();
                long maxTime = dataList.get(0).getTimestamp();
                long targetMin = 5;
                long timelineMs = maxTime - minTime;
                // Horizontal pixels per millisecond. The oldest reading lands at startPadding plus
                // endPadding, and the newest lands at chartWidth.
                float xOffset = (chartWidth - (startPadding + endPadding)) / timelineMs;
                // The tick count comes from the span in minutes. Spans longer than 5 minutes use
                // 5, shorter ones use the number of readings, and exactly 5 stays 5. A 40 minute
                // span gives 5 intervals of 8 minutes each.
                long interval = (timelineMs / 60000);
                if (interval > targetMin) {
                    interval = targetMin;
                } else if (interval < targetMin) {
                    interval = dataList.size();
                }
                long intervalMs = timelineMs / interval;
                calendar.setTimeInMillis(maxTime);
                PulseReading tempItem;
                paintText.setTextAlign(Paint.Align.CENTER);
                // Starting at 1 skips the newest edge. With 5 intervals, four ticks are labelled
                // at 8, 16, 24 and 32 minutes before the newest reading.
                for (int i = 1; i < interval; i++) {
                    calendar.add(Calendar.MILLISECOND, (int) (-1 * intervalMs));
                    tempX = startPadding + endPadding + (calendar.getTimeInMillis() - minTime) * xOffset;
                    canvas.drawLine(tempX, chartHeight, tempX, chartHeight + stroke4xPixel, paintCornerPath);
                    canvas.drawText(dateFormat.format(calendar.getTime()), tempX, canvas.getHeight(), paintText);
                }
                gridPath.reset();
                boolean isFirstPoint = true;
                // Builds one path from the newest point to the oldest. The first point only moves
                // the pen, and every later point adds a segment.
                for (Iterator<PulseReading> it = dataList.iterator(); it.hasNext(); ) {
                    tempItem = it.next();
                    tempY = halfHeightText + (maxDataValue - tempItem.getPulse()) * yValueScale;
                    tempX = startPadding + endPadding + (tempItem.getTimestamp() - minTime) * xOffset;
                    if (isFirstPoint) {
                        isFirstPoint = false;
                        gridPath.moveTo(tempX, tempY);
                    } else {
                        gridPath.lineTo(tempX, tempY);
                    }
                }
                canvas.drawPath(gridPath, paintChartLine);
            } else {
                // A lone reading is placed halfway across the plot area, with its time under it.
                // It is drawn as a dot using the chart line's round 1.5dp stroke.
                PulseReading onlyPulseValue = dataList.get(0);
                paintText.setTextAlign(Paint.Align.CENTER);
                tempX = (chartWidth - startPadding) / 2f + startPadding;
                canvas.drawLine(tempX, chartHeight, tempX, chartHeight + stroke4xPixel, paintCornerPath);
                canvas.drawText(dateFormat.format(onlyPulseValue.getTimestamp()), tempX, canvas.getHeight(), paintText);
                canvas.drawPoint(tempX, halfHeightText + (maxDataValue - onlyPulseValue.getPulse()) * yValueScale, paintChartLine);
            }
        }
        return bitmap;
    }

    /**
     * Null intents, null actions and unknown actions do nothing. Any exception from the actions is
     * logged and swallowed, so a failed refresh never reaches the caller.
     */
    public static void handleAction(Context context, Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (action == null) return;
        try {
            MiBandPreferences settings = MiBandageApp.getSettings();
            switch (action) {
                case "hu.selronia.mibandage.action.NOTIFICATION_PULSE_ONLINE":
                    // The update action posts only when both preferences are on. Otherwise it
                    // cancels, so a refresh also clears a notification that is no longer wanted.
                    if (settings.getPulseInTime() && settings.getPulseNotificationShade()) {
                        final int rangeMin = (int) settings.getPulseValueMin();
                        final int rangeMax = (int) settings.getPulseValueMax();
                        NotificationManagerCompat loadedNotificationHelper = NotificationManagerCompat.from(context);
                        Notification loadedNotification = buildNotification(context, settings, rangeMin, rangeMax);
                        loadedNotificationHelper.notify("NOTIFICATION_PULSE_ONLINE", 9998, loadedNotification);
                    } else {
                        cancelNotification(context);
                    }
                    break;
                case "hu.selronia.mibandage.action.NOTIFICATION_PULSE_DISMISS":
                    // Clearing the preference makes later update requests cancel instead of
                    // posting again.
                    settings.setBoolean("pref_pulse_notification_shade", false);
                    cancelNotification(context);
                    break;
                case "hu.selronia.mibandage.action.NOTIFICATION_PULSE_SETTING":
                    // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                    // The original action is forwarded on the new intent.
                    intent = new Intent(context, PulseActivity.class);
                    intent.setAction(action);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    break;
            }
        } catch (Exception e) {
            MiBandageApp.logError("PulseOnlineIntentService.handleAction() ", e);
        }
    }

    /**
     * On Android O and later, when MiBandageUtils reports the device as dozing, the work goes to
     * ForegroundIntentService. Otherwise it is queued as job 998. If starting fails, queueing is
     * tried once more, and only the first exception is logged if that also fails.
     */
    public static void startServiceOrForeground(Context context, Intent intent) {
        final boolean isDozing = MiBandageUtils.isDeviceDozing(context);
        try {
            if (isDozing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Intent foreground = new Intent(context, ForegroundIntentService.class);
                // fillIn copies the action and other fields that are not set on the new intent.
                // putExtras then copies the extras, and the added tag extra is placed on the
                // foreground intent alongside them.
                foreground.fillIn(intent, Intent.FILL_IN_SELECTOR);
                foreground.putExtras(intent);
                foreground.putExtra("hu.selronia.mibandage.extra.INTENT_SERVICE_TAG", "TAG_PULSE_ONLINE_INTENT_SERVICE");
                context.startForegroundService(foreground);
            } else {
                JobIntentService.enqueueWork(context.getApplicationContext(), PulseOnlineIntentService.class, 998, intent);
            }
        } catch (Exception e0) {
            try {
                final PulseOnlineIntentService service = new PulseOnlineIntentService();
                JobIntentService.enqueueWork(context.getApplicationContext(), PulseOnlineIntentService.class, 998, intent);
            } catch (Exception e1) {
                MiBandageApp.logError("PulseOnlineIntentService.startServiceOrStartForegroundService() ", e0);
            }
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        // Wraps the base context with the saved locale, so strings resolved through this service
        // follow the app's language setting.
        super.attachBaseContext(MiBandageApp.applySavedLocale(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Applies the preferred theme, because buildNotification and drawChart resolve colours
        // through this context's theme.
        ThemeManager.applyThemeFromPreferences(this, MiBandageApp.getSettings());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs each enqueued intent on the work thread.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // Passes the service itself as the context, so the locale and theme set above apply to the
        // notification.
        handleAction(this, intent);
    }

    ////////////////////////////////////////////////////////////////////
    // COMPARATOR
    ////////////////////////////////////////////////////////////////////
    public static final Comparator<PulseReading> timeDescending = new Comparator<PulseReading>() {
        @Override
        public int compare(PulseReading o1, PulseReading o2) {
            // Negating Long.compareTo, which returns only -1, 0 or 1, orders readings newest
            // first. Equal timestamps compare as 0.
            return Long.valueOf(o1.getTimestamp()).compareTo(o2.getTimestamp()) * (-1);
        }
    };
}
