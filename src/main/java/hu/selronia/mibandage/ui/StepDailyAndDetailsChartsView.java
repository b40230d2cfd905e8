/*
 * Draws one day of activity periods as a 24-hour chart: an optional left legend with ten value
 * labels, dashed grid lines, hour ticks along the bottom, and each period placed by its start time
 * and charted value. setData stores the list and finds the peak that scales the Y axis.
 * onSizeChanged allocates an off-screen bitmap the size of the view, and onDraw draws nothing
 * until that bitmap exists. Period shapes and their value labels go onto that bitmap, which is
 * then copied onto the view canvas. Axes, grid, legend and the selected-period highlight are drawn
 * straight on the view canvas. showData and showLegend pick both what onDraw draws and how
 * onMeasure sizes the view.
 */
package hu.selronia.mibandage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import hu.selronia.mibandage.R;
import unnamed.ActivityPeriod;
import unnamed.LayoutUtils;
import unnamed.StepRecord;
import unnamed.UiUtils;

public class StepDailyAndDetailsChartsView extends AppCompatImageView {

    public ArrayList<ActivityPeriod> activities;
    /**
     * The period with the largest charted value, set by setData; its value becomes the top of the
     * Y scale in onDraw.
     */
    public ActivityPeriod peakActivity;
    public ActivityPeriod selectedPeriod;
    /**
     * Compared against "STEP", "DISTANCE" and "CALORIE" to pick which field of each period is
     * charted.
     */
    public String valueType;
    /**
     * Compared against "MINUTE", "HOUR", "HALF_HOUR" and "QUARTER_HOUR" to choose where inside its
     * hour a period is placed.
     */
    public String timeUnit;
    /**
     * Only "IMPERIAL" changes anything: distance labels are then converted from metres to miles.
     */
    public String unitSystem;
    public boolean showRest;
    /**
     * Off-screen layer sized to the view in onSizeChanged; chartCanvas draws into it, and onDraw
     * copies it onto the view once the period shapes are done.
     */
    public Bitmap chartBitmap;
    public Canvas chartCanvas;

    public Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint activityLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint activityFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint selectedAreaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint valueTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Path path = new Path();
    public Date date = new Date();
    public StringBuilder formatBuffer = new StringBuilder();
    /**
     * Writes into formatBuffer, so every use first resets the buffer length to zero; otherwise
     * each label would carry the text of all earlier ones.
     */
    public Formatter formatter = new Formatter(formatBuffer, Locale.getDefault());

    public float chartRight;
    public float chartBottom;
    public boolean showLegend = true;
    public boolean showData = true;
    public float strokeWidthPx = UiUtils.dpToPx(1);
    public float edgePadding = UiUtils.dpToPx(2);
    public float labelGap = UiUtils.dpToPx(3);
    public float tickLength = UiUtils.dpToPx(4);
    public float labelTextSize = UiUtils.dpToPx(10);
    /**
     * Pixel height of the digit glyphs at label size, measured once in the constructor and used to
     * place value labels below their points.
     */
    public int textHeight;
    public float bottomMargin = UiUtils.dpToPx(14);
    public float topMargin;
    public float leftMargin = UiUtils.dpToPx(32);
    public float legendWidth = UiUtils.dpToPx(36);

    public StepDailyAndDetailsChartsView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        int actColor = UiUtils.getPrimaryColor(getContext());
        int stepColor = UiUtils.getAccentColor(getContext());

        axisPaint.setColor(actColor);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeCap(Paint.Cap.BUTT);
        axisPaint.setStrokeJoin(Paint.Join.MITER);
        axisPaint.setStrokeWidth(strokeWidthPx);

        activityLinePaint.setColor(actColor);
        activityLinePaint.setStyle(Paint.Style.STROKE);
        // DST_OVER paints only under pixels already on the bitmap, so the connecting path, drawn
        // last, stays behind the filled period segments and their labels.
        activityLinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        activityLinePaint.setPathEffect(new CornerPathEffect(5));
        activityLinePaint.setStrokeCap(Paint.Cap.ROUND);
        activityLinePaint.setStrokeJoin(Paint.Join.ROUND);
        activityLinePaint.setStrokeWidth(strokeWidthPx);

        activityFillPaint.setColor(stepColor);
        activityFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        activityFillPaint.setStrokeCap(Paint.Cap.ROUND);
        activityFillPaint.setStrokeJoin(Paint.Join.ROUND);
        // The fill stroke is as wide as a tick, so a single drawPoint still shows a visible round
        // dot.
        activityFillPaint.setStrokeWidth(tickLength);

        dashedPaint.setColor(stepColor);
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setStrokeCap(Paint.Cap.BUTT);
        dashedPaint.setStrokeWidth(strokeWidthPx);
        dashedPaint.setPathEffect(new DashPathEffect(new float[] {tickLength, tickLength}, 0));

        selectedAreaPaint.setColor(UiUtils.getHighlightColor(getContext()));
        selectedAreaPaint.setStyle(Paint.Style.FILL);
        selectedAreaPaint.setAlpha(50);

        gridPaint.setColor(UiUtils.getGridColor(getContext()));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeCap(Paint.Cap.BUTT);
        gridPaint.setStrokeWidth(strokeWidthPx);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{tickLength, tickLength}, 0));

        labelPaint.setColor(UiUtils.getTextColor(getContext()));
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setTextSize(labelTextSize);

        valueTextPaint.setColor(stepColor);
        valueTextPaint.setStyle(Paint.Style.FILL);
        valueTextPaint.setHinting(Paint.HINTING_ON);
        valueTextPaint.setTextSize(labelTextSize);
        valueTextPaint.setTextAlign(Paint.Align.CENTER);

        legendPaint.setColor(actColor);
        legendPaint.setStyle(Paint.Style.FILL);
        legendPaint.setTextAlign(Paint.Align.CENTER);
        legendPaint.setHinting(Paint.HINTING_ON);
        legendPaint.setTextSize(UiUtils.dpToPx(16));
        legendPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));

        // Measures the label font once here, because onDraw needs the digit height on every frame.
        Rect textBounds = new Rect();
        labelPaint.getTextBounds("0123456789", 0, 9, textBounds);
        textHeight = textBounds.height();

        topMargin = UiUtils.dpToPx(12);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    // For view release after close
    public void release(){
        // Recycles the bitmap so its pixel memory is freed at once. setData and onDraw both use
        // fields nulled here, so the view must not be given data or drawn again after this call.
        axisPaint = null;
        activityLinePaint = null;
        activityFillPaint = null;
        dashedPaint = null;
        selectedAreaPaint = null;
        gridPaint = null;
        legendPaint = null;
        labelPaint = null;
        valueTextPaint = null;
        path = null;
        date = null;
        formatter = null;
        if (activities != null) {
            activities.clear();
            activities.trimToSize();
            activities = null;
        }
        peakActivity = null;
        selectedPeriod = null;
        valueType = null;
        unitSystem = null;
        if(chartBitmap!=null){
            if(!chartBitmap.isRecycled()){
                chartBitmap.recycle();
            }
            chartBitmap = null;
        }
        chartCanvas = null;
    }

    /**
     * Stores the display settings without invalidating, so the new data shows at the next draw. A
     * null list keeps the previous peakActivity.
     */
    public void setData(ArrayList<ActivityPeriod> actList, String valueType,
                        String timeUnit, boolean showRest, String unitSystem) {
        this.activities = actList;
        if(this.activities != null){
            // The peak is chosen by the charted value (steps, distance or calories).
            // Because of >=, the last of several equal maxima wins. An empty list leaves the
            // all-zero placeholder. A null list keeps the previous peak.
            this.peakActivity = new ActivityPeriod(0, 0, StepRecord.ActivityType.TYPE_UNSET,
                    0, 0, 0, 0);
            for(ActivityPeriod actPeriod : activities){
                if(chartValue(actPeriod, valueType) >= chartValue(peakActivity, valueType)){
                    this.peakActivity = actPeriod;
                }
            }
        }
        this.valueType = valueType;
        this.timeUnit = timeUnit;
        this.showRest = showRest;
        this.unitSystem = unitSystem;
    }

    /**
     * Returns steps unless valueType is "DISTANCE" or "CALORIE", so an unknown type falls back to
     * steps here.
     */
    private static float chartValue(ActivityPeriod period, String valueType) {
        if ("DISTANCE".equals(valueType)) {
            return (float) period.distance;
        } else if ("CALORIE".equals(valueType)) {
            return (float) period.calorie;
        }
        return (float) period.step;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // chartBitmap is first created in onSizeChanged, so nothing is drawn before the view has a
        // size.
        if(chartBitmap != null) {
            // Figure out some measurements..
            boolean hasValues = (activities != null && !activities.isEmpty());

            // Clear the step chart
            chartBitmap.eraseColor(Color.TRANSPARENT);

            // Measure the axis
            chartBottom = canvas.getHeight() - bottomMargin;
            chartRight = canvas.getWidth() - edgePadding;

            // Lowest position at which a value label may still be drawn below its point
            float maxValueY = chartBottom - (float) textHeight - labelGap;

            if (showLegend) {
                // Draw the axis
                canvas.drawLine(legendWidth, strokeWidthPx, legendWidth, chartBottom, axisPaint);
            }

            float peakValue = 0;

            if (hasValues) {
                switch (valueType) {
                    case "STEP":
                        peakValue = peakActivity.step;
                        break;
                    case "DISTANCE":
                        peakValue = peakActivity.distance;
                        break;
                    case "CALORIE":
                        peakValue = peakActivity.calorie;
                        break;
                }
                labelPaint.setTextAlign(Paint.Align.RIGHT);
                // Ten bands from the top down. For example, with a peak of 5000 steps the labels
                // read 5,000, 4,500 … 500 at gridIdx 0 to 9. The zero level is not labelled; it
                // falls on the X axis drawn at chartBottom.
                float labelStep = peakValue / 10;
                float gridStep = (chartBottom - topMargin) / 10;
                for (float gridIdx = 0; gridIdx < 10; ++gridIdx) {
                    float y = topMargin + (gridIdx * gridStep);
                    if (showLegend) {
                        canvas.drawLine(leftMargin, y, legendWidth, y, axisPaint);
                        float value = peakValue;
                        float label = labelStep;
                        // Both the peak and the band size are converted, so every label is in
                        // miles. For example, 3000 m becomes about 1.864 mi, which is below 10, so
                        // the two-decimal branch prints 1.86, then 1.67 and so on.
                        if(valueType.equals("DISTANCE")){
                            switch (unitSystem) {
                                case "IMPERIAL":
                                    // Miles
                                    value *= 0.00062137119f;
                                    label *= 0.00062137119f;
                                    break;
                            }
                        }
                        // The choice depends on the converted peak, not on each row, so all ten
                        // labels share one format. Both formats truncate toward zero through
                        // ROUND_DOWN instead of rounding.
                        if (value >= 10) {
                            formatBuffer.setLength(0);
                            canvas.drawText(formatter.format("%1$,d ",
                                    BigDecimal.valueOf(value - gridIdx * label).setScale(0, BigDecimal.ROUND_DOWN).toBigInteger()).toString(),
                                    leftMargin, y + tickLength, labelPaint);
                        } else {
                            formatBuffer.setLength(0);
                            canvas.drawText(formatter.format("%1$,.2f ",
                                    BigDecimal.valueOf(value - gridIdx * label).setScale(2, BigDecimal.ROUND_DOWN)).toString(),
                                    leftMargin, y + tickLength, labelPaint);
                        }
                    }
                    if (showData) {
                        path.reset();
                        path.moveTo(legendWidth + tickLength, y);
                        path.lineTo(chartRight, y);
                        // Even rows get the stronger alpha, so the grid alternates between more
                        // and less visible dashes.
                        if((int)gridIdx%2==0){
                            gridPaint.setAlpha(80);
                        }else{
                            gridPaint.setAlpha(20);
                        }
                        canvas.drawPath(path, gridPaint);
                    }
                }
            }

            if (showData) {
                float baseY = chartBottom;

                // Draw the X axis
                canvas.drawLine(legendWidth, baseY, chartRight, baseY, axisPaint);

                labelPaint.setTextAlign(Paint.Align.CENTER);

                // Draw each hour on the X axis
                float hourWidth = (chartRight - legendWidth) / (float) 24;
                int tickEveryNthLabel = 2;
                // With the legend shown, there is a tick every hour and a label every second hour
                // (2, 4 … 22). Without it, there are 47 half-hour ticks, and every even tick is
                // labelled with its whole hour x/2, so labels run from 1 to 23. Labels sit on the
                // view's bottom edge.
                if (showLegend) {
                    for (int x = 1; x < 24; ++x) {
                        float valueX = legendWidth + (x * hourWidth);

                        canvas.drawLine(valueX, baseY, valueX, baseY + tickLength, axisPaint);

                        if (x % tickEveryNthLabel == 0) {
                            String label = String.valueOf(x);
                            canvas.drawText(label, valueX, canvas.getHeight(), labelPaint);
                        }
                    }
                }else{
                    float halfHourWidth = hourWidth / 2;
                    for (int x = 1; x < 48; ++x) {
                        float valueX = legendWidth + (x * halfHourWidth);
                        canvas.drawLine(valueX, baseY, valueX, baseY + tickLength, axisPaint);

                        if (x % tickEveryNthLabel == 0) {
                            String label = String.valueOf(x/2);
                            canvas.drawText(label, valueX, canvas.getHeight(), labelPaint);
                        }
                    }
                }
                // Pixels per unit of the charted value. For example, 200 px of plot height over a
                // 5000-step peak gives 0.04 px per step. It is only used when hasValues is true.
                float valueStep = (chartBottom - topMargin) / peakValue;

                if (hasValues) {
                    path.reset();
                    // -1 marks that no period has been placed yet, so the first period starts no
                    // connecting segment.
                    float lastValueY = -1;
                    float lastValueX = -1;

                    // Draw the activity lines
                    for (ActivityPeriod actPeriod : activities) {
                        // Bottom of the graph is actually "0" value so find its 'height'
                        long vLong;
                        float vFloat = 0;
                        switch (valueType) {
                            case "STEP":
                                vLong = actPeriod.step;
                                // Distance and calories are cut to whole numbers before plotting,
                                // so in metres the value labels never show fractions.
                                vFloat = vLong;
                                break;
                            case "DISTANCE":
                                vLong = (long) actPeriod.distance;
                                vFloat = vLong;
                                break;
                            case "CALORIE":
                                vLong = (long) actPeriod.calorie;
                                vFloat = vLong;
                                break;
                        }

                        float valueY = LayoutUtils.calculateY(peakValue, vFloat, valueStep, topMargin);

                        float valueMin1 = 0;
                        double min2 = 0;

                        date.setTime(actPeriod.timeStart);
                        float floatHour = date.getHours();

                        // Moves a period that starts at midnight a thousandth of an hour right of
                        // the legend edge.
                        if (floatHour == 0) {
                            floatHour = 0.001f;
                        }

                        // Offsets aim at the middle of each bucket. HOUR adds half an hour,
                        // HALF_HOUR adds 15 minutes and QUARTER_HOUR adds 7. For example, a
                        // HALF_HOUR period starting at 14:30 lands at 14 + 45/60 = 14.75 hour
                        // widths.
                        switch (timeUnit) {
                            case "MINUTE":
                                min2 = date.getMinutes();
                                valueMin1 = (float) min2 / 60;
                            break;
                            case "HOUR":
                               valueMin1 = 0.5f;
                            break;
                            case "HALF_HOUR":
                                min2 = date.getMinutes() + 15;
                                valueMin1 = (float) min2 / 60;
                            break;
                            case "QUARTER_HOUR":
                                min2 = date.getMinutes() + 7;
                                valueMin1 = (float) min2 / 60;
                            break;
                        }

                        float vStartX = legendWidth + ((floatHour + valueMin1) * hourWidth);
                        float vStopX = vStartX;

                        // Only MINUTE periods get a separate end position from timeEnd. For all
                        // other units start and stop are equal, so the period is drawn as a dot.
                        switch (timeUnit) {
                            case "MINUTE":
                                date.setTime(actPeriod.timeEnd);
                                floatHour = date.getHours();

                                if (floatHour == 0) {
                                    floatHour = 0.001f;
                                }
                                vStopX = legendWidth + ((floatHour + ((float) date.getMinutes() / 60)) * hourWidth);
                            break;
                        }

                        // Step periods are always drawn, and rest periods only when showRest is
                        // set. Every other type is still joined into the path, so the line runs
                        // through it without a marker.
                        if ((showRest && actPeriod.miBandActivityType == StepRecord.ActivityType.TYPE_REST)
                                || actPeriod.miBandActivityType == StepRecord.ActivityType.TYPE_STEP) {
                            if (lastValueX == -1) {
                                if (vStartX != vStopX) {
                                    chartCanvas.drawLine(vStartX, valueY, vStopX, valueY, activityFillPaint);
                                } else {
                                    chartCanvas.drawPoint(vStartX, valueY, activityFillPaint);
                                }
                            } else {
                                // The segment runs from the previous period's stop position to
                                // this one's start. Each moveTo opens its own subpath, so gaps
                                // between segments never join.
                                path.moveTo(lastValueX, lastValueY);

                                path.lineTo(vStartX, valueY);
                                if (vStartX != vStopX) {
                                    chartCanvas.drawLine(vStartX, valueY, vStopX, valueY, activityFillPaint);
                                } else {
                                    chartCanvas.drawPoint(vStartX, valueY, activityFillPaint);
                                }
                            }

                            // Value labels appear only in hourly mode and are skipped for zero
                            // values.
                            if(timeUnit.equals("HOUR") && vFloat != 0){
                                if(valueType.equals("DISTANCE")){
                                    switch (unitSystem){
                                        case "IMPERIAL":
                                            // Miles
                                            vFloat *= 0.00062137111f;
                                            break;
                                    }
                                }

                                String format;
                                // After the miles conversion the value is usually fractional and
                                // gets two decimals; whole values are printed without decimals.
                                if(vFloat != (long) vFloat){
                                    format = "%1$,.2f";
                                }else{
                                    format = "%1$,.0f";
                                }

                                // The label goes below the point, unless the line is rising from
                                // the previous period (its y was larger) or the point is too close
                                // to the X axis. In those cases it goes above. The first period
                                // has lastValueY of -1, so only the bottom limit applies to it.
                                if(!(lastValueY > valueY || valueY > maxValueY)){
                                    formatBuffer.setLength(0);
                                    chartCanvas.drawText(formatter.format(format, vFloat).toString(), vStartX, textHeight + valueY + labelGap, valueTextPaint);
                                }else{
                                    formatBuffer.setLength(0);
                                    chartCanvas.drawText(formatter.format(format, vFloat).toString(), vStartX, valueY - labelGap, valueTextPaint);
                                }
                            }
                        } else {
                            if (lastValueX != -1) {
                                path.moveTo(lastValueX, lastValueY);

                                path.lineTo(vStartX, valueY);
                            }
                        }

                        // The next connecting segment starts from this period's stop, and for
                        // non-MINUTE units that equals its start.
                        lastValueX = vStopX;
                        lastValueY = valueY;
                    }

                    // Finally draw the graph path itself
                    chartCanvas.drawPath(path, activityLinePaint);

                    // Copy the chart bitmap onto the view
                    canvas.drawBitmap(chartBitmap, 0, 0, null);

                    // The highlight always uses exact minutes, whatever timeUnit placed the
                    // periods. Dashed lines mark the start and end, and the band between them is
                    // shaded. When start equals end, only the start line is drawn.
                    if (selectedPeriod != null) {
                        date.setTime(selectedPeriod.timeStart);
                        float sHour = date.getHours();
                        if (sHour == 0) {
                            sHour = 0.001f;
                        }
                        float startMin = (float) date.getMinutes() / 60;
                        float endX1 = legendWidth + ((sHour + startMin) * hourWidth);

                        date.setTime(selectedPeriod.timeEnd);
                        sHour = date.getHours();
                        if (sHour == 0) {
                            sHour = 0.001f;
                        }
                        startMin = (float) date.getMinutes() / 60;
                        float x2 = legendWidth + ((sHour + startMin) * hourWidth);

                        path.reset();
                        path.moveTo(endX1, 0);
                        path.lineTo(endX1, canvas.getHeight());
                        if(selectedPeriod.timeStart != selectedPeriod.timeEnd){
                            path.moveTo(x2, 0);
                            path.lineTo(x2, canvas.getHeight());
                            canvas.drawRect(endX1, 0, x2, canvas.getHeight(), selectedAreaPaint);
                        }
                        canvas.drawPath(path, dashedPaint);
                    }
                } else {
                    Rect textBounds = new Rect();
                    // Only the first three characters are measured; their vertical centre is
                    // enough to centre the line of text.
                    legendPaint.getTextBounds(getContext().getString(R.string.no_data), 0, 3, textBounds);
                    // legendPaint centres the text horizontally. Subtracting exactCenterY (negative
                    // above the baseline) centres it vertically on half the axis height.
                    canvas.drawText(getContext().getString(R.string.no_data),
                            legendWidth + ((chartRight - legendWidth)/2),
                            (baseY)/2 - textBounds.exactCenterY(),
                            legendPaint);
                }
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Data and legend: default measurement
        if(showData && showLegend){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Data only: three times the available width
        }else if (showData){
            // Data alone requests three times the offered width, resolved against the width spec,
            // so 400 px offered asks for 1200. The height takes the spec size as is.
            setMeasuredDimension(
                    resolveSizeAndState(MeasureSpec.getSize(widthMeasureSpec) * 3, widthMeasureSpec, 0),
                    MeasureSpec.getSize(heightMeasureSpec));
        // Legend only: just the legend width
        }else if (showLegend){
            // Legend alone is just wide enough for the legend and its axis stroke. With
            // legendWidth 0 from setShowLegend(false), that is only the stroke width.
            int legendField = (int)(Math.floor(legendWidth + axisPaint.getStrokeWidth()));
            setMeasuredDimension(
                    resolveSizeAndState(legendField, widthMeasureSpec, 0),
                    MeasureSpec.getSize(heightMeasureSpec));
        // Neither data nor legend: default measurement
        }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Reallocates only when the bitmap is missing, recycled or a different size, so a plain
        // relayout keeps the existing bitmap.
        if(chartBitmap == null
                || chartBitmap.isRecycled()
                || chartBitmap.getWidth() != w
                || chartBitmap.getHeight() != h){
            if (chartBitmap != null) {
                chartBitmap.recycle();
            }
            // Bitmap.createBitmap rejects zero or negative sizes, so a fallback of 100 by 50 is
            // used.
            if(w<=0){
                w=100;
            }
            if(h<=0){
                h=50;
            }
            chartBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The drawing canvas must be rebuilt so it targets the new bitmap and not the recycled
            // one.
            chartCanvas = new Canvas(chartBitmap);
        }
    }

    public void setSelectedActivityPeriodModel(ActivityPeriod selectedPeriod) {
        // Redraws at once so the highlight follows the selection.
        this.selectedPeriod = selectedPeriod;
        invalidate();
    }

    public void setShowData(boolean showData) {
        // Does not invalidate or request layout; the change takes effect at the next measure and
        // draw.
        this.showData = showData;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
        // Removing the legend sets legendWidth to zero, which moves the plot, the axis and the X
        // positions to the left edge. Call this before the view is measured, because onMeasure
        // uses legendWidth.
        if(showLegend){
            legendWidth = UiUtils.dpToPx(36);
        } else {
            legendWidth = 0;
        }
    }
}
