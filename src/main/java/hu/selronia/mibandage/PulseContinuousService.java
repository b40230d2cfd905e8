/*
 * Runs a foreground service that turns each pulse value sent through sendPulse into an ongoing
 * notification showing the current value, the average and the elapsed time, plus a drawn chart,
 * and raises vibration or pulse-display alerts through MiBandIntentService when the limits in
 * MiBandPreferences are crossed. onStartCommand hands incoming intents to a PulseHandler on a
 * private HandlerThread. handleMessage, updateNotification and drawChart therefore run on that one
 * thread and share the paints, path, calendar, bitmaps and canvases without locking. Static fields
 * keep the measurement timing and counters for the whole process: PULSE_CONTINUOUS_ON sets
 * startTime, and PULSE_CONTINUOUS_OFF resets them, releases the thread and stops the service.
 */
package hu.selronia.mibandage;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import hu.selronia.mibandage.R;

import hu.selronia.mibandage.ui.PulseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import unnamed.ColorPalette;
import unnamed.ColorResolver;
import unnamed.BandConnection;
import unnamed.PulseReading;
import unnamed.UiUtils;
import unnamed.PulseDatabase;
import unnamed.MiBandageUtils;
import unnamed.MiBandPreferences;
import unnamed.ThemeManager;

import androidx.appcompat.content.res.AppCompatResources;

public class PulseContinuousService extends Service
{
    /**
     * Channel created lazily in every updateNotification call, before the notification is built on
     * it.
     */
    private final static String CHANNEL_ID = "CHANNEL_ID_PULSE_CONTINUOUS";
    /**
     * One ID is shared by startForeground and by the dismiss action's cancel, so dismissing
     * removes exactly the notification this service keeps posting.
     */
    private final static int NOTIFICATION_ID = 9997;

    /**
     * Icon bitmaps are rendered once in onCreate, the icons tinted with primaryColor. The two
     * chart bitmaps are erased and redrawn on every update and recycled in onDestroy.
     */
    public Bitmap iconBitmap, dotBitmap, alertBitmap, smallChart, largeChart;
    public Calendar calendar;
    /**
     * Pixel sizes converted from dp once in onCreate. halfTextHeight is used to centre labels and
     * grid lines vertically on a value.
     */
    public float thickStrokeWidth, strokeWidth, edgePadding, labelX, tickLength, halfTextHeight;
    public int primaryColor, textColor, textHeight;
    /**
     * Each canvas draws straight into its chart bitmap of the same size.
     */
    public Canvas smallCanvas, largeCanvas;

    /**
     * The thread, its looper and the handler are created together in onCreate and torn down
     * together by releaseHandlers. After that, handler is null and incoming intents are dropped.
     */
    public HandlerThread handlerThread;
    public Looper looper;
    public PulseHandler handler;

    /** A readings cache, used for the chart when the database has no readings since {@link #startTime}. */
    public ArrayList<PulseReading> readings = new ArrayList<>();
    /**
     * Opened in onCreate and closed in onDestroy. updateNotification reads the pulse table through
     * it.
     */
    public PulseDatabase pulseDatabase;
    public TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Single Path reused for grid lines, limit marks and the pulse line, so drawChart resets it
     * before each shape.
     */
    public Path path;
    public MiBandPreferences prefs;

    /** Start time of the continuous measurement. */
    public static long startTime = 0; //ms
    /** Reference timeline for notify delay. */
    public static long lastNotifyTime = 0; //ms
    /** Reference timeline for frequency of alerts. */
    public static long lastAlertTime = 0; //ms
    /** Counter of notification updates since service start. */
    public static long updateCount = 0;
    /** Number of values above the low limit that have been read since the measurement has been started. */
    public static int highCount = 0;
    /** When set, no repeat is scheduled or cancelled on incoming values. */
    public static boolean notifyLocked = false;
    /**
     * Set by the notification listener when it starts continuous measuring for the companion app's
     * heart rate notification, and cleared when that notification goes away.
     */
    public static volatile boolean running = false;

    /**
     * Runs each start intent, and each internal scheduling message, one at a time on the
     * background looper.
     */
    public final class PulseHandler
            extends Handler
    {
        public PulseHandler(Looper looper)
        {
            // Binding to the HandlerThread's looper is what keeps the drawing and database work
            // off the main thread.
            super(looper);
        }

        /*
         * Processes message on (background) thread.
         */
        @Override
        public void handleMessage(Message msg)
        {
            // arg1 carries either the startId set by onStartCommand, which the platform gives as a
            // positive number, or one of the internal codes -1 and -2, so the two kinds never
            // collide.
            switch (msg.arg1) {
                case -1: {
                    /* Schedule the repeated measurement. */
                    Intent repeatIntent = new Intent(PulseContinuousService.this, MiBandIntentService.class);
                    // Runs seven seconds after a value arrived, because of the delayed send in the
                    // pulse case below.
                    repeatIntent.setAction("hu.selronia.mibandage.action.PULSE_CONTINUOUS_REPEAT");
                    MiBandIntentService.startServiceOrForeground(PulseContinuousService.this, repeatIntent, false);

                    return;
                }
                case -2:
                    /* Cancel the repeated measurement. */
                    MiBandIntentService.repeatPulseContinuous(PulseContinuousService.this);

                    return;
            }

            Intent intent = (Intent) msg.obj;

            // A null handler means releaseHandlers has already run, so late messages are ignored.
            // prefs is nulled in onDestroy.
            if (intent == null || intent.getAction() == null || handler == null || prefs == null) {
                return;
            }

            final String action = intent.getAction();
            int pulseValue;

            switch (action) {
                case "hu.selronia.mibandage.action.NOTIFICATION_PULSE_CONTINUOUS": {
                    // Values are ignored entirely, notification included, while the band
                    // connection is not in continuous mode.
                    if (BandConnection.continuousPulseMode) {
                        if (!notifyLocked) {
                            long currentTime = System.currentTimeMillis();

                            // With lastNotifyTime reset to 0, the first value always takes the
                            // else branch: it stores the time and posts -1 to run after 7 s. A
                            // later value 7–10 s after that point posts another delayed -1. A gap
                            // of 10 s or more posts -2 at once. Values under 7 s apart post
                            // nothing.
                            if (lastNotifyTime != 0 && currentTime >= lastNotifyTime + 10000L) {
                                lastNotifyTime = currentTime;

                                Message message = handler.obtainMessage();
                                message.arg1 = -2;
                                handler.sendMessage(message);
                            } else if (currentTime >= lastNotifyTime + 7000L) {
                                lastNotifyTime = currentTime;

                                Message message = handler.obtainMessage();
                                message.arg1 = -1;
                                handler.sendMessageDelayed(message, 7000L);
                            }
                        }

                        /* Update notification. */
                        pulseValue = intent.getIntExtra("hu.selronia.mibandage.extra.PULSE_VALUE", 0);
                        // Limits in the same units as the pulse values: at or below lowValue is
                        // low, at or above highValue is high.
                        int lowValue = prefs.getPulseContinuousSignalEndLowValue();
                        int highValue = prefs.getPulseContinuousSignalEndValue();

                        long currentTime = System.currentTimeMillis();

                        // Alerts are throttled to one per 15 s. highCount is only counted inside
                        // this window check, so values arriving during the quiet period are not
                        // counted.
                        if (currentTime >= lastAlertTime + 15000L) {
                            boolean vibrate = false;
                            boolean pulse = false;

                            // Low alerts are armed only after five values above the low limit.
                            // Example with lowValue 60: readings 70, 72, 75, 80, 78 bring
                            // highCount to 5, and the next reading 58 then vibrates and may show
                            // the pulse. Early low readings during warm-up never alert.
                            if (highCount > 4) {
                                if (pulseValue <= lowValue) {
                                    if (prefs.getPulseContinuousSignalEndLow()) {
                                        vibrate = true;

                                        Intent newIntent = new Intent(MiBandageApp.instance, MiBandIntentService.class);
                                        newIntent.setAction(MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED.toString());
                                        // The defined-vibration extra is read as intensity, pause,
                                        // times, in that order.
                                        int[] button0Array = new int[]{
                                                prefs.getPulseContinuousSignalEndLowIntensity(),
                                                prefs.getPulseContinuousSignalEndLowPause(),
                                                prefs.getPulseContinuousSignalEndLowTimes()
                                        };
                                        newIntent.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE", button0Array);
                                        MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, newIntent, false);
                                    }

                                    // The low-value pulse display is decided by its own
                                    // preference, whether or not vibration is enabled.
                                    pulse = prefs.getPulseContinuousSignalEndLowShow();
                                }
                            } else {
                                /* Count values above the low limit. */
                                if (pulseValue > lowValue) {
                                    ++highCount;
                                }
                            }

                            // The high check does not depend on highCount, so a high value can
                            // alert from the very first reading. If both checks match, both
                            // vibration intents are sent.
                            if (pulseValue >= highValue) {
                                if (prefs.getPulseContinuousSignalEnd()) {
                                    vibrate = true;

                                    Intent newIntent = new Intent(MiBandageApp.instance, MiBandIntentService.class);
                                    newIntent.setAction(MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED.toString());
                                    // Same three-slot layout as the low alert. The pause is read
                                    // through the raw preference key, with 1500 used when it is
                                    // unset.
                                    int[] button0Array = new int[]{
                                            prefs.getPulseContinuousSignalEndIntensity(),
                                            prefs.getInt("pref_pulse_continuous_signal_end_pause", 1500),
                                            prefs.getPulseContinuousSignalEndTimes()
                                    };
                                    newIntent.putExtra("hu.selronia.mibandage.extra.VIBRATE_DEFINED_VALUE", button0Array);
                                    MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, newIntent, false);
                                }

                                if (prefs.getPulseContinuousSignalEndShow()) {
                                    pulse = true;
                                }
                            }

                            if (pulse) {
                                Intent newIntent = new Intent(MiBandageApp.instance, MiBandIntentService.class);
                                newIntent.setAction(MiBandIntentService.AlertAction.ALERT_PULSE_SHOW.toString());
                                newIntent.putExtra("hu.selronia.mibandage.extra.PULSE_VALUE", pulseValue);
                                MiBandIntentService.startServiceOrForeground(MiBandageApp.instance, newIntent, false);
                            }

                            // Only an actual alert restarts the 15 s quiet period. Values that
                            // alert nothing leave lastAlertTime unchanged.
                            if (vibrate || pulse) {
                                lastAlertTime = currentTime;
                            }
                        }

                        // Runs for every value in continuous mode, even inside the alert quiet
                        // period.
                        updateNotification(pulseValue, lowValue, highValue);
                    }

                    return;
                }
                case "hu.selronia.mibandage.action.NOTIFICATION_PULSE_SETTING": {
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // service context, not from an activity.
                    Intent newIntent = new Intent(getApplicationContext(), PulseActivity.class);
                    newIntent.setAction(action);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(newIntent);

                    return;
                }
                case "hu.selronia.mibandage.action.PULSE_CONTINUOUS_ON": {
                    /* Do not override valid value. */
                    if (startTime == 0) {
                        // lastNotifyTime is reset only together with a fresh start, so the next
                        // value takes the first-value scheduling path.
                        startTime = System.currentTimeMillis();
                        lastNotifyTime = 0;
                    }

                    // Drops cached readings from any earlier run. The chart falls back to this
                    // cache when the database has no rows since startTime.
                    readings.clear();
                    prefs.setBoolean("pref_pulse_continuous", true);

                    Intent newIntent = new Intent(PulseContinuousService.this, MiBandIntentService.class);
                    newIntent.setAction("hu.selronia.mibandage.action.PULSE_CONTINUOUS_ON");
                    MiBandIntentService.startServiceOrForeground(PulseContinuousService.this.getApplicationContext(), newIntent, false);

                    return;
                }
                case "hu.selronia.mibandage.action.PULSE_CONTINUOUS_OFF": {
                    // The handler is released first, so no queued value is processed against the
                    // reset state. This message itself is still running on the looper, which
                    // quitSafely lets finish.
                    releaseHandlers();
                    startTime = 0;
                    lastNotifyTime = 0;
                    lastAlertTime = 0;
                    updateCount = 0;
                    highCount = 0;
                    readings.clear();
                    prefs.setBoolean("pref_pulse_continuous", false);

                    Intent newIntent = new Intent(PulseContinuousService.this, MiBandIntentService.class);
                    newIntent.setAction("hu.selronia.mibandage.action.PULSE_CONTINUOUS_OFF");
                    MiBandIntentService.startServiceOrForeground(PulseContinuousService.this.getApplicationContext(), newIntent, false);

                    // Passing false leaves the notification posted while the service leaves the
                    // foreground.
                    PulseContinuousService.this.stopForeground(false);
                    PulseContinuousService.this.stopSelf();

                    return;
                }
                case "hu.selronia.mibandage.action.NOTIFICATION_PULSE_DISMISS": {
                    // Turning the preference off records that the user dismissed the shade
                    // notification. The service then cancels it and stops.
                    prefs.setBoolean("pref_pulse_notification_shade", false);

                    NotificationManagerCompat notificationHelper = NotificationManagerCompat.from(PulseContinuousService.this);
                    notificationHelper.cancel(null, NOTIFICATION_ID);

                    PulseContinuousService.this.stopSelf();
                }
            }
        }
    }

    /**
     * Entry point for pulse values. It always goes through a start intent, so the value is handled
     * on the service's handler thread.
     */
    public static void sendPulse(Context activity, int pulseValue)
    {
        Intent intent = new Intent(activity, PulseContinuousService.class);
        intent.setAction("hu.selronia.mibandage.action.NOTIFICATION_PULSE_CONTINUOUS");
        intent.putExtra("hu.selronia.mibandage.extra.PULSE_VALUE", pulseValue);

        // From Android O on, a background caller must use startForegroundService. The service then
        // has to call startForeground, which onCreate does through updateNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
    }

    @Override
    public void attachBaseContext(Context newBase)
    {
        // The locale saved by the app is applied to the base context, so getString in the
        // notification uses it.
        super.attachBaseContext(MiBandageApp.applySavedLocale(newBase));
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Start-only service: binding is not supported.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // prefs must be set before the theme, the colours and the initial updateNotification,
        // which all read it.
        prefs = MiBandageApp.getSettings();
        ThemeManager.applyThemeFromPreferences(this, prefs);
        pulseDatabase = new PulseDatabase(this);

        primaryColor = ColorPalette.getColorId(prefs.getForegroundServiceNlsColor());
        textColor = ColorPalette.getColorId(prefs.getForegroundServiceNlsTextColor());
        iconBitmap = UiUtils.drawableToBitmap(AppCompatResources.getDrawable(this, 2131231412));
        Drawable dotDrawable = AppCompatResources.getDrawable(this, R.drawable.notif_dot);
        dotDrawable.setTint(primaryColor);
        dotBitmap = UiUtils.drawableToBitmap(dotDrawable);
        Drawable alertDrawable = AppCompatResources.getDrawable(this, R.drawable.ic_warning_black);
        alertDrawable.setTint(primaryColor);
        alertBitmap = UiUtils.drawableToBitmap(alertDrawable);

        strokeWidth = UiUtils.dpToPx(1);
        thickStrokeWidth = UiUtils.dpToPx(1.5f);
        edgePadding = UiUtils.dpToPx(2);
        tickLength = UiUtils.dpToPx(4);
        labelX = UiUtils.dpToPx(18);

        /* Init paints. */

        textPaint.setColor(textColor);
        textPaint.setTextSize(UiUtils.dpToPx(10));
        textPaint.setTextAlign(Paint.Align.RIGHT);

        Rect textBounds = new Rect();
        // The height of the digit glyphs is the label height used to lay out the chart's top and
        // bottom margins.
        textPaint.getTextBounds("0123456789", 0, 9, textBounds);
        textHeight = textBounds.height();
        // Half of textHeight shifts labels so a value's grid line passes through the middle of its
        // digits.
        halfTextHeight = textHeight / 2.f;

        axisPaint.setColor(primaryColor);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeCap(Paint.Cap.BUTT);
        axisPaint.setStrokeJoin(Paint.Join.MITER);
        axisPaint.setStrokeWidth(strokeWidth);

        gridPaint.setColor(UiUtils.getAccentColor(PulseContinuousService.this));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeCap(Paint.Cap.BUTT);
        gridPaint.setStrokeJoin(Paint.Join.MITER);
        gridPaint.setStrokeWidth(strokeWidth);
        // Dashes and gaps are both tickLength long. This is the paint for the horizontal grid
        // lines, and later for the red limit marks.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{tickLength, tickLength}, 0));

        // Rounds the corners of the pulse line, so it has no sharp spikes between readings.
        linePaint.setPathEffect(new CornerPathEffect(5));
        linePaint.setColor(primaryColor);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeWidth(thickStrokeWidth);

        path = new Path();

        // The small chart, 224×64 dp, is drawn for the collapsed view. The large chart has the
        // same width and twice the height for the expanded view.
        smallChart = Bitmap.createBitmap((int) UiUtils.dpToPx(224), (int) UiUtils.dpToPx(64), Bitmap.Config.ARGB_8888);
        smallCanvas = new Canvas(smallChart);

        largeChart = Bitmap.createBitmap((int) UiUtils.dpToPx(224), (int) UiUtils.dpToPx(128), Bitmap.Config.ARGB_8888);
        largeCanvas = new Canvas(largeChart);

        // A dedicated thread keeps database queries and bitmap drawing off the main thread.
        handlerThread = new HandlerThread(getClass().getName());
        handlerThread.start();

        looper = handlerThread.getLooper();
        handler = new PulseHandler(looper);

        // Must exist before updateNotification below, which sets its time and passes it to
        // drawChart.
        calendar = GregorianCalendar.getInstance();

        // The first notification shows placeholders: a pulse of -1 skips the database, so the text
        // becomes "?" and the chart is scaled only to the low and high limits. It also satisfies
        // the startForeground requirement right after creation.
        updateNotification(-1, prefs.getPulseContinuousSignalEndLowValue(), prefs.getPulseContinuousSignalEndValue());
    }

    @Override
    public void onDestroy()
    {
        if (readings != null) {
            readings.clear();
            readings = null;
        }

        // Pending messages are removed and the handler thread is waited for before the bitmaps
        // below are recycled, so no queued or running update draws into freed bitmaps.
        HandlerThread thread = handlerThread;
        // The reference is saved first because releaseHandlers nulls handlerThread, and the join
        // below still needs the thread.
        releaseHandlers();
        if (thread != null) {
            try {
                // quitSafely lets an update already in progress finish before the looper ends, so
                // join waits for that last draw.
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up still see the interruption.
                Thread.currentThread().interrupt();
            }
        }

        calendar = null;

        /*
         * Free resources.
         */
        if (iconBitmap != null) {
            iconBitmap.recycle();
            iconBitmap = null;
        }

        if (dotBitmap != null) {
            dotBitmap.recycle();
            dotBitmap = null;
        }

        if (alertBitmap != null) {
            alertBitmap.recycle();
            alertBitmap = null;
        }

        textPaint = null;
        axisPaint = null;
        gridPaint = null;
        linePaint = null;
        path = null;

        if (smallChart != null) {
            // Guarded against a bitmap that was already recycled before reaching here.
            if (!smallChart.isRecycled()) {
                smallChart.recycle();
            }
            smallChart = null;
        }
        smallCanvas = null;

        if (largeChart != null) {
            if (!largeChart.isRecycled()) {
                largeChart.recycle();
            }
            largeChart = null;
        }
        largeCanvas = null;

        // Closed after the thread has been joined, so no running update is still querying it.
        if (pulseDatabase != null) {
            pulseDatabase.close();
            pulseDatabase = null;
        }

        if (prefs != null) {
            prefs = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // When handler is null (after PULSE_CONTINUOUS_OFF), the intent is silently dropped.
        if (handler != null) {
            Message message = handler.obtainMessage();
            // startId marks this as an intent message, not an internal -1 or -2 code.
            message.arg1 = startId;
            message.obj = intent;
            handler.sendMessage(message);
        }

        // START_REDELIVER_INTENT has the system redeliver the last intent if the process is killed
        // before the service stops.
        return START_REDELIVER_INTENT;
    }

    public final void releaseHandlers()
    {
        if (handler != null) {
            /* Remove all pending callbacks and messages. */
            handler.removeCallbacksAndMessages(null);
            handler.removeMessages(-2);
            handler.removeMessages(-1);

            handler = null;
        }

        if (looper != null) {
            looper.quitSafely();
            looper = null;
        }

        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /**
     * Builds the whole notification again for every value: it queries readings since startTime,
     * fills the text views, redraws one or both charts, and re-posts through startForeground. It
     * runs on the handler thread, except for the first call from onCreate.
     */
    public final void updateNotification(int pulseValue, int lowValue, int highValue)
    {
        // Counts every rebuild, the initial placeholder from onCreate included.
        ++updateCount;

        MiBandageUtils.createNotificationChannel2(this, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH, R.string.notification_channel_service_description);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        notificationBuilder.setColor(primaryColor);
        notificationBuilder.setSmallIcon(R.drawable.ic_favorite_notif);
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        // Because each value re-posts the notification, this keeps later updates from sounding or
        // vibrating again.
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setLocalOnly(true);
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setSortKey("0");

        // The first five updates set the badge number to -1 and later ones to 0.
        if (updateCount < 6) { //Initial render thing.
            notificationBuilder.setNumber(-1);
        } else {
            notificationBuilder.setNumber(0);
        }

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_content);
        notificationBuilder.setCustomContentView(contentView);

        RemoteViews contentBigView = null;
        // The big view and the large chart are built only when this preference is on. Otherwise
        // contentBigView stays null and every later expandable check skips it.
        boolean expandable = prefs.getBoolean("pref_pulse_continuous_chart_expandable", false);
        if (expandable) {
            contentBigView = new RemoteViews(getPackageName(), R.layout.notification_content_big);
            notificationBuilder.setCustomBigContentView(contentBigView);
        }

        long currentTime = System.currentTimeMillis();
        calendar.setTimeInMillis(currentTime);

        // This local list shadows the cache field, which is reached as this.readings. Readings
        // stay newest first, and index 0 is the value being shown.
        ArrayList<PulseReading> readings = new ArrayList<>();

        // The -1 placeholder skips the query, so the list stays empty and the text shows "?".
        if (pulseValue > -1 && pulseDatabase != null) {
            /* Readings since the start time, newest first. */
            SupportSQLiteDatabase database = pulseDatabase.database.getReadableDatabase();
            SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("pulse");
            // Rows at or after startTime. If startTime is still 0, that is every row in the table.
            queryBuilder.selection("time >= ?", new String[]{String.valueOf(startTime)});
            queryBuilder.orderBy("time DESC");
            SupportSQLiteQuery query = queryBuilder.create();
            Cursor cursor = database.query(query);
            // When the query returns no rows, moveToFirst leaves the cursor after the last
            // position, which selects the cache branch below.
            cursor.moveToFirst();

            /* The current value comes first. */
            readings.add(new PulseReading(currentTime, 0, 0, 0, 0, 0, 0, pulseValue));

            if (!cursor.isAfterLast()) {
                int idIndex = cursor.getColumnIndex("_id");
                int timeIndex = cursor.getColumnIndex("time");
                int yearIndex = cursor.getColumnIndex("year");
                int weekIndex = cursor.getColumnIndex("week");
                int monthIndex = cursor.getColumnIndex("month");
                int dayIndex = cursor.getColumnIndex("day");
                int hourIndex = cursor.getColumnIndex("hour");
                int minuteIndex = cursor.getColumnIndex("minute");
                int valueIndex = cursor.getColumnIndex("value");
                int synchronizedIndex = cursor.getColumnIndex("synchronized");

                while (!cursor.isAfterLast()) {
                    readings.add(new PulseReading(cursor.getLong(idIndex), cursor.getLong(timeIndex), cursor.getInt(yearIndex),
                            cursor.getInt(weekIndex), cursor.getInt(monthIndex), cursor.getInt(dayIndex),
                            cursor.getInt(hourIndex), cursor.getInt(minuteIndex), cursor.getInt(valueIndex),
                            cursor.getInt(synchronizedIndex) != 0));
                    cursor.moveToNext();
                }
            } else {
                /* No stored readings yet: use the cache. */
                if (this.readings.size() < 1) {
                    // Here the cache only gains an entry when it is empty. A non-empty cache is
                    // copied as it is.
                    this.readings.add(0, new PulseReading(currentTime, 0, 0, 0, 0, 0, 0, pulseValue));
                }

                for (PulseReading cachedReading : this.readings) {
                    // Copies are made because drawChart overwrites the last reading's timestamp.
                    readings.add(new PulseReading(cachedReading.getTimestamp(), 0, 0, 0, 0, 0, 0, cachedReading.getPulse()));
                }
            }

            // Closed in both branches once the rows have been copied out.
            cursor.close();
        }

        contentView.setImageViewBitmap(R.id.logo, iconBitmap);
        contentView.setImageViewBitmap(R.id.dot, dotBitmap);
        contentView.setImageViewBitmap(R.id.alert_icon, alertBitmap);

        if (expandable) {
            contentBigView.setImageViewBitmap(R.id.logo, iconBitmap);
            contentBigView.setImageViewBitmap(R.id.dot, dotBitmap);
            contentBigView.setImageViewBitmap(R.id.alert_icon, alertBitmap);
        }

        if (!readings.isEmpty()) {
            String currentValueText = String.valueOf(readings.get(0).getPulse());
            // Elapsed time since startTime, in whole seconds, formatted as M:SS or H:MM:SS.
            String timeDiffText = DateUtils.formatElapsedTime((currentTime - startTime) / 1000);

            /* Average value. */
            int valueCount = readings.size();
            int sum = 0;
            for (int i = 0; i < valueCount; ++i) {
                sum += readings.get(i).getPulse();
            }
            // Integer average that includes the current value. Example: 72, 85 and 90 sum to 247,
            // and 247 / 3 shows 82.
            String averageValueText = String.valueOf((sum / valueCount));

            contentView.setTextViewText(R.id.t, timeDiffText);
            contentView.setTextViewText(R.id.v, currentValueText);
            contentView.setTextViewText(R.id.u, averageValueText);

            if (expandable) {
                contentBigView.setTextViewText(R.id.t, timeDiffText);
                contentBigView.setTextViewText(R.id.v, currentValueText);
                contentBigView.setTextViewText(R.id.u, averageValueText);
            }
        } else {
            contentView.setTextViewText(R.id.t, null);
            contentView.setTextViewText(R.id.v, "?");
            contentView.setTextViewText(R.id.u, "?");

            if (expandable) {
                contentBigView.setTextViewText(R.id.t, null);
                contentBigView.setTextViewText(R.id.v, "?");
                contentBigView.setTextViewText(R.id.u, "?");
            }
        }

        // The small chart gets at most 4 value breaks and the large one at most 12.
        drawChart(smallChart, smallCanvas, readings, lowValue, highValue, 4, calendar, currentTime);
        contentView.setImageViewBitmap(R.id.chart, smallChart);

        if (expandable) {
            /* In the case of small chart, calendar has been already modified,
             * therefore set time again. */
            calendar.setTimeInMillis(currentTime);

            drawChart(largeChart, largeCanvas, readings, lowValue, highValue, 12, calendar, currentTime);
            contentBigView.setImageViewBitmap(R.id.chart, largeChart);
        }

        Intent intent = new Intent(getApplicationContext(), PulseActivity.class);
        // FLAG_CANCEL_CURRENT replaces the previous pending intent on each rebuild. Tapping opens
        // the pulse activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        // Calling startForeground again with the same ID updates the existing notification in
        // place.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Draws a line chart of newest-first readings. The y-axis runs from the minimum rounded down
     * to a ten up to the maximum rounded up to a ten, with red dashed marks at the low and high
     * limits. The x-axis spans from startTime to the newest reading. It changes the calendar and
     * the last reading's timestamp.
     */
    public final void drawChart(Bitmap bitmap, Canvas canvas, List<PulseReading> readings, int lowerValueCount, int higherValueCount, float breakCount, Calendar calendar, long currentTime)
    {
        // The bitmap is reused across updates, so it is cleared to transparent before drawing.
        bitmap.eraseColor(Color.TRANSPARENT);

        // The left margin leaves room for the right-aligned value labels that end at labelX. The
        // bottom margin leaves room for the time labels and their tick marks.
        float startX = UiUtils.dpToPx(22);
        float endX = canvas.getWidth() - edgePadding;
        float endY = canvas.getHeight() - textHeight - tickLength;

        // Sentinel starting values for the search: higher begins at 0 and lower at 255.
        int higher = 0;
        int lower = 255;

        /* Find limits by sorting out maximum and minimum of the readings. */
        for (PulseReading pulseReading : readings) {
            if (pulseReading.getPulse() <= lower) {
                lower = pulseReading.getPulse();
            }

            if (pulseReading.getPulse() >= higher) {
                higher = pulseReading.getPulse();
            }
        }

        /* Without readings, use the low and high marks. */
        if (lower == 255) {
            lower = lowerValueCount;
        }
        if (higher == 0) {
            higher = higherValueCount;
        }

        /* Round higher up and lower down to the nearest ten. */
        higher = (int) (Math.ceil(higher / 10.0f) * 10);
        lower = (int) (Math.floor(lower / 10.0f) * 10);

        /* Number of tens in the range. */
        float ten = (higher - lower) / 10;

        /* Keep at least one ten. */
        if (ten < 1) {
            higher += 10;
            ++ten;
        }

        /* No more breaks than tens. */
        if (ten <= breakCount) {
            breakCount = ten;
        }

        int range = higher - lower;

        /* Get used canvas. */
        float height = endY - halfTextHeight;

        /* Value of a single break. */
        float size = range / breakCount;
        /* Pixels of a single break. */
        float step = height / breakCount;

        /* Draw Y-axis. */
        canvas.drawLine(startX, 0, startX, endY, axisPaint);

        path.reset();
        textPaint.setTextAlign(Paint.Align.RIGHT);

        /* Draw labels and grid lines of the y-axis. */
        gridPaint.setColor(UiUtils.getAccentColor(PulseContinuousService.this));
        for (int i = 0; i <= breakCount; ++i) {
            // The baseline sits textHeight below the line position, so the line drawn at y minus
            // halfTextHeight crosses the middle of the label. i = 0 lands on halfTextHeight, the
            // same y that multiplier gives for the value higher.
            float y = i * step + textHeight;

            // Example: higher 90 and size 10 give labels 90, 80 and 70 for i = 0, 1 and 2.
            int value = (int) (higher - (i * size));

            canvas.drawText(value + " ", labelX, y, textPaint);
            canvas.drawLine(labelX, y - halfTextHeight, startX, y - halfTextHeight, axisPaint);

            path.reset();
            path.moveTo(startX + tickLength, y - halfTextHeight);
            path.lineTo(endX, y - halfTextHeight);

            // Even breaks get a stronger dash than odd ones, to tell alternate grid lines apart.
            if (i % 2 == 0) {
                gridPaint.setAlpha(80);
            } else {
                gridPaint.setAlpha(20);
            }
            canvas.drawPath(path, gridPaint);
        }

        /* Draw X-axis. */
        float multiplier = height / range;
        canvas.drawLine(startX, endY, endX, endY, axisPaint);

        /* Draw the low and high marks. */
        gridPaint.setColor(ColorResolver.getColor(getResources(), android.R.color.holo_red_dark, getTheme()));
        // Each limit mark is drawn only when its value falls within the visible value range.
        if (lower <= lowerValueCount) {
            float y = (higher - lowerValueCount) * multiplier + halfTextHeight;
            path.reset();
            path.moveTo(startX + tickLength, y);
            path.lineTo(endX, y);
            canvas.drawPath(path, gridPaint);
        }

        if (higher >= higherValueCount) {
            float y = (higher - higherValueCount) * multiplier + halfTextHeight;
            path.reset();
            path.moveTo(startX + tickLength, y);
            path.lineTo(endX, y);
            canvas.drawPath(path, gridPaint);
        }

        if (readings.isEmpty()) {
            /* Do nothing. */
        } else if (readings.size() > 1) {
            // The oldest reading is pinned to startTime, so the line always begins at the left
            // edge of the plot.
            readings.get(readings.size() - 1).setTimestamp(startTime);
            // Milliseconds from startTime to the newest reading. This is the full width of the
            // x-axis.
            long time = readings.get(0).getTimestamp() - startTime;

            /* Pixels per millisecond along the x-axis. */
            float width = (endX - (edgePadding + startX));

            float dx = width / time;

            /* If there is less than 5 minutes elapsed, just use the number of items as break. */
            long tc = time / (1000 * 60);
            // Under five minutes the break count is the number of readings, otherwise the elapsed
            // minutes, capped at 5 either way. Example: 12 minutes gives 5 breaks of 144000 ms
            // each.
            long timeround = tc < 5 ? readings.size() : tc;
            timeround = timeround > 5 ? 5 : timeround;

            int duration = (int) (time / timeround);

            long trigger = readings.get(0).getTimestamp();

            calendar.setTimeInMillis(trigger);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Ticks step back from the newest reading, one duration at a time, for timeround − 1
            // ticks. The two ends of the axis get no tick.
            for (int x = 1; x < timeround; ++x) {
                calendar.add(Calendar.MILLISECOND, -1 * duration);
                float time2 = (float) (calendar.getTimeInMillis() - startTime);
                float px = time2 * dx;

                canvas.drawLine(startX + edgePadding + px, endY, startX + edgePadding + px, endY + tickLength, axisPaint);
                // Each label is the tick's elapsed time since startTime, centred under the tick at
                // the bottom edge.
                canvas.drawText(DateUtils.formatElapsedTime((calendar.getTime().getTime() - startTime) / 1000), startX + edgePadding + px, canvas.getHeight(), textPaint);
            }

            path.reset();

            boolean first = true;
            // Readings are newest first, so the path is drawn from the right edge back to the
            // start.
            for (PulseReading pulseReading : readings) {
                float x;
                // The same value-to-pixel mapping as the limit marks, so the line lines up with
                // the grid.
                float y = (higher - pulseReading.getPulse()) * multiplier + halfTextHeight;

                /* The x is the time elapsed since the start time, multiplied by the delta x. */
                float time2 = (float) (pulseReading.getTimestamp() - startTime);

                x = time2 * dx;

                if (first) {
                    path.moveTo(startX + edgePadding + x, y);
                    first = false;
                } else {
                    path.lineTo(startX + edgePadding + x, y);
                }
            }

            canvas.drawPath(path, linePaint);
        } else {
            /* Read first and only (actually) value. */
            PulseReading pulseReading = readings.get(0);

            /* Draw just one time label and a point. */
            textPaint.setTextAlign(Paint.Align.CENTER);

            // With one reading there is no time span to scale by, so the point is placed in the
            // middle of the axis.
            float x = startX + (endX - startX) / 2;

            canvas.drawLine(x, endY, x, endY + tickLength, axisPaint);
            // The label shows half the elapsed time, matching the point's position halfway along
            // the axis.
            canvas.drawText(DateUtils.formatElapsedTime((currentTime - startTime) / 1000 / 2), x, canvas.getHeight(), textPaint);
            // The point is drawn with the round-capped line paint, so it shows as a dot as wide as
            // the line.
            canvas.drawPoint(x, (higher - pulseReading.getPulse()) * multiplier + halfTextHeight, linePaint);
        }
    }
}
