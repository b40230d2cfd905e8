/*
 * Draws a weekly pulse chart on the view's canvas: a vertical scale in steps of 10 with dashed
 * grid lines, seven day columns along the bottom, and a dot for each day that has a reading in
 * dailyValues, labelled with its value and joined by straight lines. The constructor sets sizes
 * and paints once. Each onDraw works out the plot bounds again from the canvas size and keeps them
 * in the public fields before drawing. dayNames and dailyValues are set from outside. Without
 * readings, the scale is left out and a centred no-data message is drawn instead.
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

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import hu.selronia.mibandage.R;
import unnamed.PulseReading;
import unnamed.UiUtils;

public class PulseWeeklyChartsView extends AppCompatImageView {

    public Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint messagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Path linePath = new Path();
    public Calendar calendar = GregorianCalendar.getInstance();

    public boolean useOvalPath;

    public float axisBottom;
    public float plotOffset;
    public float plotTop;
    public float plotRight;
    /**
     * The scale shows gridSteps + 1 lines, each labelled 10 below the one above it, so it covers
     * 150 units (180 down to 30 by default). That bottom of 30 matches the lower clamp in onDraw.
     */
    public float gridSteps = 15;
    public int maxValue = 180;
    /**
     * The week's lowest reading; the list works out the bottom of the scale from it.
     */
    public int minValue;

    public float thinStroke;
    public float smallMargin;
    public float labelOffset;
    public float tickLength;
    public float textSize;
    public float bottomPadding;
    public float leftLabelX;
    public float leftPadding;

    public String[] dayNames;
    /**
     * Keyed by Calendar.DAY_OF_WEEK values, from Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
     * onDraw looks up each day of the current week by that key.
     */
    public Map<Integer, PulseReading> dailyValues;

    public PulseWeeklyChartsView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        // use ovals instead of points
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            useOvalPath = true;

        thinStroke = UiUtils.dpToPx(1);
        smallMargin = UiUtils.dpToPx(2);
        labelOffset = UiUtils.dpToPx(3);
        tickLength = UiUtils.dpToPx(4);
        textSize = UiUtils.dpToPx(10);
        bottomPadding = UiUtils.dpToPx(16);
        leftLabelX = UiUtils.dpToPx(18);
        leftPadding = UiUtils.dpToPx(22);

        int color = UiUtils.getPrimaryColor(getContext());
        axisPaint.setColor(color);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeCap(Paint.Cap.BUTT);
        axisPaint.setStrokeJoin(Paint.Join.MITER);
        axisPaint.setStrokeWidth(thinStroke);

        pointPaint.setColor(UiUtils.getAccentColor(getContext()));
        pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pointPaint.setStrokeCap(Paint.Cap.ROUND);
        pointPaint.setStrokeJoin(Paint.Join.ROUND);
        pointPaint.setStrokeWidth(tickLength);

        gridPaint.setColor(UiUtils.getGridColor(getContext()));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeCap(Paint.Cap.BUTT);
        gridPaint.setStrokeWidth(thinStroke);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{tickLength, tickLength}, 0));

        labelPaint.setColor(UiUtils.getTextColor(getContext()));
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setTextSize(textSize);

        valuePaint.setColor(UiUtils.getAccentColor(getContext()));
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setHinting(Paint.HINTING_ON);
        valuePaint.setTextSize(textSize);
        valuePaint.setTextAlign(Paint.Align.CENTER);

        messagePaint.setColor(color);
        messagePaint.setStyle(Paint.Style.FILL);
        messagePaint.setTextAlign(Paint.Align.CENTER);
        messagePaint.setHinting(Paint.HINTING_ON);
        messagePaint.setTextSize(UiUtils.dpToPx(16));
        messagePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));

        // A top margin of one text height, so the label on the top grid line is not cut off at the
        // view's edge.
        plotOffset = textSize;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final boolean hasData = dailyValues != null && !dailyValues.isEmpty();

        // vertical axis
        axisBottom = canvas.getHeight() - bottomPadding;
        plotTop = axisBottom - textSize;
        plotRight = canvas.getWidth() - smallMargin;
        canvas.drawLine(leftPadding, thinStroke, leftPadding, axisBottom, axisPaint);

        // labels and grid on vertical axis
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        // With axisBottom 184 and textSize 10, plotTop is 174 and plotOffset is 10, so the 164
        // pixels between them split into 15 steps of about 10.9.
        final float hStep = (plotTop - plotOffset) / gridSteps;
        if (hasData) {
            for (int i = 0; i <= gridSteps; ++i) {
                float y = hStep * i + plotOffset;
                // tick
                canvas.drawLine(leftLabelX, y, leftPadding, y, axisPaint);
                // grid
                linePath.reset();
                linePath.moveTo(leftPadding + tickLength, y);
                linePath.lineTo(plotRight, y);

                // Every other grid line is drawn stronger, starting with the top one.
                if (i % 2 == 0)
                    gridPaint.setAlpha(80);
                else
                    gridPaint.setAlpha(20);

                // The label for line i is maxValue - i * 10, so i = 3 gives 150. The trailing
                // space keeps the right-aligned text off the tick.
                canvas.drawPath(linePath, gridPaint);
                // draw value labels
                canvas.drawText((maxValue - i * 10) + " ", leftLabelX, y + tickLength, labelPaint);
            }
        }

        // horizontal axis
        canvas.drawLine(leftPadding, axisBottom, plotRight, axisBottom, axisPaint);

        // labels on horizontal axis
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // The width is cut into eight steps, so the seven columns sit at steps 1 to 7 with one
        // step of space at each end.
        final float hDaySteps = (plotRight - leftPadding) / 8f;
        if (dayNames != null) {
            // dayNames needs at least seven entries, in the same order the data loop walks the
            // week, starting at the locale's first day of the week.
            for (int i = 0; i < 7; ++i) {
                final float x = leftPadding + hDaySteps * (i + 1);
                canvas.drawLine(x, axisBottom, x, axisBottom + tickLength, axisPaint);
                canvas.drawText(dayNames[i], x, canvas.getHeight() - smallMargin, labelPaint);
            }
        }

        // draw lines if there are data points
        if (hasData) {
            // Pixels per unit of pulse across the 150-unit span. With the 164 pixels from the
            // example above, this is about 1.09.
            final float vValueSteps = (plotTop - plotOffset) / (gridSteps * 10f);
            linePath.reset();
            float lastX = -1, lastY = -1;

            calendar.setTimeInMillis(System.currentTimeMillis());
            final int firstDay = calendar.getFirstDayOfWeek();
            // This moves the calendar to the first day of the current week. The loop then steps
            // one day at a time, so column i shows the i-th day. For example, if Monday comes
            // first, column 7 reads the SUNDAY key.
            calendar.set(Calendar.DAY_OF_WEEK, firstDay);
            for (int i = 1; i <= 7; ++i, calendar.add(Calendar.DAY_OF_WEEK, 1)) {
                final int field = calendar.get(Calendar.DAY_OF_WEEK);
                final PulseReading reading = dailyValues.get(field);
                if (reading == null)
                    continue;

                // clamp value between 30 and maxValue
                int value = reading.getPulse();
                // Readings outside 30 to maxValue are pinned to the edge of the plot, while the
                // label shows the pinned value rather than the raw one.
                if (value > maxValue)
                    value = maxValue;
                else if (value < 30) {
                    value = 30;
                }
                final String text = String.valueOf(value);

                // calculate position
                final float y = plotOffset + vValueSteps * (maxValue - value);
                // A value of maxValue lands on plotOffset and 30 lands on plotTop. With the
                // numbers above, a pulse of 75 maps to 10 + 1.09 × 105, which is about 125.
                final float x = leftPadding + hDaySteps * i;

                // Each point is added to the path as a zero-size oval. The path is stroked later
                // with pointPaint's round caps and a width of tickLength, so each point shows as a
                // dot.
                if (useOvalPath) {
                    linePath.addOval(new RectF(x, y, x, y), Path.Direction.CCW);
                    if (lastX == -1)
                        linePath.setLastPoint(x, y);
                } else {
                    canvas.drawPoint(x, y, pointPaint);
                }

                // The -1 sentinel cannot clash with a real point because x is never less than
                // leftPadding. Days without readings are skipped, so the line bridges the gap to
                // the next day that has one.
                if (lastX != -1)
                    canvas.drawLine(lastX, lastY, x, y, axisPaint);
                lastX = x;
                lastY = y;

                canvas.drawText(text, x, y - labelOffset, valuePaint);
            }

            // The path is drawn after the loop, so the dots sit on top of the connecting lines.
            if (!linePath.isEmpty())
                canvas.drawPath(linePath, pointPaint);
        } else {
            // no points, draw a text
            final Rect textBound = new Rect();
            // Only the first three characters are measured, and only to centre the text
            // vertically. exactCenterY is negative for glyphs above the baseline, so subtracting
            // it lowers the baseline until the text's middle lies at axisBottom / 2.
            messagePaint.getTextBounds(getContext().getString(R.string.no_data_found), 0, 3, textBound);
            canvas.drawText(getContext().getString(R.string.no_data_found),
                    leftPadding + (plotRight - leftPadding) / 2.0f,
                    axisBottom / 2 - textBound.exactCenterY(), messagePaint);
        }
    }

    public void setDayNames(String[] dayNames) {
        this.dayNames = dayNames;
    }

}
