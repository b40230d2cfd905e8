/*
 * Draws a time lap chart over an image view: the Y axis shows each lap's own duration and the X
 * axis the cumulative elapsed time. setTimeLapEntries must run before anything can appear. It
 * keeps the list and derives the last entry, the largest lap interval and each axis's time unit,
 * which onDraw reads on every pass. onDraw paints labelled axes, a dashed grid, and one point per
 * entry joined by lines. It also draws a dashed vertical marker under the entry chosen with
 * setSelectedTimeLapEntry.
 */
package hu.selronia.mibandage.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatImageView;

import hu.selronia.mibandage.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.TimeLap;
import unnamed.UiUtils;

/**
 * View to visualize time lap values.
 */
public class TimeLapAndDetailsView extends AppCompatImageView {
  /** Thickness of axis in pixels. */
  public float axisStrokeWidth;
  /** Offset from the bottom by which the value label is placed. */
  public float labelOffset;
  /** Typical length of a point indicator placed on the axis. */
  public float tickSize;
  /**
   * Gap above the chart; the constructor copies it into chartTop.
   */
  public float margin;
  public float rightMargin;
  /**
   * Space below the X axis for its ticks and labels; onDraw subtracts it from the canvas height to
   * get chartBottom.
   */
  public float bottomMargin;
  /**
   * X at which the Y axis ticks start and against which their labels are right-aligned; chartLeft
   * sits 4dp further right, so each tick is exactly tickSize long.
   */
  public float leftMargin;

  /** Left absolute coordinate of the chart. */
  public float chartLeft;
  /** Top absolute coordinate of the chart. */
  public float chartTop;
  /** Bottom absolute coordinate of the chart. */
  public float chartBottom;
  /** Right absolute coordinate of the chart. */
  public float chartRight;

  /** Paint used for axes and the lines connecting the values. */
  public Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Paint for entry points; the round cap and a stroke width of tickSize make each drawPoint a dot
   * of that diameter.
   */
  public Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /** Paint used for value selection visualization */
  public Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Paint for the dashed horizontal grid; onDraw changes its alpha per row.
   */
  public Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Paint for axis labels; onDraw switches its alignment between the two axes.
   */
  public Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Entry marked by a vertical dashed line; it is matched against the list by id, not by
   * reference.
   */
  public TimeLap selectedEntry;

  /** Source ArrayList for time lap entries. */
  public ArrayList<TimeLap> entries;
  /**
   * Last list entry; its elapsed value spans the whole X axis and picks the X unit.
   */
  public TimeLap lastEntry;
  /**
   * Largest gap in milliseconds between consecutive elapsed values; it maps to the top of the
   * chart.
   */
  public long maxInterval;
  /**
   * Milliseconds per Y axis unit: 3,600,000, 60,000 or 1000.
   */
  public float timeScale;
  /**
   * String resource naming the Y axis unit, chosen together with timeScale.
   */
  public int coordYTimeFormat;
  /**
   * Milliseconds per X axis unit, chosen from the last entry's elapsed value.
   */
  public float lastTimeScale;
  public int coordXTimeFormat;

  /** Constructor to instantiate from layout. */
  @SuppressWarnings("unused")
  public TimeLapAndDetailsView(Context context, AttributeSet attrs) {
    super(context, attrs, 0);

    // Sizes are given in dp and converted to pixels once here, so the drawing code works in pixels
    // only.
    this.axisStrokeWidth = UiUtils.dpToPx(1f);
    this.labelOffset = UiUtils.dpToPx(2f);
    this.tickSize = UiUtils.dpToPx(4f);
    this.margin = UiUtils.dpToPx(8f);
    this.rightMargin = UiUtils.dpToPx(10f);
    this.bottomMargin = UiUtils.dpToPx(14f);
    this.leftMargin = UiUtils.dpToPx(24f);

    this.axisPaint.setColor(UiUtils.getPrimaryColor(getContext()));
    this.axisPaint.setStyle(Paint.Style.STROKE);
    this.axisPaint.setStrokeCap(Paint.Cap.BUTT);
    this.axisPaint.setStrokeJoin(Paint.Join.MITER);
    this.axisPaint.setStrokeWidth(this.axisStrokeWidth);

    this.pointPaint.setColor(UiUtils.getAccentColor(getContext()));
    this.pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    this.pointPaint.setStrokeCap(Paint.Cap.ROUND);
    this.pointPaint.setStrokeJoin(Paint.Join.ROUND);
    this.pointPaint.setStrokeWidth(this.tickSize);

    this.selectedPaint.setColor(UiUtils.getAccentColor(getContext()));
    this.selectedPaint.setStyle(Paint.Style.STROKE);
    this.selectedPaint.setStrokeCap(Paint.Cap.BUTT);
    this.selectedPaint.setStrokeWidth(this.axisStrokeWidth);
    // Dash and gap both equal tickSize, giving the selection marker and the grid the same dash
    // rhythm.
    this.selectedPaint.setPathEffect(new DashPathEffect(
        new float[] { this.tickSize, this.tickSize }, 0));

    this.gridPaint.setColor(UiUtils.getGridColor(getContext()));
    this.gridPaint.setStyle(Paint.Style.STROKE);
    this.gridPaint.setStrokeCap(Paint.Cap.BUTT);
    this.gridPaint.setStrokeWidth(this.axisStrokeWidth);
    this.gridPaint.setPathEffect(new DashPathEffect(
        new float[] { this.tickSize, this.tickSize }, 0));

    this.textPaint.setColor(UiUtils.getTextColor(getContext()));
    this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    this.textPaint.setTextSize(UiUtils.dpToPx(10));

    // set inset defaults
    this.chartLeft = UiUtils.dpToPx(28f);
    // chartLeft and chartTop are fixed here, while chartRight and chartBottom depend on the canvas
    // size and are recomputed in each onDraw.
    this.chartTop = this.margin;
  }

  /**
   * Release the paints and the source collection of time lap entries.
   */
  public void release() {
    this.axisPaint = null;
    this.pointPaint = null;
    this.selectedPaint = null;

    this.gridPaint = null;
    this.textPaint = null;

    this.selectedEntry = null;
    // The list is emptied and trimmed in place, so any other holder of the same list object sees
    // it empty as well.
    this.entries.clear();
    this.entries.trimToSize();
    this.entries = null;

    this.lastEntry = null;
  }

  @StringRes
  public int getCoordXTimeFormat() {
    // Returns the X unit string resource picked by setTimeLapEntries; it is 0 until a non-empty
    // list has been set.
    return this.coordXTimeFormat;
  }

  @StringRes
  public int getCoordYTimeFormat() {
    return this.coordYTimeFormat;
  }

  @Override
  public void onDraw(Canvas canvas) {
    // lastEntry is only assigned by setTimeLapEntries for a non-empty list, so nothing is drawn
    // before that.
    if (this.entries != null && this.lastEntry != null) {
      this.chartBottom = canvas.getHeight() - this.bottomMargin;
      this.chartRight = canvas.getWidth() - this.rightMargin;

      // Y axis
      canvas.drawLine(this.chartLeft, this.axisStrokeWidth,
          this.chartLeft, this.chartBottom,
          this.axisPaint);

      this.textPaint.setTextAlign(Paint.Align.RIGHT);

      // The top Y label is the largest interval in axis units and ten rows step down from it: with
      // maxInterval 45000 in seconds the labels read 45.0, 40.5, 36.0 down to 4.5, and zero at
      // chartBottom gets no label.
      float timeRepresentation = ((float) this.maxInterval) / this.timeScale;
      float yValueStep = timeRepresentation / 10f;
      float yStep = (this.chartBottom - this.chartTop) / 10f;

      Path horizontalGridPath = new Path();
      for (int i = 0; i < 10; i++) {
        float coordY = (i * yStep) + this.chartTop;

        // axis ticks
        canvas.drawLine(this.leftMargin, coordY, this.chartLeft, coordY, this.axisPaint);

        // grid
        horizontalGridPath.moveTo(this.chartLeft + this.tickSize, coordY);
        horizontalGridPath.lineTo(this.chartRight, coordY);
        if (i % 2 == 0) {
          // Even rows get a stronger grid line (alpha 80) than odd rows (alpha 20).
          this.gridPaint.setAlpha(80);
        } else {
          this.gridPaint.setAlpha(20);
        }
        canvas.drawPath(horizontalGridPath, this.gridPaint);

        String timeText;
        BigDecimal yValue = BigDecimal.valueOf(timeRepresentation - (i * yValueStep));
        // ROUND_DOWN truncates the label to one decimal instead of rounding it, so 4.56 shows as
        // 4.5.
        yValue = yValue.setScale(1, BigDecimal.ROUND_DOWN);
        timeText = String.format(Locale.getDefault(), "%1$,.1f ", yValue);
        timeText += " ";

        canvas.drawText(timeText, this.leftMargin, coordY + this.tickSize, this.textPaint);
        // Resetting the path after each draw keeps every row a single line painted with its own
        // alpha.
        horizontalGridPath.reset();
      }

      // X Axis
      canvas.drawLine(this.chartLeft, this.chartBottom, this.chartRight, this.chartBottom,
          this.axisPaint);

      this.textPaint.setTextAlign(Paint.Align.CENTER);

      // The X axis runs from zero at chartLeft to the last entry's elapsed time at chartRight in
      // 20 steps; with 95000 ms shown in minutes, each step is about 0.079 and tick 10 is labelled
      // 0.7.
      float timeRepresentationX = this.lastEntry.getTimeLapElapsed() / this.lastTimeScale;
      float xValueStep = timeRepresentationX / 20f;
      float xStep = (this.chartRight - this.chartLeft) / 20f;

      // Ticks 1 to 19 leave out both axis ends, and only even ticks get labels.
      for (int i = 1; i < 20; i++) {
        float coordX = ((float) i * xStep) + this.chartLeft;

        // axis ticks
        canvas.drawLine(coordX, this.chartBottom,
            coordX, this.chartBottom + this.tickSize,
            this.axisPaint);

        // only label the even ticks
        if (i % 2 == 0) {
          String lapNumberText;
          BigDecimal xValue =
              BigDecimal.valueOf(i * xValueStep).setScale(1, BigDecimal.ROUND_DOWN);
          lapNumberText = String.format(Locale.getDefault(), "%1$,.1f ", xValue);

          canvas.drawText(lapNumberText, coordX, canvas.getHeight() - this.labelOffset,
              this.textPaint);
        }
      }

      long elapsedTime = 0;
      boolean drawn = false;
      float oldTimeRepresentation = 0f;
      float oldTimeRepresentationX = 0f;
      // Pixels per axis unit on each axis, so an entry lands at its value times the step from the
      // chart origin.
      float stepY = (this.chartBottom - this.chartTop) / (this.maxInterval / this.timeScale);
      float stepX = (this.chartRight - this.chartLeft) / (this.lastEntry.getTimeLapElapsed() / this.lastTimeScale);
      for (TimeLap entry : this.entries) {
        // Each entry's elapsed value is treated as cumulative, so its own interval is the
        // difference from the running total of earlier intervals.
        long interval = entry.getTimeLapElapsed() - elapsedTime;
        // Intervals are inverted against maxInterval, so the longest lap sits at chartTop and
        // shorter laps fall toward chartBottom; with maxInterval 45000, an interval of 20000 lands
        // 25 of 45 units, about 56 percent, down the chart.
        float y = ((this.maxInterval - interval) / this.timeScale) * stepY;
        float x = (entry.getTimeLapElapsed() / this.lastTimeScale) * stepX;

        y = this.chartTop + y;
        x = this.chartLeft + x;

        // The first point has no predecessor, so only later points are joined to the previous one
        // by a line.
        if (!drawn) {
          canvas.drawPoint(x, y, this.pointPaint);
          drawn = true;
        } else {
          canvas.drawPoint(x, y, this.pointPaint);
          canvas.drawLine(oldTimeRepresentationX, oldTimeRepresentation, x, y, this.axisPaint);
        }
        if (this.selectedEntry != null &&
            this.selectedEntry.getId() == entry.getId()) {
          // The selection marker spans the full view height, not only the chart area.
          Path selectedPath = new Path();
          selectedPath.moveTo(x, 0f);
          selectedPath.lineTo(x, canvas.getHeight());
          canvas.drawPath(selectedPath, this.selectedPaint);
        }
        oldTimeRepresentation = y;
        oldTimeRepresentationX = x;

        elapsedTime += interval;
      }
    }
  }

  /**
   * Set selected entry to visualize.
   *
   * @param selected entry to select
   */
  @SuppressWarnings("unused")
  public void setSelectedTimeLapEntry(TimeLap selected) {
    this.selectedEntry = selected;
    // Only this setter triggers a redraw; setTimeLapEntries does not invalidate.
    this.invalidate();
  }

  /**
   * Extract time lap entries we need to draw.
   *
   * @param timeLapEntries the collection to extract entries from
   */
  public void setTimeLapEntries(ArrayList<TimeLap> timeLapEntries) {
    // The previously held list is emptied in place before the new one replaces it.
    if (this.entries != null) {
      this.entries.clear();
    }
    this.entries = timeLapEntries;

    // On null or empty input only the reference changes; lastEntry, maxInterval and both scales
    // keep their earlier values.
    if (this.entries != null && !this.entries.isEmpty()) {
      this.lastEntry = this.entries.get(this.entries.size() - 1);
      long minimum = Long.MAX_VALUE;
      long elapsedTime = 0L;
      this.maxInterval = 0;

      for (TimeLap entry : this.entries) {
        long interval = entry.getTimeLapElapsed() - elapsedTime;
        if (interval > this.maxInterval) {
          this.maxInterval = interval;
        }
        if (interval < minimum) {
          minimum = interval;
        }
        elapsedTime += interval;
      }

      // Each axis unit comes from the largest value that axis shows. A maxInterval of 45000 ms is
      // under a minute, so the Y axis uses seconds. A last elapsed value of 95000 ms reaches a
      // minute, so the X axis uses minutes.
      if (this.maxInterval >= (60 * 60 * 1000)) {
        this.timeScale = (float) (60 * 60 * 1000);
        this.coordYTimeFormat = R.string.unit_hour;
      } else if (this.maxInterval >= (60 * 1000)) {
        this.timeScale = (float) (60 * 1000);
        this.coordYTimeFormat = R.string.unit_minute;
      } else {
        this.timeScale = 1000f;
        this.coordYTimeFormat = R.string.unit_second;
      }

      if (this.lastEntry.getTimeLapElapsed() >= (60 * 60 * 1000)) {
        this.lastTimeScale = (float) (60 * 60 * 1000);
        this.coordXTimeFormat = R.string.unit_hour;
      } else if (this.lastEntry.getTimeLapElapsed() >= (60 * 1000)) {
        this.lastTimeScale = (float) (60 * 1000);
        this.coordXTimeFormat = R.string.unit_minute;
      } else {
        this.lastTimeScale = 1000f;
        this.coordXTimeFormat = R.string.unit_second;
      }
    }
  }
}
