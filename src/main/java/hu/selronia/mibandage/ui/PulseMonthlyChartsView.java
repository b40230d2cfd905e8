/*
 * Draws a month of daily pulse readings in one of two layouts chosen by chartType: a calendar grid
 * with one row per week and seven weekday columns, or a compact line chart with one column per day
 * against a scale counting down from pulseScaleTop. Callers supply data through the setters and
 * the public dayEntries field; onDraw reads the period's start, end, month and week count and
 * looks up each day's reading by its exact millisecond value. The constructor fixes sizes, paints
 * and a weekday-to-column map, and the shared calendar field is moved during every draw. With no
 * period set, only an empty-data message is drawn.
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

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import hu.selronia.mibandage.R;
import unnamed.MonthPeriodModel;
import unnamed.PulseReading;
import unnamed.UiUtils;

public class PulseMonthlyChartsView extends AppCompatImageView {

  public Paint             axisPaint         = new Paint(Paint.ANTI_ALIAS_FLAG);
  public Paint             pointPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
  public Paint             weekBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public Paint             gridPaint         = new Paint(Paint.ANTI_ALIAS_FLAG);
  public Paint             labelPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
  public Paint             weekLabelPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
  public Paint             emptyTextPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
  
  public Path              linePath          = new Path();
  
  /**
   * Daily readings keyed by millisecond time; onDraw looks them up with
   * calendar.getTimeInMillis(), so a reading is found only when its key equals that value exactly.
   */
  public Map<Long, PulseReading> dayEntries;
  /**
   * Keyed by Calendar.WEEK_OF_YEAR; in the calendar layout an average entry enables the week's
   * label and icon, and a minimum entry additionally the week's pulse line.
   */
  public Map<Integer, PulseReading> weekAvgPulseEntries;
  public Map<Integer, PulseReading> weekMinPulseEntries;
  public MonthPeriodModel  monthPeriod;
  public String            chartType;

  public String[]          dayNames;
  public Map<Integer, Integer> weekdayIndexes;

  /**
   * Range used to scale points vertically inside a calendar week row; equal values are treated as
   * a range of 1 to avoid dividing by zero.
   */
  public int maxPulse;
  public int minPulse;
  /**
   * Number of grid steps in the compact scale; with pulseScaleTop 180 and 10 bpm per step the
   * labels run 180, 170 down to 30.
   */
  public float             gridRowCount = 15.0f;
  public int pulseScaleTop = 180;
  /**
   * Height of one text row: digit text height plus textPadding, set in the constructor.
   */
  public float rowHeight;
  public float weekTextOffset;
  
  public float             chartBottom;
  public float             chartRight;
  
  public float             bottomMargin;
  public float             leftMargin;
  public float             strokeWidth;
  public float             smallPadding;
  public float             labelTextSize;
  public float             tickLength;
  public float             pointOffset;
  public float             textPadding;
  /**
   * leftEdge is the x of the vertical axis; topOffset is reset per layout in onDraw (stroke width
   * for calendar, label text size for compact).
   */
  public float             leftEdge, topOffset;
  /**
   * Moved during onDraw and used by the constructor to build weekdayIndexes, so no particular date
   * can be assumed in it between draws.
   */
  public Calendar          calendar          = GregorianCalendar.getInstance();
  public Calendar          weekCalendar      = GregorianCalendar.getInstance();
  public Drawable          weekIcon;
  
  /**
   * True from API 23; points are then added as zero-size ovals to linePath and drawn in one call,
   * otherwise drawn one by one with drawPoint.
   */
  public boolean           supportsOvals     = false;

  public PulseMonthlyChartsView(final Context context, final AttributeSet attrs) {
    super(context, attrs, 0);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      supportsOvals = true;
    }

    /* Dimensions of the chart */
    strokeWidth = UiUtils.dpToPx(1.0F);
    smallPadding = UiUtils.dpToPx(2.0F);
    tickLength = UiUtils.dpToPx(4.0F);
    pointOffset = UiUtils.dpToPx(5.0F);
    textPadding = UiUtils.dpToPx(8.0F);
    labelTextSize = UiUtils.dpToPx(10.0F);

    bottomMargin = UiUtils.dpToPx(16.0F);
    leftMargin = UiUtils.dpToPx(18.0F);

    /* Coloring */
    int accentColor = UiUtils.getAccentColor(getContext());
    int primaryColor = UiUtils.getPrimaryColor(getContext());

    axisPaint.setColor(accentColor);
    axisPaint.setStyle(Paint.Style.STROKE);
    axisPaint.setStrokeCap(Paint.Cap.BUTT);
    axisPaint.setStrokeJoin(Paint.Join.MITER);
    axisPaint.setStrokeWidth(strokeWidth);
    
    pointPaint.setColor(primaryColor);
    pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    pointPaint.setStrokeCap(Paint.Cap.ROUND);
    pointPaint.setStrokeJoin(Paint.Join.ROUND);
    pointPaint.setStrokeWidth(tickLength);

    gridPaint.setColor(UiUtils.getGridColor(getContext()));
    gridPaint.setStyle(Paint.Style.STROKE);
    gridPaint.setStrokeCap(Paint.Cap.BUTT);
    gridPaint.setStrokeWidth(strokeWidth);
    // Dashes and gaps are both tickLength long.
    gridPaint.setPathEffect(new DashPathEffect(new float[] { tickLength, tickLength }, 0));
    
    weekBackgroundPaint.setColor(UiUtils.getHighlightColor(getContext()));
    weekBackgroundPaint.setStyle(Paint.Style.FILL);
    // Set after setColor, since setColor also replaces the alpha.
    weekBackgroundPaint.setAlpha(10);
    
    labelPaint.setColor(UiUtils.getTextColor(getContext()));
    labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    labelPaint.setTextSize(labelTextSize);

    weekLabelPaint.setColor(primaryColor);
    weekLabelPaint.setStyle(Paint.Style.FILL);
    weekLabelPaint.setHinting(Paint.HINTING_ON);
    weekLabelPaint.setTextSize(labelTextSize);

    emptyTextPaint.setColor(accentColor);
    emptyTextPaint.setStyle(Paint.Style.FILL);
    emptyTextPaint.setTextAlign(Paint.Align.CENTER);
    emptyTextPaint.setHinting(Paint.HINTING_ON);
    emptyTextPaint.setTextSize(UiUtils.dpToPx(16.0F));
    emptyTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
    
    weekIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_launcher_normal_mipmap_color);
    
    //Calendar mapping
    weekdayIndexes = new HashMap<Integer, Integer>(7);
    // Starting at the locale's first weekday, the loop maps each Calendar.DAY_OF_WEEK constant to
    // its column 0–6; for example, with Monday first, MONDAY maps to 0 and SUNDAY to 6.
    calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
    calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
    for(int index = 0; index < 7; index += 1) {
      weekdayIndexes.put(calendar.get(Calendar.DAY_OF_WEEK), index);
      calendar.add(Calendar.DAY_OF_WEEK, 1);
    }
    
    //Calculating row height
    Rect rect = new Rect();
    // Measures the first nine digits; only the height is used, giving the space one label line
    // needs.
    labelPaint.getTextBounds("0123456789", 0, 9, rect);
    rowHeight = rect.height() + textPadding;
    weekTextOffset = tickLength;
    
    //Calculate left edge
    leftEdge = UiUtils.dpToPx(22.0F);
    topOffset = strokeWidth;
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    
    // Without a period only the empty-data message is drawn, centered horizontally between
    // leftEdge and chartRight and vertically on chartBottom/2, using the bounds of its first three
    // characters to find the vertical center.
    if(monthPeriod == null) {
      chartBottom = canvas.getHeight() - bottomMargin;
      chartRight = canvas.getWidth() - smallPadding;
      Rect rect = new Rect();
      emptyTextPaint.getTextBounds(getContext().getString(R.string.msg_empty_data), 0, 3, rect);
      canvas.drawText(getContext().getString(R.string.msg_empty_data), leftEdge + (chartRight - leftEdge) / 2f, (chartBottom / 2f) - rect.exactCenterY(), emptyTextPaint);
      return;
    }
    
    // With no day data the calendar layout still draws week numbers and day names, while the
    // compact layout draws only the axes.
    boolean hasData = dayEntries != null && !dayEntries.isEmpty();
    
    labelPaint.setAlpha(255);
    labelPaint.setTextAlign(Paint.Align.RIGHT);
    weekLabelPaint.setAlpha(255);
    weekLabelPaint.setTextAlign(Paint.Align.RIGHT);
    
    chartBottom = canvas.getHeight() - bottomMargin;
    chartRight = canvas.getWidth() - smallPadding;

    // Draw axes
    canvas.drawLine(leftEdge, strokeWidth, leftEdge, chartBottom, axisPaint);
    canvas.drawLine(leftEdge, chartBottom, chartRight, chartBottom, axisPaint);

    // Any chartType other than CALENDAR or COMPACT keeps -1 and reaches the default label, which
    // shares the compact branch.
    int type = -1;
    switch(chartType) {
      case "CALENDAR":
        type = 0;
        break;
      case "COMPACT":
        type = 1;
        break;
    }

    switch (type) {
      case 0:
        topOffset = strokeWidth;
        //Calculate week row count and height
        final float weekCounter = monthPeriod.weekCounter + 1;
        final float weekHeight = (chartBottom - topOffset) / weekCounter;
        // Get pulse range
        float pulseDiff = weekHeight - rowHeight - rowHeight - labelTextSize;
        final float pulseRange = pulseDiff / ((maxPulse - minPulse) == 0 ? 1 : (maxPulse - minPulse));
        // Column widths
        final float columnWidth = (chartRight - leftEdge) / 7f;

        // Rows are filled from the top starting with the week that contains timeEnd, then stepping
        // back one week per row, so the latest week is on top.
        weekCalendar.setTimeInMillis(monthPeriod.timeEnd);
        // Maps WEEK_OF_YEAR to row index so the day-label pass below can find each date's row.
        SparseIntArray taskPositionMapping = new SparseIntArray((int)weekCounter);

        //Draw weeks
        for(int currentWeek = 0; currentWeek < weekCounter; currentWeek += 1) {
          // yPos is the bottom edge of row currentWeek; the lowest rowHeight strip holds the day
          // numbers and the strip above it the pulse values.
          final float yPos = topOffset + weekHeight * (currentWeek + 1);
          final int weekOfYear = weekCalendar.get(Calendar.WEEK_OF_YEAR);

          if (hasData) {
            //Draw week background
            canvas.drawRect(leftEdge, yPos - rowHeight, chartRight, yPos, weekBackgroundPaint);

            //Draw week seperators
            canvas.drawLine(leftMargin, yPos, chartRight, yPos, axisPaint);
            canvas.drawLine(leftMargin, yPos - rowHeight, chartRight, yPos - rowHeight, axisPaint);
            //Remember the row of the week
            taskPositionMapping.put(weekOfYear, currentWeek);

            //Draw week statistics
            final PulseReading weekAvg = weekAvgPulseEntries.get(weekOfYear);
            if (weekAvg != null) {
              final PulseReading weekMin = weekMinPulseEntries.get(weekOfYear);
              canvas.drawText(String.valueOf(weekAvg.getPulse()), leftMargin, yPos - rowHeight - weekTextOffset, weekLabelPaint);

              // The icon sits in a bottomMargin-tall box between smallPadding and leftMargin, just
              // above the weekly average text.
              weekIcon.setBounds((int)smallPadding, ((int) (yPos - rowHeight - rowHeight - weekTextOffset - bottomMargin)), (int)leftMargin, ((int) (yPos - rowHeight - rowHeight - weekTextOffset)));
              weekIcon.draw(canvas);

              if (weekMin != null) {
                //Draw the pulse line of the week
                calendar.setTimeInMillis(weekMin.getTimestamp());
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                linePath.reset();

                float previousPulseXPos   = -1;
                float previousPulseYPos   = -1;
                for (int weekDayInMonth = 0; weekDayInMonth < 7; weekDayInMonth += 1) {
                  final PulseReading pulseReading = dayEntries.get(calendar.getTimeInMillis());

                  if (pulseReading != null) {
                    //Vertical position of the day's pulse inside the week row
                    final float bottomY = (yPos - weekHeight);
                    final float lineY = bottomY + pointOffset;
                    // A higher pulse is drawn higher: a pulse equal to maxPulse sits pointOffset
                    // below the row top, and each bpm lower adds pulseRange pixels.
                    final float yy = lineY + pulseRange * (maxPulse - pulseReading.getPulse());

                    //Determine column
                    final float xx = (leftEdge + columnWidth * (weekdayIndexes.get(calendar.get(Calendar.DAY_OF_WEEK)) + 1)) - columnWidth / 2f;

                    if (supportsOvals) {
                      // A zero-size oval marks the point; linePath is drawn with pointPaint after
                      // the loop, whose round caps and tickLength stroke width render it as a dot.
                      linePath.addOval(new RectF(xx, yy, xx, yy), Path.Direction.CW);
                      if (previousPulseXPos == -1) {
                        linePath.setLastPoint(xx, yy);
                      }
                    } else {
                      canvas.drawPoint(xx, yy, pointPaint);
                    }
                    // Segments between consecutive days with readings are drawn at once in
                    // axisPaint; days without a reading are skipped, so the line joins across
                    // gaps.
                    if (previousPulseXPos != -1)
                      canvas.drawLine(previousPulseXPos, previousPulseYPos, xx, yy, axisPaint);

                    previousPulseXPos = xx;
                    previousPulseYPos = yy;
                  }

                  //Increase calender day
                  calendar.add(Calendar.DAY_OF_MONTH, 1);
                }

                if (!linePath.isEmpty()) {
                  canvas.drawPath(linePath, pointPaint);
                }
              }
            }
          }

          //Draw week counter
          canvas.drawText(String.valueOf(weekOfYear), leftMargin, yPos - weekTextOffset, labelPaint);

          //Decrease counter
          weekCalendar.add(Calendar.WEEK_OF_YEAR, -1);
        }

        //Draw week day labels
        labelPaint.setTextAlign(Paint.Align.CENTER);
        weekLabelPaint.setTextAlign(Paint.Align.CENTER);
        if(dayNames != null) {
          for(int dayOfWeek = 0; dayOfWeek < 7; dayOfWeek += 1) {
            // xPos is the right edge of column dayOfWeek; ticks go on the six inner boundaries,
            // and the name is centered half a column to the left, so dayNames must hold seven
            // entries in column order.
            final float xPos = leftEdge + (dayOfWeek + 1) * columnWidth;

            //Draw ticks
            if (dayOfWeek != 6) {
              canvas.drawLine(xPos, chartBottom, xPos, chartBottom + tickLength, axisPaint);
            }
            
            canvas.drawText(dayNames[dayOfWeek], xPos - columnWidth/2f, canvas.getHeight() - smallPadding, labelPaint);
          }
        }
        
        if(hasData) {
          //Reset counters
          calendar.setTimeInMillis(monthPeriod.timeStart);
          
          //Draw pulse labels
          while (calendar.getTimeInMillis() <= monthPeriod.timeEnd) {
            final PulseReading reading = dayEntries.get(calendar.getTimeInMillis());

            // SparseIntArray.get returns 0 for a week not recorded above, which places such a day
            // in the top row.
            final float yPos = topOffset + weekHeight * (taskPositionMapping.get(calendar.get(Calendar.WEEK_OF_YEAR)) + 1);

            //Determine column
            final float xPos = (leftEdge + columnWidth * (weekdayIndexes.get(calendar.get(Calendar.DAY_OF_WEEK)) + 1)) - columnWidth / 2f;

            // Calendar.MONTH is zero-based, so +1 matches monthPeriod.month; days outside the
            // month are dimmed to alpha 100.
            if (calendar.get(Calendar.MONTH) + 1 == monthPeriod.month) {
              weekLabelPaint.setAlpha(255);
              labelPaint.setAlpha(255);
            } else {
              weekLabelPaint.setAlpha(100);
              labelPaint.setAlpha(100);
            }

            if(reading != null) {
              //Draw day texts
              canvas.drawText(String.valueOf(reading.getPulse()), xPos, yPos - rowHeight - weekTextOffset, weekLabelPaint);
            }

            canvas.drawText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), xPos, yPos - weekTextOffset, labelPaint);

            //Increase calender day
            calendar.add(Calendar.DAY_OF_MONTH, 1);
          }
        }

        break;
      
      default:
      case 1:
        topOffset = labelTextSize; //Add a little space at the top
        
        if(hasData) {
          // Number of day columns from UiUtils.countUnits; the width is split into days + 2 slots
          // so the first and last days keep a gap from the edges.
          final int days = UiUtils.countUnits(monthPeriod.timeStart, monthPeriod.timeEnd, Calendar.DAY_OF_MONTH);
          // Height of one grid step; e.g. 300px over 15 steps is 20px.
          final float compactPulseRange = (chartBottom - topOffset) / gridRowCount;
          
          //Draw pulse values
          for (int scale = 0; scale <= gridRowCount; scale += 1) {
            final float yPos = scale * compactPulseRange + topOffset;

            canvas.drawLine(leftMargin, yPos, leftEdge, yPos, axisPaint);

            linePath.reset();
            linePath.moveTo(leftEdge + tickLength, yPos);
            linePath.lineTo(chartRight, yPos);

            // Alternate lines are stronger: even steps use alpha 80, odd steps 20.
            if (scale % 2 == 0)
              gridPaint.setAlpha(80);
            else
              gridPaint.setAlpha(20);

            canvas.drawPath(linePath, gridPaint);
            // Label for this step: 180 at the top, down to 30 at step 15.
            canvas.drawText((pulseScaleTop - scale * 10) + " ", leftMargin, yPos + tickLength, labelPaint);
          }

          // Week-start lines below use this fainter alpha.
          gridPaint.setAlpha(50);

          labelPaint.setTextAlign(Paint.Align.CENTER);
          weekLabelPaint.setTextAlign(Paint.Align.CENTER);

          linePath.reset();

          // Pixels per bpm: 15 steps of 10 bpm span 150 bpm, so 300px gives 2px per bpm.
          final float pulseScaleHeight = (chartBottom - topOffset) / (10f * gridRowCount);
          float previousPulseXPos   = -1;
          float previousPulseYPos   = -1;
          int currentDay            = 0;
          final float compactColumnWidth = (chartRight - leftEdge) / (float)(days + 2);
          // Read before calendar is moved; week-start lines are drawn where a day's DAY_OF_WEEK
          // equals it.
          final int firstDayOfWeek  = calendar.getFirstDayOfWeek();
          
          calendar.setTimeInMillis(monthPeriod.timeStart);
          
          //For all days:
          while (calendar.getTimeInMillis() <= monthPeriod.timeEnd) {
            final PulseReading reading = dayEntries.get(calendar.getTimeInMillis());
            currentDay += 1;
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            
            // Update pulse position
            final float xx = currentDay * compactColumnWidth + leftEdge;

            // Dimmed when the day is outside the month or has no reading.
            if (calendar.get(Calendar.MONTH) + 1 == monthPeriod.month && reading != null) {
              weekLabelPaint.setAlpha(255);
              labelPaint.setAlpha(255);
            } else {
              weekLabelPaint.setAlpha(100);
              labelPaint.setAlpha(100);
            }
            
            //Draw ticks
            canvas.drawLine(xx, chartBottom, xx, chartBottom + tickLength, axisPaint);
            
            //Draw day numbers in one day seperation
            if(currentDay % 2 == 1)
              canvas.drawText(String.valueOf(day), xx, canvas.getHeight() - smallPadding, labelPaint);
            
            //Draw week start lines
            if(hasData && dayOfWeek == firstDayOfWeek) {
              canvas.drawLine(xx, tickLength, xx, chartBottom, gridPaint);
            }

            if (reading != null) {
              //Pulse is clamped between 30 and the top of the scale
              int pulse = reading.getPulse();
              if (pulse > pulseScaleTop) {
                pulse = pulseScaleTop;
              } else if (pulse < 30) {
                pulse = 30;
              }
              // Example: with pulseScaleHeight 2 and topOffset 10, a pulse of 90 gives yy = 2 *
              // (180 - 90) + 10 = 190.
              final float yy = pulseScaleHeight * (pulseScaleTop - pulse) + topOffset;

              if (supportsOvals) {
                linePath.addOval(new RectF(xx, yy, xx, yy), Path.Direction.CW);
                if (previousPulseXPos == -1) {
                  linePath.setLastPoint(xx, yy);
                }
              } else {
                //Draw pulse entry
                canvas.drawPoint(xx, yy, pointPaint);
              }

              if (previousPulseXPos != -1)
                //Draw line
                canvas.drawLine(previousPulseXPos, previousPulseYPos, xx, yy, axisPaint);

              previousPulseXPos = xx;
              previousPulseYPos = yy;
            }

            //Increase calender day
            calendar.add(Calendar.DAY_OF_MONTH, 1);
          }

          if (!linePath.isEmpty()) { //Draw line path
            canvas.drawPath(linePath, pointPaint);
          }
          
          break;
        }
    }
  }

  /**
   * onDraw switches on this value whenever a period is set, so it must be set before such a draw.
   * These setters only store the value and do not call invalidate; a redraw has to be requested
   * separately.
   */
  public void setChartMonthlyType(String chartType) {
    this.chartType = chartType;
  }
  public void setMonthPeriodModel(MonthPeriodModel model) {
    this.monthPeriod = model;
  }
  public void setDayNames(String[] dayNames) {
    this.dayNames = dayNames;
  }
  public void setWeekAvgPulseEntries(Map<Integer, PulseReading> weekAvgPulseEntries) {
    this.weekAvgPulseEntries = weekAvgPulseEntries;
  }
  public void setWeekMinPulseEntries(Map<Integer, PulseReading> weekMinPulseEntries) {
    this.weekMinPulseEntries = weekMinPulseEntries;
  }
}
