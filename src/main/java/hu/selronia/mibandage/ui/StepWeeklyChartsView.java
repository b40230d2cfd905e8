/*
 * Draws a weekly line chart of one activity series on the view's canvas: steps, calories or
 * distance, chosen by chartType. Callers fill the public fields and setters (daily values keyed by
 * Calendar day of week, a maxValue period, day names, the unit system and a step-based limit), and
 * onDraw reads them all on every pass. onDraw first draws the left axis with ten labelled grid
 * rows, then the bottom axis with seven day ticks, then either the limit line, the points,
 * connecting lines and value labels, or a centred no-data message. The paints and the formatter
 * are built once in the constructor and reused on every draw.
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
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

import hu.selronia.mibandage.R;
import unnamed.ActivityPeriod;
import unnamed.ColorResolver;
import unnamed.LayoutUtils;
import unnamed.UiUtils;

public class StepWeeklyChartsView extends AppCompatImageView {
    /**
     * Only "CALORIE", "STEP" and "DISTANCE" produce a series; any other value gives a zero axis
     * maximum and empty point labels, and a null value fails in onDraw's switch once daily values
     * exist.
     */
    public String chartType;
    public float bottomMargin;
    public boolean canDrawOval;
    public float leftMargin;
    public Path path;
    public float labelOffset;
    public Paint gridPaint;
    public Paint labelPaint;
    public Paint valuePaint;
    /**
     * Limit value expressed in steps; onDraw rescales a copy of it into calories or distance
     * before drawing the dashed limit line.
     */
    public int scale;
    /**
     * Keyed by Calendar.DAY_OF_WEEK values, which onDraw looks up day by day starting from the
     * locale's first day of the week; days with no entry are skipped.
     */
    public Map<Integer, ActivityPeriod> dailyValues;
    public String[] dayNames;
    /**
     * Supplies the top of the value axis for the chosen type and the step ratio used to convert
     * the limit, so it must be set whenever dailyValues is non-empty.
     */
    public ActivityPeriod maxValue;
    public Calendar calendar;
    public float chartBottom;
    public float chartRight;
    public float topMargin;
    public float strokeWidth;
    /**
     * Backing buffer of formatter; every format call appends to it, so it is cleared before each
     * label is formatted.
     */
    public StringBuilder textBuilder;
    public Formatter formatter;
    public Paint headerPaint;
    public Paint limitPaint;
    public Paint pointPaint;
    public Paint axisPaint;
    /**
     * Compared against "IMPERIAL" for distance charts only; other values leave distances in
     * meters.
     */
    public String unitSystem;
    public float smallPadding;
    public float padding;
    public float leftLabelX;

    /**
     * Sizes come from dp conversions, so they track screen density, and each paint has a single
     * role: axis and connecting lines, accumulated point dots, the dashed red limit, the dashed
     * grid, axis labels, value labels above points, and the no-data header.
     */
    public StepWeeklyChartsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        this.axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.limitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.path = new Path();
        this.textBuilder = new StringBuilder();
        this.formatter = new Formatter(this.textBuilder, Locale.getDefault());
        this.calendar = GregorianCalendar.getInstance();
        // When set, onDraw collects points into one path and strokes it after the loop; otherwise
        // each point is drawn immediately with drawPoint.
        if (Build.VERSION.SDK_INT >= 23) {
            this.canDrawOval = true;
        }
        this.strokeWidth = UiUtils.dpToPx(1f);
        this.smallPadding = UiUtils.dpToPx(2f);
        this.labelOffset = UiUtils.dpToPx(3f);
        this.padding = UiUtils.dpToPx(4f);
        float textSize = UiUtils.dpToPx(10f);
        this.bottomMargin = UiUtils.dpToPx(16f);
        UiUtils.dpToPx(22f);
        this.leftLabelX = UiUtils.dpToPx(32f);
        this.leftMargin = UiUtils.dpToPx(36f);
        int lineColor = UiUtils.getPrimaryColor(getContext());
        this.axisPaint.setColor(lineColor);
        this.axisPaint.setStyle(Paint.Style.STROKE);
        this.axisPaint.setStrokeCap(Paint.Cap.BUTT);
        this.axisPaint.setStrokeJoin(Paint.Join.MITER);
        this.axisPaint.setStrokeWidth(this.strokeWidth);
        this.pointPaint.setColor(UiUtils.getAccentColor(getContext()));
        this.pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.pointPaint.setStrokeCap(Paint.Cap.ROUND);
        this.pointPaint.setStrokeJoin(Paint.Join.ROUND);
        this.pointPaint.setStrokeWidth(this.padding);
        this.limitPaint.setColor(ColorResolver.getColor(getResources(), android.R.color.holo_red_dark, null));
        this.limitPaint.setStyle(Paint.Style.STROKE);
        this.limitPaint.setStrokeCap(Paint.Cap.BUTT);
        this.limitPaint.setStrokeWidth(this.strokeWidth);
        this.limitPaint.setPathEffect(new DashPathEffect(new float[]{this.padding, this.padding}, 0.0f));
        this.gridPaint.setColor(UiUtils.getGridColor(getContext()));
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.gridPaint.setStrokeCap(Paint.Cap.BUTT);
        this.gridPaint.setStrokeWidth(this.strokeWidth);
        this.gridPaint.setPathEffect(new DashPathEffect(new float[]{this.padding, this.padding}, 0.0f));
        this.labelPaint.setColor(UiUtils.getTextColor(getContext()));
        this.labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.labelPaint.setTextSize(textSize);
        this.valuePaint.setColor(UiUtils.getAccentColor(getContext()));
        this.valuePaint.setStyle(Paint.Style.FILL);
        this.valuePaint.setHinting(1);
        this.valuePaint.setTextSize(textSize);
        this.valuePaint.setTextAlign(Paint.Align.CENTER);
        this.headerPaint.setColor(lineColor);
        this.headerPaint.setStyle(Paint.Style.FILL);
        this.headerPaint.setTextAlign(Paint.Align.CENTER);
        this.headerPaint.setHinting(1);
        this.headerPaint.setTextSize(UiUtils.dpToPx(16f));
        this.headerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, 2));
        this.topMargin = UiUtils.dpToPx(12f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean hasValue = this.dailyValues != null && !this.dailyValues.isEmpty();
        String chartType = this.chartType;
        float scale = this.scale;
        // Recomputed from the canvas size on every draw, so the plot area follows the view's
        // current height and width.
        this.chartBottom = canvas.getHeight() - this.bottomMargin;
        this.chartRight = canvas.getWidth() - this.smallPadding;
        float leftMargin = this.leftMargin;
        canvas.drawLine(leftMargin, this.strokeWidth, leftMargin, this.chartBottom, this.axisPaint);
        this.labelPaint.setTextAlign(Paint.Align.RIGHT);
        float max;
        if (hasValue) {
            // Picks the axis maximum and converts the step limit into the same unit; for example,
            // with a limit of 8000 steps and maxValue of 10000 steps and 400 kcal, the calorie
            // limit becomes 8000 × 0.04 = 320.
            switch (chartType) {
                case "CALORIE":
                    max = this.maxValue.calorie;
                    scale *= max / this.maxValue.step;
                    break;
                case "STEP":
                    max = this.maxValue.step;
                    break;
                case "DISTANCE":
                    max = this.maxValue.distance;
                    scale *= max / this.maxValue.step;
                    break;
                default:
                    max = 0.0f;
                    break;
            }
            // Ten rows run from topMargin down to just above chartBottom; with max 10000 and a
            // plot height of 400 px, each row is 40 px and 1000 units, and the bottom value 0 gets
            // no label.
            float valueStep = max / 10.0f;
            float rowHeight = (this.chartBottom - this.topMargin) / 10.0f;
            for (int i = 0; i < 10; i++) {
                float rowY = i * rowHeight + this.topMargin;
                canvas.drawLine(this.leftLabelX, rowY, this.leftMargin, rowY, this.axisPaint);
                this.path.reset();
                this.path.moveTo(this.leftMargin + this.padding, rowY);
                this.path.lineTo(this.chartRight, rowY);
                // Even rows are drawn darker than odd rows, so every second grid line stands out.
                if (i % 2 == 0) {
                    this.gridPaint.setAlpha(80);
                } else {
                    this.gridPaint.setAlpha(20);
                }
                float topValue;
                float labelStep;
                // Only the labels switch to miles; rows stay spaced in meters, so 8000 m gives a
                // top label of about 4.97 with steps of about 0.497.
                if (chartType.equals("DISTANCE") && this.unitSystem.equals("IMPERIAL")) {
                    // meters to miles
                    topValue = max * 0.0006213712f;
                    labelStep = 0.0006213712f * valueStep;
                } else {
                    topValue = max;
                    labelStep = valueStep;
                }
                canvas.drawPath(this.path, this.gridPaint);
                // Tops of 10 or more get whole-number labels, and smaller tops get two decimals;
                // rounding mode 1 truncates toward zero, so 4.979 shows as 4.97.
                if (topValue >= 10.0f) {
                    this.textBuilder.setLength(0);
                    canvas.drawText(this.formatter.format("%1$,d ", BigDecimal.valueOf(topValue - (labelStep * i)).setScale(0, 1).toBigInteger()).toString(), this.leftLabelX, this.padding + rowY, this.labelPaint);
                } else {
                    this.textBuilder.setLength(0);
                    canvas.drawText(this.formatter.format("%1$,.2f ", BigDecimal.valueOf(topValue - (labelStep * i)).setScale(2, 1)).toString(), this.leftLabelX, this.padding + rowY, this.labelPaint);
                }
            }
        } else {
            max = 0.0f;
        }
        float leftMargin2 = this.leftMargin;
        float chartBottom = this.chartBottom;
        canvas.drawLine(leftMargin2, chartBottom, this.chartRight, chartBottom, this.axisPaint);
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        // Dividing by eight places the seven days at columns one to seven and leaves one column of
        // margin at each end; an 800 px plot width puts the first day 100 px right of the axis.
        float columnWidth = (this.chartRight - this.leftMargin) / 8.0f;
        if (this.dayNames != null) {
            // dayNames needs at least seven entries, and name k sits at the same x as the point
            // for the k-th day counted from the week's first day.
            for (int day = 0; day < 7; day++) {
                float columnX = ((day + 1) * columnWidth) + this.leftMargin;
                float tickTop = this.chartBottom;
                canvas.drawLine(columnX, tickTop, columnX, tickTop + this.padding, this.axisPaint);
                canvas.drawText(this.dayNames[day], columnX, canvas.getHeight() - this.smallPadding, this.labelPaint);
            }
        }
        if (hasValue) {
            // Converts values to pixels; a max of 10000 over 400 px gives 0.04 px per unit. When
            // max is zero this is infinite, so the point code below checks max before using it.
            float pixelsPerUnit = (this.chartBottom - this.topMargin) / max;
            // The limit line is drawn only when the converted limit is positive and no higher than
            // the axis top, so it never falls outside the grid.
            if (scale > 0.0f && scale <= max) {
                float limitY = LayoutUtils.calculateY(max, scale, pixelsPerUnit, this.topMargin);
                float lineStart = this.leftMargin;
                canvas.drawLine(this.padding + lineStart, limitY, this.chartRight, limitY, this.limitPaint);
            }
            this.path.reset();
            // Moves the calendar to the first day of the current week in the default locale, so
            // the chart always shows the week containing today.
            this.calendar.setTimeInMillis(System.currentTimeMillis());
            this.calendar.set(Calendar.DAY_OF_WEEK, this.calendar.getFirstDayOfWeek());
            float previousX = -1.0f;
            float previousY = -1.0f;
            for (int day = 1; day <= 7; day++) {
                int dayOfWeek = this.calendar.get(Calendar.DAY_OF_WEEK);
                ActivityPeriod activityPeriod = this.dailyValues.get(dayOfWeek);
                if (activityPeriod != null) {
                    String format;
                    float value;
                    char typeIndex;
                    // A char is used so that the fallback 65535 matches no case and leads to an
                    // empty label with value zero.
                    switch (chartType) {
                        case "CALORIE":
                            typeIndex = 1;
                            break;
                        case "STEP":
                            typeIndex = 2;
                            break;
                        case "DISTANCE":
                            typeIndex = 0;
                            break;
                        default:
                            typeIndex = 65535;
                            break;
                    }
                    switch (typeIndex) {
                        case 0:
                            // The label shows miles, but value stays in meters, so the point's
                            // height matches the meter-based axis.
                            if (this.unitSystem.equals("IMPERIAL")) {
                                value = activityPeriod.distance;
                                this.textBuilder.setLength(0);
                                format = this.formatter.format("%1$,.2f", Float.valueOf(activityPeriod.distance * 0.0006213711f)).toString();
                                break;
                            } else {
                                value = activityPeriod.distance;
                                this.textBuilder.setLength(0);
                                format = this.formatter.format("%1$,d", Integer.valueOf(Math.round(value))).toString();
                                break;
                            }
                        case 1:
                            value = activityPeriod.calorie;
                            this.textBuilder.setLength(0);
                            format = this.formatter.format("%1$,d", Integer.valueOf(Math.round(value))).toString();
                            break;
                        case 2:
                            value = activityPeriod.step;
                            this.textBuilder.setLength(0);
                            format = this.formatter.format("%1$,d", Integer.valueOf(Math.round(value))).toString();
                            break;
                        default:
                            format = "";
                            value = 0.0f;
                            break;
                    }
                    // With max 10000, value 5000, 0.04 px per unit and a top margin of 12, the
                    // point lands at (10000 − 5000) × 0.04 + 12 = 212; a zero max pins every point
                    // to the bottom axis.
                    float pointY = max > 0.0f ? ((max - value) * pixelsPerUnit) + this.topMargin : this.chartBottom;
                    float pointX = (day * columnWidth) + this.leftMargin;
                    if (this.canDrawOval) {
                        // zero-sized ovals are stroked with a round cap, so they draw as dots
                        this.path.addOval(new RectF(pointX, pointY, pointX, pointY), Path.Direction.CW);
                        if (previousX == -1.0f) {
                            this.path.setLastPoint(pointX, pointY);
                        }
                    } else {
                        canvas.drawPoint(pointX, pointY, this.pointPaint);
                    }
                    // Lines join only days that have data, so a missing day is bridged by one line
                    // between its neighbours.
                    if (previousX != -1.0f) {
                        canvas.drawLine(previousX, previousY, pointX, pointY, this.axisPaint);
                    }
                    // Value labels are centred on the point and lifted by labelOffset so that they
                    // clear the dot.
                    canvas.drawText(format, pointX, pointY - this.labelOffset, this.valuePaint);
                    previousY = pointY;
                    previousX = pointX;
                }
                // Advances one day even when the current day had no entry, keeping x positions
                // tied to the day index.
                this.calendar.add(Calendar.DAY_OF_WEEK, 1);
            }
            // Stroking the collected ovals after the loop draws the round dots over the connecting
            // lines.
            if (!this.path.isEmpty()) {
                canvas.drawPath(this.path, this.pointPaint);
            }
            return;
        }
        // Reached only without data; the text is centred in the plot width, and subtracting the
        // bounds' exact centre (negative above the baseline) moves the baseline down so the text
        // sits around half of chartBottom.
        Rect rect = new Rect();
        this.headerPaint.getTextBounds(getContext().getString(R.string.daily_report_charts_no_data), 0, 3, rect);
        canvas.drawText(getContext().getString(R.string.daily_report_charts_no_data), ((this.chartRight - this.leftMargin) / 2.0f) + this.leftMargin, (this.chartBottom / 2.0f) - rect.exactCenterY(), this.headerPaint);
    }

    public void setDayNames(String[] dayNames) {
        this.dayNames = dayNames;
    }

    public void setMaxValue(ActivityPeriod activityPeriod) {
        this.maxValue = activityPeriod;
    }

    public void setMinValue(ActivityPeriod activityPeriod) {
    }
}
