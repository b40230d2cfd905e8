/*
 * Draws a battery-level history chart on the view's canvas, in one of two modes chosen by
 * showLegend. Legend mode draws only a vertical percentage scale from 100 down to 10, and
 * onMeasure makes the view narrow for it. Chart mode draws a bottom time axis with date or time
 * labels, a dashed ten-row grid and a line through dataPoints, mapping time from firstEntry to
 * lastEntry across the width and level 0 to 100 down the height. Callers fill the public
 * dataPoints, firstEntry and lastEntry fields, and onDraw recomputes rightX and bottomY and
 * changes labelPaint's size and alignment on each pass.
 */
package hu.selronia.mibandage.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import hu.selronia.mibandage.R;

import unnamed.BatteryModel;
import unnamed.UiUtils;

public class BatteryDetailsChartsView extends AppCompatImageView
{

    public Paint axisPaint;
    public Paint linePaint;
    public Paint gridPaint;
    public TextPaint labelPaint;
    public TextPaint messagePaint;
    public Path path;

    public boolean showLegend = false;
    public boolean showDataZoomIn = false;

    public float thinStrokeWidth = UiUtils.dpToPx(1.0F);
    public float thickStrokeWidth = UiUtils.dpToPx(2.0F);
    public float dashLength = UiUtils.dpToPx(4.0F);
    public float legendStartX = UiUtils.dpToPx(30.0F);
    public float bottomMargin = UiUtils.dpToPx(16.0F);
    public float labelTextSize = UiUtils.dpToPx(10.0F);
    public float smallLabelTextSize = UiUtils.dpToPx(8.0F);
    /**
     * Pixel height of the sample glyphs at labelTextSize, measured once in the constructor; half
     * of it is added to a tick's y so each label sits centred on its tick.
     */
    public int textHeight;
    /**
     * rightX and bottomY are set at the start of every onDraw from the canvas size, so they only
     * hold real values during or after a draw.
     */
    public float rightX;
    public float bottomY;
    public float legendEndX;
    public float topMargin;
    /**
     * Samples joined into one line in list order; must be non-null whenever firstEntry and
     * lastEntry are both set, because onDraw calls isEmpty on it.
     */
    public ArrayList<BatteryModel> dataPoints;
    /**
     * firstEntry and lastEntry fix the time range: firstEntry's time maps to x = 0 and lastEntry's
     * to rightX, and if either is null only the no-data message is drawn.
     */
    public BatteryModel firstEntry;
    public BatteryModel lastEntry;
    public java.text.DateFormat dateFormat;
    public java.text.DateFormat timeFormat;

    /**
     * Builds every paint and the reusable Path once, so onDraw only resets and reuses them.
     */
    public BatteryDetailsChartsView(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);

        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        messagePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        path = new Path();

        @ColorInt int axisColor = UiUtils.getPrimaryColor(getContext());
        @ColorInt int lineColor = UiUtils.getAccentColor(getContext());

        axisPaint.setColor(axisColor);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeCap(Paint.Cap.BUTT);
        axisPaint.setStrokeJoin(Paint.Join.MITER);
        axisPaint.setStrokeWidth(thinStrokeWidth);

        gridPaint.setColor(UiUtils.getGridColor(getContext()));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeCap(Paint.Cap.BUTT);
        gridPaint.setStrokeWidth(thinStrokeWidth);
        // Dashes and gaps are both dashLength long.
        PathEffect dashPathEffect = new DashPathEffect(new float[]{dashLength, dashLength}, 0);
        gridPaint.setPathEffect(dashPathEffect);


        linePaint.setColor(lineColor);
        linePaint.setStyle(Paint.Style.STROKE);
        PathEffect cornerPathEffect = new CornerPathEffect(5);
        linePaint.setPathEffect(cornerPathEffect);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeWidth(thickStrokeWidth);

        labelPaint.setColor(UiUtils.getTextColor(getContext()));
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setTextSize(labelTextSize);

        messagePaint.setColor(axisColor);
        messagePaint.setStyle(Paint.Style.FILL);
        messagePaint.setTextAlign(Paint.Align.CENTER);
        messagePaint.setHinting(Paint.HINTING_ON);
        messagePaint.setTextSize(UiUtils.dpToPx(16.0F));
        messagePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));

        Rect bounds = new Rect();
        labelPaint.getTextBounds("0123456789%ABCD", 0, 14, bounds);
        textHeight = bounds.height();

        legendEndX = UiUtils.dpToPx(34.0F);
        // Top inset equal to the label text size, which leaves room for the 100 label and the top
        // grid row at the upper edge.
        topMargin = labelTextSize;
        // Month-and-day pattern ordered for the default locale, used for day-based axis labels;
        // timeFormat follows the device's 12/24-hour setting and is used for hour-based labels.
        String datePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMdd");
        dateFormat = new SimpleDateFormat(datePattern);
        timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(@NonNull Canvas canvas)
    {
        super.onDraw(canvas);

        bottomY = canvas.getHeight() - bottomMargin;
        rightX = canvas.getWidth() - thinStrokeWidth;
        // Height of one of ten rows; e.g. bottomY 330 and topMargin 30 give 30 px rows at y = 30,
        // 60, ..., 300, while the 0% level falls on the axis at bottomY.
        float dividerWidthY = (bottomY - topMargin) / 10.0f;

        // Legend mode only draws the percentage scale
        if (showLegend)
        {
            float textWidth;

            canvas.drawLine(legendEndX, thinStrokeWidth, legendEndX, bottomY, axisPaint);
            labelPaint.setTextSize(smallLabelTextSize);
            // The number is right-aligned this far left of legendStartX, which leaves room for the
            // smaller "% " drawn right-aligned at legendStartX.
            textWidth = labelPaint.measureText("% ");
            textWidth = textWidth + thinStrokeWidth;
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            // Ten ticks labelled 100, 90, ..., 10 from the top; no tick or label is drawn for 0.
            for (int i = 0; i < 10.0f; i++)
            {
                float currentY = topMargin + (i * dividerWidthY);
                canvas.drawLine(legendStartX, currentY, legendEndX, currentY, axisPaint);
                // The size switches per label because the percent sign uses the small size and the
                // number the normal size.
                labelPaint.setTextSize(smallLabelTextSize);
                canvas.drawText("% ", legendStartX, currentY + (((float) textHeight) / 2.0f), labelPaint);
                labelPaint.setTextSize(labelTextSize);
                canvas.drawText(String.valueOf(100 - (i * 10)), legendStartX - textWidth, currentY + (((float) textHeight) / 2.0f), labelPaint);
            }
        }
        else
        {
            // Centre alignment puts each time label centred under its tick.
            labelPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawLine(0.0f, bottomY, rightX, bottomY, axisPaint);

            if (firstEntry == null || lastEntry == null)
            {
                Rect textBounds = new Rect();
                // exactCenterY is negative for glyphs above the baseline, so subtracting it centres
                // the message vertically.
                messagePaint.getTextBounds(getContext().getString(R.string.battery_details_no_data), 0, 3, textBounds);
                // The message is centred horizontally by messagePaint's CENTER alignment at half
                // of rightX.
                canvas.drawText(getContext().getString(R.string.battery_details_no_data), rightX / 2.0f, (bottomY / 2.0f) - textBounds.exactCenterY(), messagePaint);
            }
            else
            {

                boolean firstPoint = true;
                long timeSpan = lastEntry.getTime() - firstEntry.getTime();
                long hourSpan;

                // toDays truncates, so the day branch needs at least two whole days: 3.5 days
                // gives dayDiff 3 and three divisions (capped at 7, or 21 when zoomed in), while
                // 30 hours gives dayDiff 1 and falls to the hour branch.
                long dayDiff = TimeUnit.MILLISECONDS.toDays(timeSpan);

                // Number of x axis divisions: days for longer spans, hours otherwise
                if(dayDiff > 1)
                {
                    if(showDataZoomIn)
                    {
                        hourSpan = (dayDiff > 21L) ? 21L : dayDiff;
                    }
                    else
                    {
                        hourSpan = (dayDiff > 7L) ? 7L : dayDiff;
                    }

                }
                else
                {
                    // Hour branch: 30 hours gives 30 divisions capped to 7, or to 24 when zoomed
                    // in; a span under one hour gives 0, which leads to the no-data message below.
                    hourSpan = TimeUnit.MILLISECONDS.toHours(timeSpan);
                    if(showDataZoomIn)
                    {
                        hourSpan = (hourSpan > 24L) ? 24L : hourSpan;
                    }
                    else
                    {
                        hourSpan = (hourSpan > 7L) ? 7L : hourSpan;
                    }
                }

                // Also shows no data when the latest level is 0 or below or the list is empty; the
                // hourSpan check keeps the divisions below from dividing by zero.
                if(lastEntry.getBatteryLevel() <= 0 || hourSpan <= 0L || dataPoints.isEmpty())
                {
                    Rect textBounds = new Rect();
                    messagePaint.getTextBounds(getContext().getString(R.string.battery_details_no_data), 0, 3, textBounds);
                    canvas.drawText(getContext().getString(R.string.battery_details_no_data), rightX / 2.0f, (bottomY / 2.0f) - textBounds.exactCenterY(), messagePaint);
                }
                else
                {
                    // Example: rightX 700 and hourSpan 7 give ticks at x = 100, 200, ..., 600 (j
                    // runs from 1 to 6, so the ends get none), each labelled with firstEntry's
                    // time plus j sevenths of the span.
                    float count = rightX / hourSpan;
                    long fullTime = timeSpan / hourSpan;
                    // Scales the whole range to the width, so a sample at lastEntry's time lands
                    // exactly at x = rightX.
                    float pixelsPerMillisecond = rightX / timeSpan;

                    for (int j = 1; j < hourSpan; j++)
                    {
                        float x = j * count;
                        canvas.drawLine(x, bottomY, x, bottomY + dashLength, axisPaint);
                        long subtime = firstEntry.getTime() + (fullTime * j);
                        if (dayDiff > 1L)
                        {
                            // The label baseline is the canvas bottom, inside the bottomMargin
                            // strip below the axis.
                            canvas.drawText(dateFormat.format(subtime), x, (float) canvas.getHeight(), labelPaint);
                        } else
                        {
                            canvas.drawText(timeFormat.format(subtime), x, (float) canvas.getHeight(), labelPaint);
                        }
                    }

                    for (int i = 0; i < 10.0f; i++)
                    {
                        float currentY = topMargin + (i * dividerWidthY);
                        path.reset();
                        // Grid rows start dashLength in from the left edge and run to rightX.
                        path.moveTo(dashLength, currentY);
                        path.lineTo(rightX, currentY);
                        // Even rows (100%, 80%, ...) are drawn stronger, at alpha 80, than odd
                        // rows at alpha 20.
                        if (i % 2 == 0)
                        {
                            gridPaint.setAlpha(80);
                        } else
                        {
                            gridPaint.setAlpha(20);
                        }
                        canvas.drawPath(path, gridPaint);
                    }

                    // Pixels per percent; with a 300 px plot height a level of 75 lies 25 × 3 = 75
                    // px below topMargin, and level 100 sits on topMargin.
                    float multiplierY = (bottomY - topMargin) / 100.0f;
                    path.reset();

                    for (BatteryModel dataPoint : dataPoints)
                    {
                        float y = topMargin + (multiplierY * (100 - dataPoint.getBatteryLevel()));
                        float x = pixelsPerMillisecond * (dataPoint.getTime() - firstEntry.getTime());

                        // The first sample starts the path and its lineTo to the same point has
                        // zero length; every later sample extends the line, so the line follows
                        // list order rather than time order.
                        if (firstPoint)
                        {
                            path.moveTo(x, y);
                            firstPoint = false;
                        }
                        path.lineTo(x, y);
                    }

                    canvas.drawPath(path, linePaint);
                }
            }
        }
    }

    @Override@SuppressWarnings("SuspiciousNameCombination")
    public void onMeasure(int wms, int hms)
    {
        // Legend mode asks for just enough width to reach the axis at legendEndX plus its stroke,
        // floored; in both custom branches resolveSizeAndState lets an EXACTLY width spec override
        // the request, and the height is taken straight from the spec size.
        if (showLegend)
        {
            double width = Math.floor(legendEndX + axisPaint.getStrokeWidth());
            setMeasuredDimension(resolveSizeAndState((int) width, wms, 0), MeasureSpec.getSize(hms));
        }
        else if (showDataZoomIn)
        {
            // Zoomed-in chart is three times as wide as the available space
            setMeasuredDimension(resolveSizeAndState(MeasureSpec.getSize(wms) * 3, wms, 0), MeasureSpec.getSize(hms));
        }
        else
        {
            // In the default mode the image view's own measuring applies.
            super.onMeasure(wms, hms);
        }
    }

    /**
     * Only stores the flag; onMeasure and onDraw read it on the next measure and draw pass.
     */
    public void setShowLegend(boolean showLegend)
    {
        this.showLegend = showLegend;
    }

    /**
     * Only stores the flag; it changes both the measured width and the division caps in onDraw.
     */
    public void setShowDataZoomIn(boolean showDataZoomIn)
    {
        this.showDataZoomIn = showDataZoomIn;
    }

}
