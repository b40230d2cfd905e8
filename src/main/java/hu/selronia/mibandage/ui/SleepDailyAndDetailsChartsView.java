/*
 * Draws a sleep-stage chart for one SleepDay onto the view's canvas: a vertical legend axis, a
 * horizontal time axis with half-hour ticks and hourly labels, dashed grid rows, and each
 * ActivityPeriod as a horizontal bar on the row chosen by its type, joined to the previous bar by
 * a connecting line. The caller sets the model and the selected period. onDraw recomputes the
 * chart bounds from the canvas on every pass and reuses a shared Calendar and Path as scratch
 * state. showLegend and showData switch the axis and data parts on or off and also change how
 * onMeasure sizes the view; when there is no data, a placeholder text is drawn instead.
 */
package hu.selronia.mibandage.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import hu.selronia.mibandage.R;
import unnamed.ActivityPeriod;
import unnamed.UiUtils;
import unnamed.SleepDay;

public class SleepDailyAndDetailsChartsView extends AppCompatImageView {

    /**
     * Scratch calendar reused on each draw to step through the tick times; its value is
     * overwritten at the start of every tick pass.
     */
    public final Calendar calendar = GregorianCalendar.getInstance();
    public boolean showLegend = true;
    public boolean showData = true;
    public float axisStrokeWidth = UiUtils.dpToPx(1.0F);
    public float dashSize = UiUtils.dpToPx(4.0F);
    public float textSize = UiUtils.dpToPx(10.0F);
    public float bottomPadding = UiUtils.dpToPx(14.0F);
    public SleepDay activityPeriodModel;
    public Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint activityPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint emptyTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Path path = new Path();
    /**
     * Period to highlight with markers; it is matched against the model's periods by timeStart
     * only, so any period with the same start is highlighted.
     */
    public ActivityPeriod selectedActivityPeriod;
    /**
     * Horizontal position of the vertical axis and left edge of the plot: 8dp with a legend, 0
     * without (see setShowLegend).
     */
    public float leftOffset;
    /**
     * Recomputed from the canvas in each onDraw; bottomPadding is left below it for the hour
     * labels.
     */
    public float chartBottom;
    public float chartRight;
    public float chartTop;

    public SleepDailyAndDetailsChartsView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        axisPaint.setColor(UiUtils.getPrimaryColor(getContext()));
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeCap(Paint.Cap.BUTT);
        axisPaint.setStrokeJoin(Paint.Join.MITER);
        axisPaint.setStrokeWidth(axisStrokeWidth);
        activityPaint.setColor(UiUtils.getAccentColor(getContext()));
        activityPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        activityPaint.setStrokeCap(Paint.Cap.ROUND);
        activityPaint.setStrokeJoin(Paint.Join.ROUND);
        activityPaint.setStrokeWidth(dashSize);
        markerPaint.setColor(UiUtils.getAccentColor(getContext()));
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeCap(Paint.Cap.BUTT);
        markerPaint.setStrokeWidth(axisStrokeWidth);
        markerPaint.setPathEffect(new DashPathEffect(new float[]{dashSize, dashSize}, 0));
        fillPaint.setColor(UiUtils.getHighlightColor(getContext()));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAlpha(50);
        gridPaint.setColor(UiUtils.getGridColor(getContext()));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeCap(Paint.Cap.BUTT);
        gridPaint.setStrokeWidth(axisStrokeWidth);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{dashSize, dashSize}, 0));
        labelPaint.setColor(UiUtils.getTextColor(getContext()));
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setTextSize(textSize);
        emptyTextPaint.setColor(UiUtils.getPrimaryColor(getContext()));
        emptyTextPaint.setStyle(Paint.Style.FILL);
        emptyTextPaint.setTextAlign(Paint.Align.CENTER);
        emptyTextPaint.setHinting(Paint.HINTING_ON);
        emptyTextPaint.setTextSize(UiUtils.dpToPx(16.0F));
        emptyTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
        leftOffset = UiUtils.dpToPx(8.0F);
        // The top of the plot gets the same margin as the bottom padding.
        chartTop = bottomPadding;
    }

    /**
     * Drops the paints, the path and the model, and also clears the model object itself; onDraw
     * dereferences these paints and the path, so the view must not be drawn after this call.
     */
    public void releaseResources() {
        axisPaint = null;
        activityPaint = null;
        markerPaint = null;
        fillPaint = null;
        gridPaint = null;
        labelPaint = null;
        emptyTextPaint = null;
        path = null;
        if (activityPeriodModel != null) {
            activityPeriodModel.clear();
            activityPeriodModel = null;
        }
        selectedActivityPeriod = null;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        chartBottom = canvas.getHeight() - bottomPadding;
        chartRight = canvas.getWidth();
        if (showLegend) {
            canvas.drawLine(leftOffset, 0, leftOffset, chartBottom, axisPaint);
        }
        if (showData) {
            canvas.drawLine(leftOffset, chartBottom, chartRight, chartBottom, axisPaint);
        }
        // The grid, ticks and bars are drawn only when a non-empty model is set; otherwise the
        // placeholder branch below runs.
        if (activityPeriodModel != null && !activityPeriodModel.isEmpty()) {
            float chartHeight = chartBottom - chartTop;
            // The height is split into quarters; with i from 0 to 3 the lines sit at chartTop and
            // the next three steps, and the time axis closes the bottom.
            float lineStep = chartHeight / 4;
            for (int i = 0; i < 4f; i++) {
                float y = i * lineStep + chartTop;
                if (showLegend) {
                    // Short legend ticks run from dashSize to the vertical axis.
                    canvas.drawLine(dashSize, y, leftOffset, y, axisPaint);
                }
                if (showData) {
                    path.reset();
                    path.moveTo(leftOffset + dashSize, y);
                    path.lineTo(chartRight, y);
                    gridPaint.setAlpha(80);
                    canvas.drawPath(path, gridPaint);
                }
            }
            if (showData) {
                long totalDuration = activityPeriodModel.getTimeInBedMillis();
                // Ticks are drawn every half hour
                long halfHourCount = totalDuration / (DateUtils.HOUR_IN_MILLIS / 2);
                // Only 4 to 30 half hours are charted: 3 h in bed gives 6 and drawing goes on,
                // while under 2 h or 15.5 h and more returns before any ticks or bars are drawn. A
                // zero duration also returns here, before perMillis divides by it.
                if (halfHourCount < 4 || halfHourCount > 30) {
                    return;
                }
                calendar.setTimeInMillis(activityPeriodModel.timeGoToBedSleepData);
                long xOffset;
                // The first tick goes on the next half or full hour. Example: in bed at 23:10,
                // minute 10 is at most 30, so xOffset is 20 min and the calendar moves to 23:30;
                // at 23:45 xOffset is 15 min and the calendar moves to 00:00.
                if (calendar.get(Calendar.MINUTE) <= 30) {
                    xOffset = DateUtils.HOUR_IN_MILLIS / 2 - calendar.get(Calendar.MINUTE) * DateUtils.MINUTE_IN_MILLIS;
                    calendar.set(Calendar.MINUTE, 30);
                } else {
                    xOffset = DateUtils.HOUR_IN_MILLIS - calendar.get(Calendar.MINUTE) * DateUtils.MINUTE_IN_MILLIS;
                    calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
                    calendar.add(Calendar.HOUR_OF_DAY, +1);
                }
                calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
                labelPaint.setTextAlign(Paint.Align.CENTER);
                // Pixels per millisecond across the plot width from leftOffset to chartRight.
                float perMillis = (chartRight - leftOffset) / totalDuration;
                float pixelOffset = xOffset * perMillis;
                for (int i = 0; i <= halfHourCount; i++) {
                    float offset = i * (DateUtils.HOUR_IN_MILLIS / 2) * perMillis + leftOffset + pixelOffset;
                    // A tick past the right edge is skipped without advancing the calendar;
                    // offsets grow with i, so all later ticks are skipped too.
                    if (offset <= chartRight) {
                        canvas.drawLine(offset, chartBottom, offset, chartBottom + dashSize, axisPaint);
                        // Only full hours get a label: the hour of day, centered on the tick with
                        // its baseline at the canvas bottom.
                        if (calendar.get(Calendar.MINUTE) == calendar.getActualMinimum(Calendar.MINUTE)) {
                            canvas.drawText(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), offset, canvas.getHeight(), labelPaint);
                        }
                        calendar.add(Calendar.MINUTE, 30);
                    }
                }
                // -1 marks that no bar has been drawn yet, so the first bar gets no connector;
                // afterwards these hold the previous bar's row and end x.
                float startY = -1;
                float stopX = -1;
                for (ActivityPeriod activityTimePeriodModel : activityPeriodModel) {
                    // Map the activity type to one of the chart's rows
                    float y;
                    // Ordinals 0 to 2 share the bottom axis, 5 takes the first grid row below the
                    // top, 3 the second, 4 the third, and any other ordinal the top line.
                    switch (activityTimePeriodModel.miBandActivityType.ordinal()) {
                        case 0:
                        case 1:
                        case 2:
                            y = chartBottom;
                            break;
                        case 3:
                            y = chartTop + lineStep * 2;
                            break;
                        case 4:
                            y = chartTop + lineStep * 3;
                            break;
                        case 5:
                            y = chartTop + lineStep;
                            break;
                        default:
                            y = chartTop;
                            break;
                    }
                    // x is measured from the go-to-bed time: a period starting 1 h after it, with
                    // 4 h in bed, starts a quarter of the plot width right of leftOffset.
                    float startX = leftOffset + (activityTimePeriodModel.timeStart - activityPeriodModel.timeGoToBedSleepData) * perMillis;
                    float stopX2 = leftOffset + (activityTimePeriodModel.timeEnd - activityPeriodModel.timeGoToBedSleepData) * perMillis;
                    if (startY == -1) {
                        if (startX != stopX2) {
                            canvas.drawLine(startX, y, stopX2, y, activityPaint);
                        } else {
                            // A zero-length period is drawn as a dot, rounded by the cap and sized
                            // by the dashSize stroke.
                            canvas.drawPoint(startX, y, activityPaint);
                        }
                    } else {
                        // A connector in the axis paint runs from the previous bar's end to this
                        // bar's start.
                        canvas.drawLine(stopX, startY, startX, y, axisPaint);
                        if (startX != stopX2) {
                            canvas.drawLine(startX, y, stopX2, y, activityPaint);
                        } else {
                            canvas.drawPoint(startX, y, activityPaint);
                        }
                    }
                    // Draw selected data
                    if (selectedActivityPeriod != null && selectedActivityPeriod.timeStart == activityTimePeriodModel.timeStart) {
                        path.reset();
                        path.moveTo(startX, 0);
                        path.lineTo(startX, canvas.getHeight());
                        canvas.drawPath(path, markerPaint);
                        // A zero-length selected period gets one marker; otherwise both edges are
                        // marked and the span between them is shaded with the translucent fill.
                        if (activityTimePeriodModel.timeStart != activityTimePeriodModel.timeEnd) {
                            path.reset();
                            path.moveTo(stopX2, 0);
                            path.lineTo(stopX2, canvas.getHeight());
                            canvas.drawPath(path, markerPaint);
                            canvas.drawRect(startX, 0, stopX2, canvas.getHeight(), fillPaint);
                        }
                    }
                    startY = y;
                    stopX = stopX2;

                }
            }
        } else {
            if (showData) {
                Rect textBounds = new Rect();
                emptyTextPaint.getTextBounds(getContext().getString(R.string.sleep_no_data), 0, 3, textBounds);
                // The text is centered horizontally in the plot; subtracting exactCenterY, which
                // is negative for text above the baseline, moves the baseline down so the text
                // centers on half of chartBottom.
                canvas.drawText(getContext().getString(R.string.sleep_no_data), leftOffset + (chartRight - leftOffset) / 2, chartBottom / 2 - textBounds.exactCenterY(), emptyTextPaint);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With both parts shown the view measures normally. With data only, the width asks for
        // twice the offered size; with legend only, it is just the axis strip, e.g. 8dp at 2x
        // density plus a 2 px stroke gives 18 px. In both cases the height is the spec's size
        // unchanged.
        if (showData && showLegend) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (showData) {
            setMeasuredDimension(resolveSizeAndState(MeasureSpec.getSize(widthMeasureSpec) * 2, widthMeasureSpec, 0), MeasureSpec.getSize(heightMeasureSpec));
        } else if (showLegend) {
            setMeasuredDimension(resolveSizeAndState((int) Math.floor(leftOffset + axisPaint.getStrokeWidth()), widthMeasureSpec, 0), MeasureSpec.getSize(heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Only stores the model and does not invalidate, so the new data appears on the next draw.
     */
    public void setActivityPeriodModels(SleepDay activityTimePeriodModel) {
        this.activityPeriodModel = activityTimePeriodModel;
    }

    public void setSelectedActivityPeriodModel(ActivityPeriod selectedActivityPeriod) {
        this.selectedActivityPeriod = selectedActivityPeriod;
        invalidate();
    }

    /**
     * Does not remeasure or invalidate; the change applies on the next measure and draw passes.
     */
    public void setShowData(boolean showData) {
        this.showData = showData;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
        // The 8dp here matches the constructor's default, so the legend strip keeps the same width
        // when toggled back on.
        this.leftOffset = showLegend ? UiUtils.dpToPx(8.0F) : 0;
    }
}
