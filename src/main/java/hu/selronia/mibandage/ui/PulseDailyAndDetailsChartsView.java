/*
 * Draws a 24-hour pulse chart with a y-axis, an x-axis, grid rows, red dashed limit lines, a curve
 * with dots and optional value labels, a selection marker, and a step-count strip along the
 * bottom. Callers pass data through setData and setActivityPeriodModels. onSizeChanged must run
 * before anything is drawn, because it creates the offscreen bitmap that receives the dots, labels
 * and curve; onDraw then copies that bitmap onto the screen canvas. setShowLegend and setShowData
 * let one class serve as a narrow axis column or as a wide data area, and onMeasure sizes each
 * case differently.
 */
package hu.selronia.mibandage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.Date;

import hu.selronia.mibandage.R;
import unnamed.ActivityPeriod;
import unnamed.ColorResolver;
import unnamed.PulseReading;
import unnamed.StepRecord;
import unnamed.UiUtils;

/**
 * Napi pulzusgörbe és lépésszám sáv kirajzolása.
 */
public class PulseDailyAndDetailsChartsView extends AppCompatImageView {


    /**
     * Samples are plotted in list order. When this is null, onDraw skips every pulse and step
     * drawing and shows the no-data message instead.
     */
    public ArrayList<PulseReading> pulseEntries;
    /**
     * Its timestamp gets a vertical dashed line. A non-zero timeEndHourAverage adds a second line
     * and shades the span between the two.
     */
    public PulseReading selectedPulseEntry;
    /**
     * Compared against "MINUTE", "QUARTER_HOUR", "HALF_HOUR" and "HOUR" to shift x positions. Any
     * other value leaves points on the whole hour. setData calls equals on it, so it must not be
     * null.
     */
    public String timeUnit;
    /**
     * True only for "HOUR", which turns on a numeric label at each pulse point.
     */
    public boolean hourMode;
    /**
     * Selects the shorter plot height in onDraw.
     */
    public boolean compactLayout;
    /**
     * A limit line is drawn for each bound only when the bound lies inside the visible value
     * range.
     */
    public int lowerBound;
    public int upperBound;

    /**
     * Read only by setData to derive chartMax and valueStep.
     */
    public int minValue;
    public int maxValue;

    // rajz elemek
    public Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Draws onto the bitmap with DST_OVER, so the curve ends up beneath the dots and labels
     * already painted there.
     */
    public Paint curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint limitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint emptyTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Recomputed on every onDraw from the canvas size.
     */
    public float baselineY, chartTop, chartRight;
    public float activityTop;
    /**
     * One path is shared by the grid rows, limit lines, curve and selection marker, and it is
     * reset before each use.
     */
    public Path path = new Path();
    /**
     * This canvas and the bitmap are created together in onSizeChanged. onDraw erases the bitmap
     * and refills it on every pass.
     */
    public Canvas bitmapCanvas;
    public Bitmap bitmap;
    /**
     * Reused to read hours and minutes through the deprecated Date getters, which use the default
     * time zone.
     */
    public Date tempDate = new Date();
    // az Y irány max
    public int chartMax = 180;
    // az Y irány megjelenítési lépések
    public float valueStep = 15f;

    // layout beállítások
    public float thinStroke = UiUtils.dpToPx(1f);
    /**
     * Also sets the dash length and the stroke width that sizes the dots.
     */
    public float tickSize = UiUtils.dpToPx(4);
    public float textSize = UiUtils.dpToPx(10);
    /**
     * Right edge of the y-axis labels and of the step icon.
     */
    public float labelX = UiUtils.dpToPx(18f);
    /**
     * X where the plot starts: 22dp with the legend, 0 without. setShowLegend keeps it in sync.
     */
    public float leftMargin;
    /**
     * Y of the top grid row, one text size down, so the chartMax label fits above it.
     */
    public float topOffset;
    public float bottomPadding = UiUtils.dpToPx(14f);
    public float sidePadding = UiUtils.dpToPx(2f);
    public float smallPadding = UiUtils.dpToPx(3f);
    /**
     * Measured digit height. It places labels below points and bounds the area where a label may
     * hang below a point.
     */
    public int textHeight;
    public float iconHalfSize = UiUtils.dpToPx(8f);
    public boolean showLegend = true;
    public boolean showData = true;
    public Drawable legendIcon;
    /**
     * Step periods drawn in the bottom strip. topActivityPeriod holds the one with the most steps,
     * which scales the strip height.
     */
    public ArrayList<ActivityPeriod> activityPeriods;
    public ActivityPeriod topActivityPeriod;

    /**
     * Configures every paint once. Colors come from the theme helpers, and the limit color comes
     * from the platform's dark red.
     */
    public PulseDailyAndDetailsChartsView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        int bgColor = UiUtils.getPrimaryColor(getContext());
        int accentColor = UiUtils.getAccentColor(getContext());

        // tengelyvonalak
        axisPaint.setColor(bgColor);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeCap(Paint.Cap.BUTT);
        axisPaint.setStrokeJoin(Paint.Join.MITER);
        axisPaint.setStrokeWidth(thinStroke);

        // maga a görbe
        curvePaint.setColor(bgColor);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        // Rounds the curve's corners with a 5 px radius.
        curvePaint.setPathEffect(new CornerPathEffect(5));
        curvePaint.setStrokeCap(Paint.Cap.ROUND);
        curvePaint.setStrokeJoin(Paint.Join.ROUND);
        curvePaint.setStrokeWidth(thinStroke);

        // Pont a görbén
        pointPaint.setColor(accentColor);
        pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pointPaint.setStrokeCap(Paint.Cap.ROUND);
        pointPaint.setStrokeJoin(Paint.Join.ROUND);
        // A stroke width of tickSize makes each drawPoint call a round dot 4dp across.
        pointPaint.setStrokeWidth(tickSize);

        // határérték vonalak
        limitPaint.setColor(ColorResolver.getColor(getResources(), android.R.color.holo_red_dark, null));
        limitPaint.setStyle(Paint.Style.STROKE);
        limitPaint.setStrokeCap(Paint.Cap.BUTT);
        limitPaint.setStrokeWidth(thinStroke);
        limitPaint.setPathEffect(new DashPathEffect(new float[]{tickSize, tickSize}, 0));

        // kijelölési vonal
        selectionPaint.setColor(accentColor);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeCap(Paint.Cap.BUTT);
        selectionPaint.setStrokeWidth(thinStroke);
        selectionPaint.setPathEffect(new DashPathEffect(new float[]{tickSize, tickSize}, 0));

        // kijelölt időszak kitöltése
        areaPaint.setColor(UiUtils.getHighlightColor(getContext()));
        areaPaint.setStyle(Paint.Style.FILL);
        // An alpha of 50 out of 255 keeps the shaded selection span translucent over the chart.
        areaPaint.setAlpha(50);

        // rácsvonal
        gridPaint.setColor(UiUtils.getGridColor(getContext()));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeCap(Paint.Cap.BUTT);
        gridPaint.setStrokeWidth(thinStroke);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{tickSize, tickSize}, 0));

        // tengelyfeliratok
        textPaint.setColor(UiUtils.getTextColor(getContext()));
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextSize(textSize);

        // értékfeliratok
        valuePaint.setColor(accentColor);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setHinting(Paint.HINTING_ON);
        valuePaint.setTextSize(textSize);
        valuePaint.setTextAlign(Paint.Align.CENTER);

        // ha üres
        emptyTextPaint.setColor(bgColor);
        emptyTextPaint.setStyle(Paint.Style.FILL);
        emptyTextPaint.setTextAlign(Paint.Align.CENTER);
        emptyTextPaint.setHinting(Paint.HINTING_ON);
        emptyTextPaint.setTextSize(UiUtils.dpToPx(16f));
        emptyTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));

        legendIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_steps);

        // szöveg térigény
        Rect textBounds = new Rect();
        // Only the digit height matters, because the labels are numbers.
        textPaint.getTextBounds("0123456789", 0, 9, textBounds);
        textHeight = textBounds.height();

        // Same value that setShowLegend(true) sets.
        leftMargin = UiUtils.dpToPx(22f);
        topOffset = textSize;
    }

    /**
     * Majdnem olyan, mintha az view-t üríteném
     */
    public void release() {

        // Afterwards bitmap is null, so onDraw returns at its first check. The lists are the
        // caller's own objects, stored by reference, so clearing them empties them for the caller
        // too.
        axisPaint = null;
        curvePaint = null;
        pointPaint = null;
        limitPaint = null;
        selectionPaint = null;
        areaPaint = null;
        gridPaint = null;
        textPaint = null;
        valuePaint = null;
        emptyTextPaint = null;
        path = null;
        tempDate = null;
        legendIcon = null;

        selectedPulseEntry = null;
        if (pulseEntries != null) {
            pulseEntries.clear();
            pulseEntries.trimToSize();
            pulseEntries = null;
        }
        if (activityPeriods != null) {
            activityPeriods.clear();
            activityPeriods.trimToSize();
            activityPeriods = null;
        }
        topActivityPeriod = null;
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
        bitmapCanvas = null;
    }

    // grafikonok adatai
    public void setData(ArrayList<PulseReading> pulseEntries, String timeUnit, boolean compactLayout, int lowerBound, int upperBound, int minValue, int maxValue) {

        // The list is kept by reference, not copied. Example: min 52 and max 148 give chartMax =
        // ceil(14.8)*10 = 150 and chartMin = 50. The integer division then gives valueStep = 10,
        // meaning ten rows of 10 bpm each.
        this.pulseEntries = pulseEntries;
        this.timeUnit = timeUnit;
        this.hourMode = timeUnit.equals("HOUR");
        this.compactLayout = compactLayout;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.minValue = minValue;
        this.maxValue = maxValue;

        // Rounds the maximum up to the next multiple of 10.
        this.chartMax = (int) (Math.ceil(maxValue / 10f) * 10);

        // a tartomány 10-es lépésekben
        int chartMin = (int) (Math.floor(this.minValue / 10f) * 10);
        // Integer division, so the step is a whole number of 10-bpm rows.
        valueStep = (chartMax - chartMin) / 10;

        // ha túl kicsi a lépés
        if (valueStep < 3) {
            // Example: min 60 and max 75 give chartMax 80 and 2 rows. That becomes chartMax 90
            // with 3 rows, so the bottom row stays at 60. With min 60 and max 61, both checks run,
            // ending at chartMax 80 with 3 rows.
            this.chartMax += 10;
            valueStep++;
        }
        if (valueStep < 3) {
            valueStep++;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Only delegates. The bitmap is kept until release or the next size change.
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Order matters: axes and grid go straight onto the canvas, dots and curve go onto the
        // bitmap, the bitmap is copied over the grid, and then the selection and step strip are
        // drawn on top.
        super.onDraw(canvas);

        // a bitmap csak az első méretezés után jön létre
        if (bitmap == null) {
            return;
        }

        // Clearing to transparent stops the previous frame's dots and labels from remaining in the
        // bitmap.
        bitmap.eraseColor(0);

        // ************************ range számítások

        // x és y tengely hossza
        baselineY = canvas.getHeight() - bottomPadding;
        chartRight = canvas.getWidth() - sidePadding;

        // A point below this y has no room for a label underneath it before the x-axis labels, so
        // its label goes above.
        float topLegendArea = baselineY - textHeight;
        topLegendArea -= smallPadding;
        // referencia vonalak helye
        if (compactLayout) {
            chartTop = baselineY - textSize;
        } else {
            chartTop = baselineY - textSize - UiUtils.dpToPx(34f);
        }

        // legeza vonal ha be van kapcsolva
        if (showLegend) {
            // The y-axis runs from the top down to one text size below the lowest grid row.
            canvas.drawLine(leftMargin, thinStroke, leftMargin, chartTop + textSize, axisPaint);
        }

        // ************************ egy óra szélessége
        float hourW24 = (chartRight - leftMargin) / 24f;

        // az X tengely, de csak akkor ha be van kapcsolva
        if (showData) {
            canvas.drawLine(leftMargin, baselineY, chartRight, baselineY, axisPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            int txt = 0;

            // legendával óránként, anélkül félóránként jelölök
            if (showLegend) {
                // Draws 23 hour ticks and labels the even hours. The text baseline sits at the
                // canvas bottom, inside bottomPadding.
                for (int i = 1; i < 24; i++) {
                    float x = i * hourW24 + leftMargin;
                    canvas.drawLine(x, baselineY, x, baselineY + tickSize, axisPaint);
                    // 2 óránként írom ki
                    if (i % 2 == 0) {
                        canvas.drawText(String.valueOf(i), x, canvas.getHeight(), textPaint);
                    }
                }
            }
            else {
                // Without the legend, ticks are drawn every half hour. Only even indices get a
                // label, and the label is the hour: index 2 is "1".
                float halfHourW = hourW24 / 2;
                for (int i = 1; i < 48; i++) {
                    float x = i * halfHourW + leftMargin;
                    canvas.drawLine(x, baselineY, x, baselineY + tickSize, axisPaint);
                    // óránként írom ki
                    if (i % 2 == 0) {
                        txt = i / 2;
                        canvas.drawText(String.valueOf(txt), x, canvas.getHeight(), textPaint);
                    }
                }
            }
        }

        if (pulseEntries != null) {
            // szintek
            textPaint.setTextAlign(Paint.Align.RIGHT);
            // Example: chartTop 300, topOffset 30 and 10 rows give 27 px per 10-bpm row.
            float valueHeight = (chartTop - topOffset) / valueStep;
            // Draws valueStep + 1 lines. Row 0 is at topOffset and is labelled chartMax, and each
            // row below is 10 lower.
            for (int i = 0; i <= valueStep; i++) {
                float y = i * valueHeight + topOffset;


                // az Y tengely értékei
                if (showLegend) {
                    // The label's baseline is pushed down by tickSize so the text lines up with
                    // its row.
                    canvas.drawText((chartMax - i * 10) + " ", labelX, tickSize + y, textPaint);
                    // az Y tengely

                    canvas.drawLine(labelX, y, leftMargin, y, axisPaint);
                }
                // ************************ vízszintes rácsvonalak
                if (showData) {
                    path.reset();
                    path.moveTo(tickSize + leftMargin, y);
                    path.lineTo(chartRight, y);
                    // Alternate rows are drawn stronger (alpha 80) and fainter (alpha 20).
                    if (i % 2 == 0) {
                        gridPaint.setAlpha(80);
                    } else {
                        gridPaint.setAlpha(20);
                    }
                    canvas.drawPath(path, gridPaint);
                }
            }
            if (showData) {
                // Pixels per single bpm, because each row spans 10 bpm.
                float step = valueHeight / 10;
                float limitY;
                // alsó határérték jelzése
                if (chartMax - 10 * valueStep <= lowerBound) {
                    limitY = (chartMax - lowerBound) * step + topOffset;
                    path.reset();
                    path.moveTo(tickSize + leftMargin, limitY);
                    path.lineTo(chartRight, limitY);
                    canvas.drawPath(path, limitPaint);
                }
                // felső határérték jelzése
                if (chartMax >= upperBound) {
                    limitY = (chartMax - upperBound) * step + topOffset;
                    path.reset();
                    path.moveTo(tickSize + leftMargin, limitY);
                    path.lineTo(chartRight, limitY);
                    canvas.drawPath(path, limitPaint);
                }

                // ************************ Magát a pulzust rajzolom ki görbén

                float x = 0, y = 0;
                // -1 marks that no sample has been drawn yet.
                float lastX = -1, lastY = -1;
                path.reset();
                // az összes adatra
                for (PulseReading sample : pulseEntries) {

                    int value = sample.getPulse();

                    // a megjeleníthető tartományba szorítom az értéket
                    if (value > chartMax) {
                        value = chartMax;
                    } else if (value < 30) {
                        value = 30;
                    }
                    // Example: chartMax 150, a value of 100 and 2.7 px per bpm give y = 135 +
                    // topOffset.
                    y = (chartMax - value) * step + topOffset;

                    tempDate.setTime(sample.getTimestamp());

                    float hour = tempDate.getHours() == 0 ? 0.001f : tempDate.getHours();

                    // pozíció

                    switch (timeUnit) {
                        case "MINUTE":
                            hour += tempDate.getMinutes() / 60f;
                            break;
                        case "HALF_HOUR":
                            hour += (tempDate.getMinutes() + 15) / 60f;
                            break;
                        case "QUARTER_HOUR":
                            hour += (tempDate.getMinutes() + 7) / 60f;
                            break;
                        case "HOUR":
                            hour += 30 / 60f;
                            break;
                    }
                    x = hour * hourW24 + leftMargin;

                    // The first sample starts the path with moveTo, and every later one extends it
                    // with lineTo. The dot is drawn either way.
                    if (lastX == -1) {
                        // pont rajzolása az első értéknél
                        bitmapCanvas.drawPoint(x, y, pointPaint);
                        // a görbe kezdete
                        path.moveTo(x, y);
                    } else {

                        // pont rajzolása
                        bitmapCanvas.drawPoint(x, y, pointPaint);
                        // a görbe folytatása
                        path.lineTo(x, y);
                    }

                    // The label goes above the point when the curve rises into it (a smaller y is
                    // higher) or when the point is too low for a label underneath. The first
                    // sample has lastY -1, so its label goes below unless the point is low.
                    if (hourMode && value != 0) {
                        // ha egy óra lett megadva akkor inkább a vonal fölé tegyem, ne pedig oda kösse be
                        if (lastY > y || y > topLegendArea) {
                            bitmapCanvas.drawText(String.valueOf(value), x, y - smallPadding, valuePaint);
                        } else {
                            bitmapCanvas.drawText(String.valueOf(value), x, textHeight + y + smallPadding, valuePaint);
                        }
                    }

                    lastX = x;
                    lastY = y;
                }

                // vonal kirajzolás
                bitmapCanvas.drawPath(path, curvePaint);
                // rajzolás a canvasra
                canvas.drawBitmap(bitmap, 0, 0, null);

                // ************************ if any entry is selected draw it
                if (selectedPulseEntry != null) {
                    // Uses the exact minutes, without the bucket shift used for the curve, so the
                    // marker can sit slightly off its dot.
                    tempDate.setTime(selectedPulseEntry.getTimestamp());

                    float hour = tempDate.getHours() == 0 ? 0.001f : tempDate.getHours();
                    float minuteOffset = tempDate.getMinutes() / 60f;

                    float cx = (hour + minuteOffset) * hourW24 + leftMargin;

                    path.reset();
                    // az időpont vonal jelzése
                    path.moveTo(cx, 0);
                    path.lineTo(cx, canvas.getHeight());

                    // átlagolt időszak esetén a végét is jelölöm és kitöltöm
                    if (selectedPulseEntry.timeEndHourAverage != 0) {
                        // The end time gets its own line, and the area between the two lines is
                        // filled with the translucent highlight.
                        tempDate.setTime(selectedPulseEntry.timeEndHourAverage);
                        hour = tempDate.getHours() == 0 ? 0.001f : tempDate.getHours();
                        minuteOffset = tempDate.getMinutes() / 60f;
                        float cx2 = (hour + minuteOffset) * hourW24 + leftMargin;
                        path.moveTo(cx2, 0);
                        path.lineTo(cx2, canvas.getHeight());
                        canvas.drawRect(cx, 0, cx2, canvas.getHeight(), areaPaint);
                    }

                    canvas.drawPath(path, selectionPaint);
                }
            }
            // Lies inside the pulse branch, so the step strip appears only when pulse data is set.
            if (activityPeriods != null) {

                // minden egyes óránál jelölöm az értéket
                int stepInterval = 0;
                switch (timeUnit) {
                    case "QUARTER_HOUR":
                        stepInterval = 8;
                        break;
                    case "HALF_HOUR":
                        stepInterval = 4;
                        break;
                    case "HOUR":
                        stepInterval = 2;
                        break;
                }

                // a lépés sáv teteje
                activityTop = baselineY - UiUtils.dpToPx(28f);

                // a lépés sáv tengelye és ikonja
                if (showLegend) {
                    canvas.drawLine(leftMargin, activityTop, leftMargin, baselineY, axisPaint);

                    // ikon a sáv közepére
                    float iconCenterY = (int) ((baselineY - activityTop) / 2 + activityTop);
                    legendIcon.setBounds(
                            (int) sidePadding,
                            (int) (iconCenterY - iconHalfSize),
                            (int) labelX,
                            (int) (iconCenterY + iconHalfSize)
                    );
                    legendIcon.draw(canvas);
                }

                if (showData) {
                    // Pixels per step, relative to the largest period. Example: an 84 px strip and
                    // a maximum of 2100 steps give 0.04, so 1050 steps rise 42 px. A maximum of 0
                    // flattens everything to the baseline. Requires setActivityPeriodModels to
                    // have set topActivityPeriod.
                    float step = topActivityPeriod.step == 0 ? 0 : (baselineY - activityTop) / topActivityPeriod.step;
                    float cx, cy, endCx, lastCx = -1, lastCy = -1;
                    // Counts periods since the last label.
                    int c = 0;
                    // lépésszámok kirajzolása
                    for (ActivityPeriod measurement : activityPeriods) {
                        c++;

                        // magasság a legnagyobb lépésszámhoz viszonyítva
                        cy = baselineY - measurement.step * step;

                        // az idő a viszonyításhoz
                        tempDate.setTime(measurement.timeStart);
                        float currentHour = tempDate.getHours() == 0 ? 0.001f : tempDate.getHours();

                        // Same start-time shifts as the pulse curve, so steps and pulse line up.
                        switch (timeUnit) {
                            case "MINUTE":
                                currentHour += tempDate.getMinutes() / 60f;
                                break;
                            case "HALF_HOUR":
                                currentHour += (tempDate.getMinutes() + 15) / 60f;
                                break;
                            case "QUARTER_HOUR":
                                currentHour += (tempDate.getMinutes() + 7) / 60f;
                                break;
                            case "HOUR":
                                currentHour += 30 / 60f;
                                break;
                        }

                        // az ideje pozíciónak
                        cx = currentHour * hourW24 + leftMargin;

                        // meghatározom a vonal végét
                        switch (timeUnit) {
                            // perc jelzés csak
                            case "MINUTE":
                                // Only MINUTE periods span from start to end as a horizontal
                                // segment. Other units collapse to a single point.
                                tempDate.setTime(measurement.timeEnd);
                                currentHour = tempDate.getHours() == 0 ? 0.001f : tempDate.getHours();
                                currentHour += (tempDate.getMinutes()) / 60f;
                                endCx = currentHour * hourW24 + leftMargin;
                                break;
                            default:
                                endCx = cx;
                                break;
                        }

                        // Step periods get a dot or segment plus a connector. Other types only
                        // extend the connecting line, and they still advance the last position.
                        if (measurement.miBandActivityType == StepRecord.ActivityType.TYPE_STEP) {

                            // első pont kirajzolása
                            if (lastCx == -1) {
                                // vonal vagy pont
                                if (cx != endCx) {
                                    canvas.drawLine(cx, cy, endCx, cy, pointPaint);
                                } else {
                                    canvas.drawPoint(cx, cy, pointPaint);
                                }
                            }
                            // köztes pont
                            else {
                                // összekötés az előzővel
                                canvas.drawLine(lastCx, lastCy, cx, cy, axisPaint);
                                // vonal vagy pont
                                if (cx != endCx) {
                                    canvas.drawLine(cx, cy, endCx, cy, pointPaint);
                                } else {
                                    canvas.drawPoint(cx, cy, pointPaint);
                                }
                            }

                            // adott időközönként kiírom a lépésszámot
                            if (c >= stepInterval) {
                                // percesnél nem, és csak nem nulla értéket
                                if (!timeUnit.equals("MINUTE") && measurement.step != 0) {
                                    canvas.drawText(String.valueOf(measurement.step), cx, cy - smallPadding, valuePaint);
                                }
                                c = 0;
                            }
                        } else if (lastCx != -1) {
                            // nem lépés típusnál csak összekötöm
                            canvas.drawLine(lastCx, lastCy, cx, cy, axisPaint);
                        }

                        // Using endCx makes the next connector start where the previous segment
                        // ended.
                        lastCy = cy;
                        lastCx = endCx;
                    }
                }
            }
            // Returning here keeps the no-data message from drawing over a chart.
            return;
        }

        // nincs adat: felirat középen
        if (showData) {
            // Text bounds are measured so the message can be centered vertically on the midpoint
            // of the area above the baseline. The message itself comes from a string resource.
            Rect textBounds = new Rect();
            emptyTextPaint.getTextBounds(getContext().getString(2131820858), 0, 3, textBounds);
            String noDataText = getContext().getString(2131820858);
            float centerX = (chartRight - leftMargin) / 2 + leftMargin;
            float centerY = baselineY / 2;
            // exactCenterY is negative for text above its baseline, so subtracting it moves the
            // text's middle onto centerY.
            canvas.drawText(noDataText, centerX, centerY - textBounds.exactCenterY(), emptyTextPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With both legend and data on, the default measurement is used. Only a data-only or
        // legend-only view is sized here.
        if (!showData || !showLegend) {

            int desiredWidth = 0;
            if (showData) {
                // görgethető, a szélesség háromszorosa
                int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
                // Example: 360 px available gives 1080 px, three screens of chart to scroll
                // through.
                desiredWidth = maxWidth * 3;
            } else if (showLegend) {
                // csak a legenda szélessége
                desiredWidth = (int) Math.floor(leftMargin + axisPaint.getStrokeWidth());
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Height is always taken from the spec, while width is reconciled with the spec's
            // constraints.
            int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(
                    resolveSizeAndState(desiredWidth, widthMeasureSpec, 0),
                    desiredHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A new bitmap is made when none exists, when the old one was recycled, or when the size
        // differs. The old one is recycled first.
        super.onSizeChanged(w, h, oldw, oldh);

        // ellenőrzöm, hogy szükséges-e új bitmap
        boolean modified = false;
        if (bitmap == null || bitmap.isRecycled()) {
            modified = true;
        } else if (bitmap.getWidth() != w || bitmap.getHeight() != h) {
            modified = true;
        }

        if (modified) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            // A zero size falls back to 100 by 50 so createBitmap still gets positive dimensions.
            bitmap = Bitmap.createBitmap(w > 0 ? w : 100, h > 0 ? h : 50, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        }
    }

    public void setActivityPeriodModels(ArrayList<ActivityPeriod> activityPeriods) {
        // The list is stored by reference. Nothing is redrawn here, so callers must invalidate the
        // view themselves.
        this.activityPeriods = activityPeriods;

        if (activityPeriods != null) {
            // a legnagyobb lépésértéket kell meghatározzam
            topActivityPeriod = new ActivityPeriod(0L,
                    0L, StepRecord.ActivityType.TYPE_UNSET, 0, 0f, 0f, 0
            );

            for (ActivityPeriod period : activityPeriods) {
                if (period.step >= topActivityPeriod.step) {
                    topActivityPeriod = period;
                }
            }


        }
    }

    /**
     * Beállítja a kijelölt pulzus bejegyzést és újrarajzol.
     */
    public void setSelectedPulseEntry(PulseReading pulseEntrySelected) {
        // Null removes the marker, because onDraw skips it.
        this.selectedPulseEntry = pulseEntrySelected;
        invalidate();
    }

    public void setShowData(boolean showData) {
        // Neither flag setter invalidates or requests layout, even though onMeasure and onDraw
        // read them. Set these before layout.
        this.showData = showData;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
        if (showLegend) {
            // The 22dp margin leaves room for the y labels and the step icon, and matches the
            // constructor's default.
            leftMargin = UiUtils.dpToPx(22f);
        } else {
            leftMargin = 0;
        }
    }
}
