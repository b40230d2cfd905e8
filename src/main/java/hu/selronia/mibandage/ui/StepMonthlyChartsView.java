/*
 * Draws a month of daily activity values (steps, distance or calories) onto the view's canvas in
 * one of two layouts picked by viewMode. The CALENDAR layout gives one row per week, each with a
 * small line chart, a weekly total and day-of-month labels. The other layout plots one point per
 * day across the month against a ten-division Y scale. Callers supply data through the setters and
 * public fields, and onDraw reads all of it on every pass. Two shared Calendar instances and one
 * Formatter over a shared StringBuilder are reused across draws, so every format call clears the
 * builder first.
 */
package hu.selronia.mibandage.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import hu.selronia.mibandage.R;
import unnamed.ActivityPeriod;
import unnamed.ColorResolver;
import unnamed.LayoutUtils;
import unnamed.MonthPeriodModel;
import unnamed.UiUtils;

/**
 * Because it extends AppCompatImageView, super.onDraw paints any image first and the chart is
 * drawn over it.
 */
public class StepMonthlyChartsView extends AppCompatImageView {

    /**
     * Used for both axes, tick marks, week row borders and the segments that join consecutive data
     * points.
     */
    public Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The stroke width of dashSize with round caps is what gives each data dot its visible size,
     * whether it is drawn with drawPoint or as a zero-size oval in linePath.
     */
    public Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dashed line that marks the currentStepValue level.
     */
    public Paint limitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dashed grid lines; COMPACT changes its alpha per line, so the alpha left over from the last
     * draw varies.
     */
    public Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fill for the label strip at the bottom of each CALENDAR week row.
     */
    public Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Alignment and alpha are changed during onDraw and reset at its start, because each draw ends
     * with them set to CENTER and possibly alpha 100.
     */
    public Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Used only for the no-data message.
     */
    public Paint emptyTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Fixed at 36dp in the constructor, while chartRight and chartBottom are recomputed from the
     * canvas size on each draw.
     */
    public float chartLeft;
    public float chartRight;
    public float chartBottom;
    /**
     * Set to thinStroke, but COMPACT swaps it for textSize during its draw.
     */
    public float topMargin;

    public float labelPadding;
    /**
     * Height of the digit glyphs plus labelPadding; it is the height of each label strip inside a
     * CALENDAR row.
     */
    public float labelHeight;
    /**
     * Equals dashSize; labels are drawn this far above the line they belong to.
     */
    public float baselineOffset;
    public float dashSize;

    public Drawable iconDrawable;
    public float iconWidth;

    /**
     * Reused for grid segments in COMPACT and for the collected dot ovals, so it is reset before
     * each use.
     */
    public Path linePath = new Path();
    public float thinStroke;
    /**
     * Downward shift of each week's mini chart from the row top, and of the goal line with it.
     */
    public float markerOffset;

    /**
     * When null, onDraw shows only the no-data text; otherwise its timeStart, timeEnd, 1-based
     * month and weekCounter drive the layout.
     */
    public MonthPeriodModel monthPeriodModel;
    /**
     * Only "STEP", "DISTANCE" and "CALORIE" produce values; any other string gives empty labels
     * and zero heights.
     */
    public String valueType;
    /**
     * "IMPERIAL" shows distances in miles; any other value shows the raw distance.
     */
    public String unitSystem;
    /**
     * "CALENDAR" selects the week grid; every other value falls to the compact chart.
     */
    public String viewMode;
    /**
     * Looked up by the exact millisecond instant reached by stepping a Calendar one day at a time,
     * so a key at any other time of day is never found.
     */
    public Map<Long, ActivityPeriod> dayActivityModels;
    /**
     * These three maps are keyed by Calendar WEEK_OF_YEAR.
     */
    public Map<Integer, ActivityPeriod> weekSumActivityModels;
    public Map<Integer, ActivityPeriod> weekAvgActivityModels;
    public Map<Integer, ActivityPeriod> weekMinActivityModels;
    /**
     * Maps Calendar DAY_OF_WEEK to a column 0 to 6 counted from the locale's first day of week;
     * with Monday first, MONDAY maps to 0 and SUNDAY to 6.
     */
    public Map<Integer, Integer> dayOfWeekIndex;
    /**
     * Together with monthStepMaxValue this sets the step range of each CALENDAR week chart.
     */
    public int monthStepMinValue;
    public int monthStepMaxValue;
    /**
     * Seven names in column order; when null, the bottom day-name labels are skipped.
     */
    public String[] dayNames;
    /**
     * Goal level: drawn as the dashed limit line, and in CALENDAR it also raises the scale top so
     * the line stays inside the row.
     */
    public int currentStepValue;

    public float smallPadding;
    public float textSize;
    public float bottomPadding;
    public float leftMargin;

    public StringBuilder formatBuilder = new StringBuilder();
    /**
     * Writes into formatBuilder, so format(...).toString() returns everything in the builder; that
     * is why setLength(0) precedes every call.
     */
    public Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    /**
     * Shared for building dayOfWeekIndex, for the locale's first day of week and for walking days
     * in onDraw, so its position is reset before each walk.
     */
    public Calendar calendar = GregorianCalendar.getInstance();
    /**
     * Walks back one week per CALENDAR row, starting from timeEnd.
     */
    public Calendar weekCalendar = GregorianCalendar.getInstance();

    /**
     * True on API 23 and newer, where dots are gathered in linePath; older versions draw each dot
     * with drawPoint.
     */
    public boolean supportsOval;

    /**
     * Sets up sizes, paints and the weekday column map once, so onDraw only needs data and the
     * canvas size.
     */
    public StepMonthlyChartsView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            supportsOval = true;
        }
        // All spacing is given in dp here and converted once through UiUtils.dpToPx.
        thinStroke = UiUtils.dpToPx(1f);
        smallPadding = UiUtils.dpToPx(2f);
        dashSize = UiUtils.dpToPx(4f);
        markerOffset = UiUtils.dpToPx(5f);
        labelPadding = UiUtils.dpToPx(8f);
        textSize = UiUtils.dpToPx(10f);
        bottomPadding = UiUtils.dpToPx(16f);
        iconWidth = UiUtils.dpToPx(24f);
        leftMargin = UiUtils.dpToPx(32f);

        int foregroundPrimary = UiUtils.getPrimaryColor(getContext());
        int accentColor = UiUtils.getAccentColor(getContext());

        axisPaint.setColor(foregroundPrimary);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeCap(Paint.Cap.BUTT);
        axisPaint.setStrokeJoin(Paint.Join.MITER);
        axisPaint.setStrokeWidth(thinStroke);

        pointPaint.setColor(accentColor);
        pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pointPaint.setStrokeCap(Paint.Cap.ROUND);
        pointPaint.setStrokeJoin(Paint.Join.ROUND);
        pointPaint.setStrokeWidth(dashSize);

        limitPaint.setColor(ColorResolver.getColor(getResources(), android.R.color.holo_red_dark, null));
        limitPaint.setStyle(Paint.Style.STROKE);
        limitPaint.setStrokeCap(Paint.Cap.BUTT);
        limitPaint.setStrokeWidth(thinStroke);
        // Pattern of dashSize on and dashSize off, starting at phase 0.
        limitPaint.setPathEffect(new DashPathEffect(new float[]{dashSize, dashSize}, 0));

        gridPaint.setColor(UiUtils.getGridColor(getContext()));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeCap(Paint.Cap.BUTT);
        gridPaint.setStrokeWidth(thinStroke);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{dashSize, dashSize}, 0));

        barPaint.setColor(UiUtils.getHighlightColor(getContext()));
        barPaint.setStyle(Paint.Style.FILL);
        // Alpha is set after setColor because setColor also replaces the alpha; 10 of 255 leaves
        // only a faint tint.
        barPaint.setAlpha(10);

        labelPaint.setColor(UiUtils.getTextColor(getContext()));
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setTextSize(textSize);

        valuePaint.setColor(accentColor);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setHinting(Paint.HINTING_ON);
        valuePaint.setTextSize(textSize);
        valuePaint.setTextAlign(Paint.Align.CENTER);

        emptyTextPaint.setColor(foregroundPrimary);
        emptyTextPaint.setStyle(Paint.Style.FILL);
        emptyTextPaint.setTextAlign(Paint.Align.CENTER);
        emptyTextPaint.setHinting(Paint.HINTING_ON);
        emptyTextPaint.setTextSize(UiUtils.dpToPx(16f));
        emptyTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));

        // Drawn beside each CALENDAR weekly total.
        iconDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_favorite_18dp);

        dayOfWeekIndex = new HashMap<>(7);
        // Moves to the locale's first day of week, then each add of one day visits the next
        // weekday, so the seven steps assign columns 0 to 6 with each weekday once.
        calendar.set(GregorianCalendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.set(GregorianCalendar.HOUR_OF_DAY, calendar.getActualMinimum(GregorianCalendar.HOUR_OF_DAY));
        for (int i = 0; i < 7; i++) {
            dayOfWeekIndex.put(calendar.get(GregorianCalendar.DAY_OF_WEEK), i);
            calendar.add(GregorianCalendar.DAY_OF_WEEK, 1);
        }

        Rect labelBounds = new Rect();
        // Measures digit glyphs so that labelHeight fits the numeric labels.
        labelPaint.getTextBounds("0123456789", 0, 9, labelBounds);

        labelHeight = labelBounds.height() + labelPadding;
        baselineOffset = dashSize;

        // Leaves room left of the Y axis for labels drawn right-aligned at leftMargin, which is
        // 32dp.
        chartLeft = UiUtils.dpToPx(36f);
        topMargin = thinStroke;
    }

    /**
     * Each call redraws everything from the current fields; only the CALENDAR and compact branches
     * read the data maps.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The message is centred between chartLeft and chartRight, and subtracting
        // bounds.exactCenterY puts the text's vertical centre at half of chartBottom.
        if (monthPeriodModel == null) {
            chartBottom = canvas.getHeight() - bottomPadding;
            chartRight = canvas.getWidth() - smallPadding;
            Rect bounds = new Rect();
            emptyTextPaint.getTextBounds(getContext().getString(R.string.no_data), 0, 3, bounds);
            canvas.drawText(getContext().getString(R.string.no_data),
                    chartLeft + ((chartRight - chartLeft) / 2),
                    chartBottom / 2 - bounds.exactCenterY(), emptyTextPaint);
            return;
        }

        // Grids, data points and day values need a non-empty day map, while axes and week numbers
        // are drawn either way.
        boolean hasData = false;
        if (dayActivityModels != null && !dayActivityModels.isEmpty()) {
            hasData = true;
        }

        labelPaint.setAlpha(255);
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        valuePaint.setAlpha(255);
        valuePaint.setTextAlign(Paint.Align.RIGHT);

        // Recomputed on every draw so a size change moves the right and bottom edges.
        chartBottom = canvas.getHeight() - bottomPadding;
        chartRight = canvas.getWidth() - smallPadding;

        // Y axis.
        canvas.drawLine(chartLeft, thinStroke, chartLeft, chartBottom, axisPaint);
        // X axis.
        canvas.drawLine(chartLeft, chartBottom, chartRight, chartBottom, axisPaint);

        switch (viewMode) {
            case "CALENDAR": {

                // Draw grid and data.

                float weekCount = monthPeriodModel.weekCounter + 1;
                // For example, chartBottom 500, topMargin 1 and 5 weeks give rows of 99.8px.
                float rowHeight = (chartBottom - topMargin) / weekCount;
                // What is left after two label strips and one text line is the height of the
                // week's line chart.
                float rowChartHeight = rowHeight - labelHeight - labelHeight - textSize;
                int stepLimit = Math.max(currentStepValue, monthStepMaxValue);
                // Pixels per step; when stepLimit equals monthStepMinValue the float division
                // gives infinity and the scale falls back to the whole 0 to stepLimit range. With
                // a height of 60, limit 10000 and min 4000 it is 0.01px per step.
                float stepSizeY = rowChartHeight / (stepLimit - monthStepMinValue);
                if (Float.isInfinite(stepSizeY)) {
                    stepSizeY = rowChartHeight / stepLimit;
                }

                // Seven equal columns between the Y axis and the right edge.
                float dayWidth = (chartRight - chartLeft) / 7f;

                // Starting at timeEnd and stepping back means the top row shows the last week and
                // lower rows show earlier weeks.
                weekCalendar.setTimeInMillis(monthPeriodModel.timeEnd);

                // Maps week-of-year to row index; it is filled only when there is data, and the
                // later day-label pass reads it.
                SparseIntArray weekNumIndex = new SparseIntArray((int) weekCount);
                int firstDayOfWeek = calendar.getFirstDayOfWeek();
                for (int weekIndex = 0; weekIndex < weekCount; weekIndex++) {
                    // Bottom edge of this row, so the row spans from rowPositionY minus rowHeight
                    // to rowPositionY.
                    float rowPositionY = topMargin + ((weekIndex + 1) * rowHeight);
                    int weekOfYear = weekCalendar.get(GregorianCalendar.WEEK_OF_YEAR);
                    if (hasData) {
                        // Draw background.
                        canvas.drawRect(chartLeft, rowPositionY - labelHeight, chartRight, rowPositionY, barPaint);

                        // Draw actual period grid lines: bottom and label background top.
                        canvas.drawLine(leftMargin, rowPositionY, chartRight, rowPositionY, axisPaint);
                        canvas.drawLine(leftMargin, rowPositionY - labelHeight, chartRight, rowPositionY - labelHeight, axisPaint);

                        weekNumIndex.put(weekOfYear, weekIndex);

                        ActivityPeriod weekStepPeriod = weekSumActivityModels.get(weekOfYear);
                        // A week's totals and chart are drawn only when the average map has an
                        // entry for it; the sum entry for the same week is then read without a
                        // null check, so both maps must share that key.
                        if (weekAvgActivityModels.get(weekOfYear) != null) {
                            // Its timeStart picks which week the day walk below covers.
                            ActivityPeriod weekStepMinPeriod = weekMinActivityModels.get(weekOfYear);

                            String activityValue = "";
                            switch (valueType) {
                                case "STEP":
                                    final float totalWeekSteps = weekStepPeriod.step;
                                    formatBuilder.setLength(0);
                                    // Grouping separators follow the default locale; 52345.6 steps
                                    // rounds to 52346 and prints as "52,346" with a comma
                                    // separator.
                                    activityValue = formatter.format("%1$,d", Math.round(totalWeekSteps)).toString();
                                    break;
                                case "DISTANCE":
                                    final float totalWeekDistance = weekStepPeriod.distance;
                                    switch (unitSystem) {
                                        case "IMPERIAL":
                                            formatBuilder.setLength(0);
                                            // Meters-to-miles factor with two decimals, so 10000
                                            // becomes "6.21".
                                            activityValue = formatter.format("%1$,.2f", (totalWeekDistance) * 0.0006213711f).toString();
                                            break;
                                        case "METRIC":
                                        default:
                                            formatBuilder.setLength(0);
                                            activityValue = formatter.format("%1$,d", Math.round(totalWeekDistance)).toString();
                                            break;
                                    }
                                    break;
                                case "CALORIE":
                                    final float totalWeekCalorie = weekStepPeriod.calorie;
                                    formatBuilder.setLength(0);
                                    activityValue = formatter.format("%1$,d", Math.round(totalWeekCalorie)).toString();
                                    break;
                                default:
                                    break;
                            }
                            // Drawn right-aligned at leftMargin, dashSize above the strip line,
                            // because valuePaint was set to RIGHT at the start of the draw.
                            canvas.drawText(activityValue, leftMargin, rowPositionY - labelHeight - baselineOffset, valuePaint);

                            // The icon spans 8dp to 24dp horizontally, is 16dp tall and sits one
                            // labelHeight above the weekly value's baseline.
                            iconDrawable.setBounds((int) labelPadding,
                                    (int) (rowPositionY - labelHeight - labelHeight - baselineOffset - bottomPadding),
                                    (int) iconWidth,
                                    (int) (rowPositionY - labelHeight - labelHeight - baselineOffset));
                            iconDrawable.draw(canvas);

                            if (weekStepMinPeriod != null) {
                                calendar.setTimeInMillis(weekStepMinPeriod.timeStart);
                                // Moving to the first day of the same week makes the seven-day
                                // walk below run in column order.
                                calendar.set(GregorianCalendar.DAY_OF_WEEK, firstDayOfWeek);
                                linePath.reset();
                                // -1 means no earlier dot yet, so no joining segment is drawn
                                // before the first one.
                                float lastPositionY = -1;
                                float lastPositionX = -1;
                                for (int i = 0; i < 7; i++) {
                                    // Days with no entry are skipped, and the next dot is joined
                                    // straight to the last one drawn, bridging the gap.
                                    ActivityPeriod dayPeriod = dayActivityModels.get(calendar.getTimeInMillis());

                                    if (dayPeriod != null) {
                                        // Higher values sit higher: with stepLimit 10000, 6000
                                        // steps and 0.01px per step the dot lands 40px plus
                                        // markerOffset below the row top.
                                        float positionY = (stepLimit - dayPeriod.step) * stepSizeY + (rowPositionY - rowHeight + markerOffset);
                                        // Centre of column c, which is chartLeft plus (c + 0.5)
                                        // times dayWidth.
                                        float positionX = chartLeft +
                                                ((dayOfWeekIndex.get(calendar.get(GregorianCalendar.DAY_OF_WEEK)) + 1) * dayWidth)
                                                - (dayWidth / 2f);
                                        if (supportsOval) {
                                            // Each dot is a zero-size oval in one shared path,
                                            // stroked once after the loop.
                                            linePath.addOval(new RectF(positionX, positionY, positionX, positionY), Path.Direction.CW);
                                            if (lastPositionX == -1) {
                                                linePath.setLastPoint(positionX, positionY);
                                            }
                                        } else {
                                            canvas.drawPoint(positionX, positionY, pointPaint);
                                        }
                                        if (lastPositionX != -1) {
                                            // The segment uses axisPaint; in oval mode the dots
                                            // are drawn afterwards and cover the line ends.
                                            canvas.drawLine(lastPositionX, lastPositionY, positionX, positionY, axisPaint);
                                        }
                                        lastPositionX = positionX;
                                        lastPositionY = positionY;
                                    }
                                    calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
                                }
                                // Stays empty in drawPoint mode, so nothing more is drawn there.
                                if (!linePath.isEmpty()) {
                                    canvas.drawPath(linePath, pointPaint);
                                }
                                // Uses the same Y formula as the dots, so the line lines up with a
                                // day that reached exactly the goal.
                                if (currentStepValue > monthStepMinValue) {
                                    float markerPositionY = (stepLimit - currentStepValue) * stepSizeY +
                                            (rowPositionY - rowHeight + markerOffset);
                                    canvas.drawLine(chartLeft + dashSize, markerPositionY, chartRight, markerPositionY, limitPaint);
                                }
                            }
                        }
                    }

                    // Every row shows its week number in the bottom strip, even without data.
                    canvas.drawText(String.valueOf(weekOfYear), leftMargin, rowPositionY - baselineOffset, labelPaint);

                    // Steps back one week for the next row down.
                    weekCalendar.add(GregorianCalendar.WEEK_OF_YEAR, -1);
                }

                // Day of week column lines + Label.
                labelPaint.setTextAlign(Paint.Align.CENTER);
                valuePaint.setTextAlign(Paint.Align.CENTER);
                if (dayNames != null) {
                    for (int weekDay = 0; weekDay < 7; weekDay++) {
                        float positionX = chartLeft + ((weekDay + 1) * dayWidth);
                        // The tick after the last column would sit on the right edge, so it is
                        // left out.
                        if (weekDay != 6) {
                            canvas.drawLine(positionX, chartBottom, positionX, chartBottom + dashSize, axisPaint);
                        }
                        canvas.drawText(dayNames[weekDay], positionX - (dayWidth / 2),
                                canvas.getHeight() - smallPadding, labelPaint);
                    }
                }

                if (hasData) {
                    // Walks every day from timeStart to timeEnd inclusive and places each in the
                    // cell given by its week row and weekday column.
                    calendar.setTimeInMillis(monthPeriodModel.timeStart);
                    while (calendar.getTimeInMillis() <= monthPeriodModel.timeEnd) {
                        ActivityPeriod dayPeriod = dayActivityModels.get(calendar.getTimeInMillis());
                        // SparseIntArray.get returns 0 for an unknown week, which is the top row.
                        float rowPositionY = topMargin + ((weekNumIndex.get(calendar.get(GregorianCalendar.WEEK_OF_YEAR)) + 1) * rowHeight);
                        int dayOfMonth = calendar.get(GregorianCalendar.DAY_OF_MONTH);
                        int weekDay = calendar.get(GregorianCalendar.DAY_OF_WEEK);
                        float positionX = chartLeft +
                                ((dayOfWeekIndex.get(weekDay) + 1) * dayWidth)
                                - (dayWidth / 2f);
                        // X axis label
                        if (calendar.get(GregorianCalendar.MONTH) + 1 == monthPeriodModel.month) {
                            valuePaint.setAlpha(255);
                            labelPaint.setAlpha(255);
                        } else {
                            valuePaint.setAlpha(100);
                            labelPaint.setAlpha(100);
                        }
                        if (dayPeriod != null) {
                            String activityValue = "";
                            switch (valueType) {
                                case "STEP":
                                    // Value label
                                    final float dayStepCount = dayPeriod.step;
                                    formatBuilder.setLength(0);
                                    activityValue = formatter.format("%1$,d", Math.round(dayStepCount)).toString();
                                    break;
                                case "DISTANCE":
                                    // Value label
                                    switch (unitSystem) {
                                        case "IMPERIAL":
                                            final float dayDistanceCountImperial = dayPeriod.distance;
                                            formatBuilder.setLength(0);
                                            activityValue = formatter.format("%1$,.2f", (dayDistanceCountImperial) * 0.0006213711f).toString();
                                            break;
                                        case "METRIC":
                                        default:
                                            final float dayDistanceCountMetric = dayPeriod.distance;
                                            formatBuilder.setLength(0);
                                            activityValue = formatter.format("%1$,d", Math.round(dayDistanceCountMetric)).toString();
                                            break;
                                    }
                                    break;
                                case "CALORIE":
                                    // Value label
                                    final float dayCalorieCount = dayPeriod.calorie;
                                    formatBuilder.setLength(0);
                                    activityValue = formatter.format("%1$,d", Math.round(dayCalorieCount)).toString();
                                    break;
                                default:
                                    break;
                            }
                            // The value sits just above the strip that holds the day number.
                            canvas.drawText(activityValue, positionX, rowPositionY - labelHeight - baselineOffset, valuePaint);
                        }
                        canvas.drawText(String.valueOf(dayOfMonth), positionX, rowPositionY - baselineOffset, labelPaint);
                        calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
                    }
                }
                break;
            }
            case "COMPACT":
            default: {
                // maxValue is the peak of the chosen measure and maxStepValue the peak step count;
                // both start at 0, which is also the chart floor.
                float maxValue = 0;
                int maxStepValue = 0;
                // COMPACT uses textSize as topMargin for this draw and restores the previous value
                // at the end, so a later CALENDAR draw keeps its own top margin.
                float savedTopMargin = topMargin;
                topMargin = textSize;
                String axisLabel;

                if (hasData) {
                    // Used only to size the day slots below.
                    int monthDays = UiUtils.countUnits(
                            monthPeriodModel.timeStart, monthPeriodModel.timeEnd, GregorianCalendar.DAY_OF_MONTH);

                    calendar.setTimeInMillis(monthPeriodModel.timeStart);

                    // Find max values.
                    while (calendar.getTimeInMillis() <= monthPeriodModel.timeEnd) {
                        ActivityPeriod dayPeriod = dayActivityModels.get(calendar.getTimeInMillis());
                        if (dayPeriod != null) {
                            if (dayPeriod.step > maxStepValue) {
                                maxStepValue = dayPeriod.step;
                            }
                            switch (valueType) {
                                case "STEP":
                                    if (dayPeriod.step > maxValue) {
                                        maxValue = dayPeriod.step;
                                    }
                                    break;
                                case "DISTANCE":
                                    if (dayPeriod.distance > maxValue) {
                                        maxValue = dayPeriod.distance;
                                    }
                                    break;
                                case "CALORIE":
                                    if (dayPeriod.calorie > maxValue) {
                                        maxValue = dayPeriod.calorie;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
                    }

                    // Current value marker
                    float dividerLimit;
                    // Converts the step goal into the chosen measure by the ratio of the two
                    // peaks; with a peak distance of 8000, peak steps 10000 and goal 8000 it gives
                    // 6400. For STEP both peaks are the same, so the goal stays unchanged.
                    dividerLimit = (maxValue / maxStepValue) * currentStepValue;

                    // Draw grid and data.
                    float maxValueHeight = chartBottom - topMargin;
                    // Pixels per unit of the chosen measure.
                    float valueSizeY = maxValueHeight / maxValue;
                    float maxValueDivider = 10f;
                    // Value per division and pixels per division; a peak of 12000 over 450px gives
                    // 1200 per line, 45px apart.
                    float stepSizeY = maxValue / (maxValueDivider);
                    float heightSizeY = maxValueHeight / maxValueDivider;

                    // Y axis label and grid lines
                    for (int labelIndex = 0; labelIndex < maxValueDivider; labelIndex++) {
                        float positionY = topMargin + (labelIndex * heightSizeY);
                        canvas.drawLine(leftMargin, positionY, chartLeft, positionY, axisPaint);
                        linePath.reset();
                        linePath.moveTo(chartLeft + dashSize, positionY);
                        linePath.lineTo(chartRight, positionY);
                        // Even lines are drawn stronger than odd ones.
                        if (labelIndex % 2 == 0) {
                            gridPaint.setAlpha(80);
                        } else {
                            gridPaint.setAlpha(20);
                        }
                        float labelValue = maxValue;
                        float stepValue = stepSizeY;
                        switch (valueType) {
                            case "DISTANCE":
                                switch (unitSystem) {
                                    case "IMPERIAL":
                                        // Convert from meters to mile.
                                        labelValue = maxValue * 0.0006213712f;
                                        stepValue = stepSizeY * 0.0006213712f;
                                        break;
                                    case "METRIC":
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        // Labels are truncated, not rounded: 12000 minus 3 times 1200 prints
                        // "8,400 ", and an imperial peak of 4.97 miles prints "4.47 " at index 1.
                        // The trailing space keeps a gap before the axis.
                        if (labelValue >= 10f) {
                            // Integer part.
                            formatBuilder.setLength(0);
                            axisLabel = formatter.format("%1$,d ",
                                    BigDecimal.valueOf(labelValue - (labelIndex * stepValue))
                                            .setScale(0, BigDecimal.ROUND_DOWN).toBigInteger()).toString();
                        } else {
                            // Two decimals.
                            formatBuilder.setLength(0);
                            axisLabel = formatter.format("%1$,.2f ",
                                    BigDecimal.valueOf(labelValue - (labelIndex * stepValue))
                                            .setScale(2, BigDecimal.ROUND_DOWN)).toString();
                        }
                        canvas.drawText(axisLabel, leftMargin, positionY + dashSize, labelPaint);
                        canvas.drawPath(linePath, gridPaint);
                    }

                    // The goal line is drawn only when it falls inside the plotted range.
                    if (dividerLimit > 0 && dividerLimit <= maxValue) {
                        float positionY = LayoutUtils.calculateY(maxValue, dividerLimit, valueSizeY, topMargin);
                        canvas.drawLine(chartLeft + dashSize, positionY, chartRight, positionY, limitPaint);
                    }

                    // Used for the dashed week-start lines.
                    gridPaint.setAlpha(50);
                    labelPaint.setTextAlign(Paint.Align.CENTER);
                    valuePaint.setTextAlign(Paint.Align.CENTER);
                    linePath.reset();
                    // The day walk starts dayCount at 1, so the first day sits one slot right of
                    // the Y axis.
                    float dayWidth = (chartRight - chartLeft) / (monthDays + 2);
                    int firstDayOfWeek = calendar.getFirstDayOfWeek();
                    int dayCount = 0;
                    float lastPositionX = -1;
                    float lastPositionY = -1;

                    calendar.setTimeInMillis(monthPeriodModel.timeStart);

                    while (calendar.getTimeInMillis() <= monthPeriodModel.timeEnd) {
                        ActivityPeriod dayPeriod = dayActivityModels.get(calendar.getTimeInMillis());
                        dayCount++;
                        int dayOfMonth = calendar.get(GregorianCalendar.DAY_OF_MONTH);
                        int weekDay = calendar.get(GregorianCalendar.DAY_OF_WEEK);
                        float positionX = chartLeft + (dayCount * dayWidth);
                        // Full strength only for days in the model's month that also have data.
                        if (calendar.get(GregorianCalendar.MONTH) + 1 == monthPeriodModel.month && dayPeriod != null) {
                            valuePaint.setAlpha(255);
                            labelPaint.setAlpha(255);
                        } else {
                            valuePaint.setAlpha(100);
                            labelPaint.setAlpha(100);
                        }
                        // X axis label
                        canvas.drawLine(positionX, chartBottom, positionX, chartBottom + dashSize, axisPaint);
                        // Only odd positions in the walk get a date label, which halves the
                        // crowding.
                        if (dayCount % 2 == 1) {
                            canvas.drawText(String.valueOf(dayOfMonth),
                                    positionX, canvas.getHeight() - smallPadding, labelPaint);
                        }
                        // Vertical line.
                        if (hasData && weekDay == firstDayOfWeek) {
                            canvas.drawLine(positionX, dashSize, positionX, chartBottom, gridPaint);
                        }
                        if (dayPeriod != null) {
                            float stepCountValue = 0;
                            switch (valueType) {
                                case "STEP":
                                    stepCountValue = dayPeriod.step;
                                    break;
                                case "DISTANCE":
                                    stepCountValue = dayPeriod.distance;
                                    break;
                                case "CALORIE":
                                    stepCountValue = dayPeriod.calorie;
                                    break;
                                default:
                                    break;
                            }
                            // With maxValue 10000, a value of 2500 and 0.045px per unit, the dot
                            // is 337.5px below topMargin; a zero peak puts every dot on the X
                            // axis.
                            float positionY = maxValue > 0 ? (maxValue - stepCountValue) * valueSizeY + topMargin : chartBottom;
                            if (supportsOval) {
                                linePath.addOval(new RectF(positionX, positionY, positionX, positionY), Path.Direction.CW);
                                if (lastPositionX == -1) {
                                    linePath.setLastPoint(positionX, positionY);
                                }
                            } else {
                                canvas.drawPoint(positionX, positionY, pointPaint);
                            }
                            if (lastPositionX != -1) {
                                canvas.drawLine(lastPositionX, lastPositionY, positionX, positionY, axisPaint);
                            }
                            lastPositionX = positionX;
                            lastPositionY = positionY;
                        }
                        calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
                    }
                    if (!linePath.isEmpty()) {
                        canvas.drawPath(linePath, pointPaint);
                    }
                }
                topMargin = savedTopMargin;
                break;
            }
        }
    }

    /**
     * None of these setters requests a redraw, so the caller has to trigger one after changing
     * data.
     */
    public void setDayNames(String[] dayNames) {
        this.dayNames = dayNames;
    }

    public void setMonthPeriodModel(MonthPeriodModel monthPeriodModel) {
        this.monthPeriodModel = monthPeriodModel;
    }

    public void setMonthStepMaxValue(int monthStepMaxValue) {
        this.monthStepMaxValue = monthStepMaxValue;
    }

    public void setMonthStepMinValue(int monthStepMinValue) {
        this.monthStepMinValue = monthStepMinValue;
    }

    /**
     * Only the presence of a week key is checked while drawing; it decides whether that week's
     * totals and chart appear.
     */
    public void setWeekAvgActivityPeriodModels(Map<Integer, ActivityPeriod> weekAvgActivityModels) {
        this.weekAvgActivityModels = weekAvgActivityModels;
    }

    /**
     * The entry's timeStart selects the week the CALENDAR day walk covers, and a missing entry
     * skips that week's chart and goal line.
     */
    public void setWeekMinActivityPeriodModels(Map<Integer, ActivityPeriod> weekMinActivityModels) {
        this.weekMinActivityModels = weekMinActivityModels;
    }

    /**
     * Supplies each week's total, which is read whenever the average map has that week.
     */
    public void setWeekSumActivityPeriodModels(Map<Integer, ActivityPeriod> weekSumActivityModels) {
        this.weekSumActivityModels = weekSumActivityModels;
    }

}
