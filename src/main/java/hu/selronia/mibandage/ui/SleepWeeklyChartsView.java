/*
 * Draws a weekly sleep chart with four horizontal bands, each with an icon on the left, and seven
 * day columns along the bottom. Each day's value is plotted as a dot in the band and labelled
 * below the dot. Consecutive plotted dots are joined by lines. When mode is "PHASE" the bands show
 * phase durations; otherwise they show clock times as minutes of the day (get-up, sleep end, sleep
 * start, bedtime). Callers fill the public mode, range and sleepDataByDay fields, which onDraw
 * reads on each pass. The view shares one calendar between day-column setup and drawing, and uses
 * a second calendar to turn timestamps into minutes of the day.
 */
package hu.selronia.mibandage.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import hu.selronia.mibandage.R;
import androidx.appcompat.content.res.AppCompatResources;
import unnamed.SleepDay;
import unnamed.UiUtils;

public class SleepWeeklyChartsView extends AppCompatImageView {
    public float chartHeight;
    public float chartRight;

    /**
     * Each min/max pair is the value scale of one band. A value equal to max plots at the top of
     * the band and a value equal to min plots at the bottom of the value area.
     */
    public long sleepStartRangeMin, sleepStartRangeMax;
    public long sleepEndRangeMin, sleepEndRangeMax;
    public long deepSleepRangeMin, deepSleepRangeMax;
    public long lightSleepRangeMin, lightSleepRangeMax;
    public long awakeRangeMin, awakeRangeMax;
    public long getUpRangeMin, getUpRangeMax;
    public long bedtimeRangeMin, bedtimeRangeMax;

    public Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint emptyTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Follows the device's 12/24-hour setting and formats the clock-time labels when not in phase
     * mode.
     */
    public java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getContext());

    /**
     * Used in the constructor to build day columns and in onDraw to walk the current week. onDraw
     * resets it before each band.
     */
    public Calendar calendar = GregorianCalendar.getInstance();
    /**
     * Converts a single timestamp into an hour and minute without disturbing the week walk in
     * calendar.
     */
    public Calendar timeCalendar = GregorianCalendar.getInstance();

    public float thinStroke = UiUtils.dpToPx(1.0F);
    public float textPadding = UiUtils.dpToPx(2.0F);
    public float tickLength = UiUtils.dpToPx(4.0F);
    /**
     * Height of the shaded strip at the bottom of each band, where the value text sits.
     */
    public float labelHeight;
    public float valueOffset;
    public float pointOffset = UiUtils.dpToPx(5.0F);
    public float iconHalfHeight = UiUtils.dpToPx(8.0F);

    public float textSize = UiUtils.dpToPx(10.0F);

    public float bottomMargin = UiUtils.dpToPx(16.0F);
    public float rightMargin = UiUtils.dpToPx(22.0F);
    public float iconRight = UiUtils.dpToPx(20.0F);
    public float leftMargin = UiUtils.dpToPx(24.0F);

    public float chartLeft;
    public float chartTop;

    /**
     * Used as the scale of the fourth band in phase mode.
     */
    public long minSleepTimeInMillis;
    public long maxSleepTimeInMillis;

    public String[] dayLabels;
    /**
     * Maps a Calendar.DAY_OF_WEEK constant (SUNDAY=1 to SATURDAY=7) to a column 0..6, counted from
     * the locale's first day of the week.
     */
    public Map<Integer, Integer> dayIndexByCalendarDay;

    /**
     * Compared against "PHASE" on every draw. Any other value, including null, selects the
     * clock-time bands.
     */
    public String mode;

    public Drawable phaseDeepIcon;
    public Drawable phaseLightIcon;
    public Drawable phaseRemIcon;
    public Drawable phaseAwakeIcon;
    public Drawable deepIcon;
    public Drawable lightIcon;
    public Drawable remIcon;
    public Drawable awakeIcon;

    /**
     * Keyed by Calendar.DAY_OF_WEEK constants, the same keys as dayIndexByCalendarDay. A null or
     * empty map draws the missing-data text instead of the bands.
     */
    public Map<Integer, SleepDay> sleepDataByDay;

    /**
     * Sets up the paints, icons and day-column map once. Layout values that depend on the canvas
     * size are computed later, in onDraw.
     */
    public SleepWeeklyChartsView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        linePaint.setColor(UiUtils.getPrimaryColor(getContext()));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.BUTT);
        linePaint.setStrokeJoin(Paint.Join.MITER);
        linePaint.setStrokeWidth(thinStroke);

        pointPaint.setColor(UiUtils.getAccentColor(getContext()));
        pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pointPaint.setStrokeCap(Paint.Cap.ROUND);
        pointPaint.setStrokeJoin(Paint.Join.ROUND);
        pointPaint.setStrokeWidth(tickLength);

        fillPaint.setColor(UiUtils.getHighlightColor(getContext()));
        fillPaint.setStyle(Paint.Style.FILL);
        // Alpha 10 of 255 gives a faint tint for the band strips.
        fillPaint.setAlpha(10);

        labelPaint.setColor(UiUtils.getTextColor(getContext()));
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setTextSize(textSize);

        valuePaint.setColor(UiUtils.getAccentColor(getContext()));
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setHinting(Paint.HINTING_ON);
        valuePaint.setTextSize(textSize);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        
        emptyTextPaint.setColor(UiUtils.getPrimaryColor(getContext()));
        emptyTextPaint.setStyle(Paint.Style.FILL);
        emptyTextPaint.setTextAlign(Paint.Align.CENTER);
        emptyTextPaint.setHinting(Paint.HINTING_ON);
        emptyTextPaint.setTextSize(bottomMargin);
        emptyTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));

        phaseDeepIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_miband5_deepsleep);
        phaseLightIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_miband5_lightsleep);
        phaseRemIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_miband5_rem);
        phaseAwakeIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_miband5_wakesleep);
        deepIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_bedtime_24px);
        lightIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_light_24px);
        remIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_sun_24px);
        awakeIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_alarm_24px);
        
        dayLabels = UiUtils.getDayNames();

        dayIndexByCalendarDay = new HashMap<>(7);
        // The hour is set to its minimum so that stepping seven days from the week's first day
        // visits each weekday once. With a Monday start this gives MONDAY→0 … SUNDAY→6.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        for (int i = 0; i < 7; i++) {
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            dayIndexByCalendarDay.put(day, i);
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        Rect textBounds = new Rect();
        // Measures digit glyph height to size the value strip, adding 8dp of padding.
        labelPaint.getTextBounds("0123456789", 0, 9, textBounds);
        labelHeight = textBounds.height() + UiUtils.dpToPx(8.0F);
        valueOffset = tickLength;

        chartLeft = UiUtils.dpToPx(28.0F);
        chartTop = thinStroke;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        boolean isPhaseMode = "PHASE".equals(mode);

        // The bottom margin leaves room for the day labels below the x axis.
        chartHeight = canvas.getHeight() - bottomMargin;
        chartRight = canvas.getWidth() - rightMargin;

        final int rowCount = 4;

        //category labels
        canvas.drawLine(chartLeft, thinStroke, chartLeft, chartHeight, linePaint);
        // The area from chartTop to chartHeight splits into four equal bands. For example,
        // chartHeight 161 and chartTop 1 give a gridStep of 40.
        float gridStep = (chartHeight - chartTop) / rowCount;
        // This is the vertical room for plotted points, left after the label strip and one text
        // height are taken from the band.
        float valuesHeight = gridStep - labelHeight - textSize;

        for (int i = 0; i < rowCount; i++) {
            float rowY = chartTop + (i + 1) * gridStep;
            canvas.drawLine(leftMargin, rowY, chartLeft, rowY, linePaint);

            Drawable icon = null;
            switch (i) {
                case 0:
                    icon = isPhaseMode ? phaseDeepIcon : deepIcon;
                    break;
                case 1:
                    icon = isPhaseMode ? phaseLightIcon : lightIcon;
                    break;
                case 2:
                    icon = isPhaseMode ? phaseRemIcon : remIcon;
                    break;
                case 3:
                    icon = isPhaseMode ? phaseAwakeIcon : awakeIcon;
                    break;
            }
            // The icon is centred vertically in its band, iconHalfHeight above and below the
            // band's midpoint, and horizontally spans from tickLength to iconRight.
            icon.setBounds((int) tickLength, (int) (rowY - gridStep / 2 - iconHalfHeight), (int) iconRight, (int) (rowY - gridStep / 2 + iconHalfHeight));
            icon.draw(canvas);
        }

        canvas.drawLine(chartLeft, chartHeight, chartRight, chartHeight, linePaint);

        // The x axis is split into seven equal day columns.
        float labelStep = (chartRight - chartLeft) / 7;

        //day labels
        labelPaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextAlign(Paint.Align.CENTER);

        if (dayLabels != null) {
            for (int i = 0; i < 7; i++) {
                // This is the right edge of column i. A tick is drawn there for every column
                // except the last, whose right edge is chartRight.
                float dayCenterX = chartLeft + (i + 1) * labelStep;

                if (i != 6) {
                    canvas.drawLine(dayCenterX, chartHeight, dayCenterX, chartHeight + tickLength, linePaint);
                }

                // Subtracting half a step centres the label in its column, the same x that points
                // use.
                canvas.drawText(dayLabels[i], dayCenterX - labelStep / 2, canvas.getHeight() - textPadding, labelPaint);
            }
        }

        //category sections and containers
        if (sleepDataByDay != null && !sleepDataByDay.isEmpty()) {
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                float rowY = chartTop + (rowIndex + 1) * gridStep;
                // The shaded strip and its two border lines frame the value text at the bottom of
                // the band.
                canvas.drawRect(chartLeft, rowY - labelHeight, chartRight, rowY, fillPaint);
                canvas.drawLine(leftMargin, rowY, chartRight, rowY, linePaint);
                canvas.drawLine(leftMargin, rowY - labelHeight, chartRight, rowY - labelHeight, linePaint);

                //draw points and lines
                float prevPointX = -1;
                float prevPointY = -1;

                // The walk restarts at the current week's first day for each band, so all four
                // bands visit days in the same order.
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

                for (int i = 1; i <= 7; i++) {
                    int day = calendar.get(Calendar.DAY_OF_WEEK);
                    // Days with no entry are skipped, so the line joins the nearest days that have
                    // data on either side of a gap.
                    SleepDay sleepDay = sleepDataByDay.get(day);

                    if (sleepDay != null) {
                        long timeInMinutes = 0;
                        long maxValue = 0;
                        long minValue = 0;
                        String formattedValue = "";

                        switch (rowIndex) {
                            case 0:
                                if (isPhaseMode) {
                                    timeInMinutes = sleepDay.timeSleepDeepSleepInMillis;
                                    minValue = deepSleepRangeMin;
                                    maxValue = deepSleepRangeMax;
                                    formattedValue = sleepDay.formatDeepSleep(getContext());
                                } else {
                                    timeCalendar.setTimeInMillis(sleepDay.timeGetUp);
                                    // Only hour and minute are kept, so 07:30 on any date becomes
                                    // 450 and days line up on one time-of-day scale.
                                    timeInMinutes = timeCalendar.get(Calendar.HOUR_OF_DAY) * 60L + timeCalendar.get(Calendar.MINUTE);
                                    minValue = getUpRangeMin;
                                    maxValue = getUpRangeMax;
                                    formattedValue = timeFormat.format(sleepDay.timeGetUp);
                                }
                                break;
                            case 1:
                                if (isPhaseMode) {
                                    timeInMinutes = sleepDay.timeSleepLightSleepInMillis;
                                    minValue = lightSleepRangeMin;
                                    maxValue = lightSleepRangeMax;
                                    formattedValue = sleepDay.formatLightSleep(getContext());
                                } else {
                                    timeCalendar.setTimeInMillis(sleepDay.timeSleepEnd);
                                    timeInMinutes = timeCalendar.get(Calendar.HOUR_OF_DAY) * 60L + timeCalendar.get(Calendar.MINUTE);
                                    minValue = sleepEndRangeMin;
                                    maxValue = sleepEndRangeMax;
                                    formattedValue = timeFormat.format(sleepDay.timeSleepEnd);
                                }
                                break;
                            case 2:
                                if (isPhaseMode) {
                                    timeInMinutes = sleepDay.getTotalSleepMillis();
                                    minValue = awakeRangeMin;
                                    maxValue = awakeRangeMax;
                                    formattedValue = sleepDay.formatTotalSleep(getContext());
                                } else {
                                    timeCalendar.setTimeInMillis(sleepDay.timeSleepStartSleepData);
                                    timeInMinutes = timeCalendar.get(Calendar.HOUR_OF_DAY) * 60L + timeCalendar.get(Calendar.MINUTE);
                                    minValue = sleepStartRangeMin;
                                    maxValue = sleepStartRangeMax;
                                    formattedValue = timeFormat.format(sleepDay.timeSleepStartSleepData);
                                }
                                break;
                            case 3:
                                if (isPhaseMode) {
                                    timeInMinutes = sleepDay.getTimeInBedMillis();
                                    minValue = minSleepTimeInMillis;
                                    maxValue = maxSleepTimeInMillis;
                                    formattedValue = sleepDay.formatTimeInBed(getContext());
                                } else {
                                    timeCalendar.setTimeInMillis(sleepDay.timeGoToBedSleepData);
                                    timeInMinutes = timeCalendar.get(Calendar.HOUR_OF_DAY) * 60L + timeCalendar.get(Calendar.MINUTE);
                                    minValue = bedtimeRangeMin;
                                    maxValue = bedtimeRangeMax;
                                    formattedValue = timeFormat.format(sleepDay.timeGoToBedSleepData);
                                }
                                break;
                        }

                        // Pixels per unit of value. For example, a range of 360..480 over a
                        // valuesHeight of 60 gives 0.5.
                        float actualHeight = valuesHeight / (maxValue - minValue);

                        // Larger values sit higher. Continuing the example, 420 lands 30px below
                        // the band top plus pointOffset, and a value of 480 sits just pointOffset
                        // below the band top.
                        float pointY = rowY - gridStep + pointOffset + actualHeight * (maxValue - timeInMinutes);
                        // The column comes from the day-of-week map, so the point lands in the
                        // centre of that day's column whatever the locale's week start is.
                        float pointX = chartLeft + (dayIndexByCalendarDay.get(day) + 1) * labelStep - labelStep / 2;

                        canvas.drawPoint(pointX, pointY, pointPaint);

                        if (prevPointX != -1) {
                            canvas.drawLine(prevPointX, prevPointY, pointX, pointY, linePaint);
                        }

                        // The value text sits centred under its point, inside the band's bottom
                        // strip.
                        canvas.drawText(formattedValue, pointX, rowY - valueOffset, valuePaint);

                        prevPointY = pointY;
                        prevPointX = pointX;
                    }

                    // Advancing by date moves to the next weekday. The seven iterations cover one
                    // full week.
                    calendar.add(Calendar.DATE, 1);
                }
            }
        } else {
            Rect emptyTextBounds = new Rect();
            // The bounds are measured so the text can be centred vertically using exactCenterY,
            // which is negative above the baseline.
            emptyTextPaint.getTextBounds(getContext().getString(R.string.missing_data), 0, 3, emptyTextBounds);
            canvas.drawText(getContext().getString(R.string.missing_data), chartLeft + (chartRight - chartLeft) / 2, chartHeight / 2 - emptyTextBounds.exactCenterY(), emptyTextPaint);
        }
    }

    /**
     * Sets the top of the scale for the fourth band in phase mode. Callers must trigger a redraw
     * for the change to show.
     */
    public void setMaxSleepTimeInMillis(long maxSleepTimeInMillis) {
        this.maxSleepTimeInMillis = maxSleepTimeInMillis;
    }
}
