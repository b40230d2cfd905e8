/*
 * Downloads a batch of per-minute activity samples or timestamped pulse readings from a connected
 * band, stores them in the local databases and reports progress through a caller-supplied
 * PendingIntent. One shared instance holds all state. fetch() runs on the calling thread: it
 * enables notifications, sends the start request and then blocks in waitSync. Meanwhile the static
 * handleHeader, handleData and acknowledge entry points fill the fields and wake it through the
 * shared lock. The steps must come in order: header, then data, then acknowledgement, and each
 * wait happens only while its flag is still false. After saving, a lagging activity fetch can
 * broadcast a restart request carrying the last saved timestamp, and reset() clears the per-fetch
 * state in every outcome.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.MiBandageApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The fields are public and shared between fetch() and the static handlers; the volatile flags
 * together with the lock form the handshake between the fetching thread and the code that delivers
 * band packets.
 */
public class FetchServiceHelper {
    /**
     * Created on the first getInstance() call; every static handler in this class reaches the
     * fetch state through it.
     */
    public static FetchServiceHelper instance;
    /**
     * Monitor used by waitSync and wakeWaiters; notifyAll on it releases the fetch thread before
     * its timeout when a handler has set a flag.
     */
    public final Object lock = new Object();
    /**
     * Handshake flags. handleData and handleHeader set dataDone, handleHeader sets headerReceived,
     * acknowledge sets ackReceived and cancel sets cancelled. fetch() clears all four at its start
     * and reads them after each waitSync returns.
     */
    public volatile boolean dataDone;
    public volatile boolean headerReceived;
    public volatile boolean ackReceived;
    public volatile boolean cancelled;

    /**
     * Selects the parser, database and start characteristic; a null value is rejected in fetch()
     * with an IllegalArgumentException.
     */
    public FetchType fetchType;

    /**
     * Record count announced by the header; receivedCount counts parsed records, and
     * notifyInterval is how many records pass between DATA progress reports.
     */
    public int totalCount;
    public int receivedCount;
    public int notifyInterval;
    /**
     * Expected first byte of the next data packet. The header sets it to 0, and it wraps as a byte
     * from 127 to -128, which matches the byte comparison in handleData.
     */
    public byte sequence;
    /**
     * For activity this is a cursor that starts at the header time and moves one minute per parsed
     * sample; for pulse it is reused as scratch and set from each reading's own timestamp.
     */
    public Calendar fetchCalendar;

    /**
     * handleHeader allocates it with totalCount capacity; only the list that matches fetchType is
     * filled.
     */
    public List<StepRecord> activityRecords;
    public List<PulseReading> pulseRecords;
    /**
     * Clone of the header time taken before any sample moves fetchCalendar, so saveRecords can
     * rebuild activity timestamps from the true start.
     */
    public Calendar startTimestamp;

    public MiBandageApp app;
    public PendingIntent callbackIntent;
    public Intent resultIntent;
    public SharedPreferences preferences;
    public MiBandPreferences settings;
    public DeviceModel deviceInfo;

    /**
     * 127 means no band offset is known, so requestData computes the time-zone byte itself.
     * Otherwise requestData sends this byte, which handleHeader copies from the header or fetch()
     * reads from the intent.
     */
    public byte restartOffsetBand = 127;
    /**
     * A non-zero value means the next request continues after this timestamp; requestedRestartTime
     * keeps the value that came with the intent so fetch() can tell whether the save got past it.
     */
    public long restartTime = 0L;
    public long requestedRestartTime = 0L;

    /**
     * Creates the shared object on first use and returns that same object on every later call.
     */
    public static FetchServiceHelper getInstance() {
        if (instance == null) {
            instance = new FetchServiceHelper();
        }

        return instance;
    }

    /**
     * Releases any thread blocked in waitSync; notifyAll needs the monitor held, hence the
     * synchronized block.
     */
    public final void wakeWaiters() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Drops per-fetch references so that a later fetch() sees app == null and can start; the lists
     * are emptied before being dropped. Flags, counters and restart fields are not touched here,
     * because fetch() sets them again from the intent.
     */
    public final void reset() {
        fetchType = null;
        resultIntent = null;
        callbackIntent = null;
        fetchCalendar = null;
        startTimestamp = null;
        if (activityRecords != null) {
            activityRecords.clear();
            activityRecords = null;
        }
        if (pulseRecords != null) {
            pulseRecords.clear();
            pulseRecords = null;
        }
        app = null;
        settings = null;
        preferences = null;
    }

    /**
     * A cancel() that arrived before this intent suppresses this one fetch; the flag is cleared
     * either way, so the next intent runs normally.
     */
    public void handleIntent(final Intent intent) {
        if (!cancelled) {
            fetch(intent);
        }
        cancelled = false;
    }

    /**
     * Blocks up to twice the given time, so waitSync(3000) waits at most 6 seconds, or less when
     * wakeWaiters fires. An interrupt is only logged, so callers always go on to check their flag.
     */
    public final void waitSync(long millis) {
        synchronized (lock) {
            try {
                lock.wait(millis * 2);
            } catch (InterruptedException e) {
                Log.e("MiBandage", "FetchServiceHelper.waitSync() ", e);
            }
        }
    }

    /**
     * Stores the gathered records and returns true only when an activity fetch should be repeated
     * from restartTime. Any exception, including the second future-time check, is logged and
     * yields false, and pulse fetches return false on every path.
     */
    public final boolean saveRecords() {
        FetchServiceHelper.FetchState state = FetchServiceHelper.FetchState.SAVE_START;
        switch (fetchType) {
            case ACTIVITY:
                // A null or empty list stores nothing and falls through to return false.
                if (activityRecords != null && !activityRecords.isEmpty()) {
                    try (ActivityDatabase activityDatabase = new ActivityDatabase(MiBandageApp.instance)) {
                        long currentTimeMillis = System.currentTimeMillis();
                        //noinspection ConstantConditions
                        int diff;
                        // The last sample is later than now, which means the minute cursor began
                        // at a header time ahead of the phone clock.
                        if (activityRecords.get(activityRecords.size() - 1).getTimestamp() > currentTimeMillis) {
                            if (MiBandSessionState.isConnected()) {
                                Log.e("MiBandage", "UUID_CHARACTERISTIC_NOTIFICATION_ACTIVITY: " + "TIME ERROR " +
                                        "fetchType: " +
                                        fetchType + ", currentTimeMillis: " + currentTimeMillis + ", lastTimeMillis: " +
                                        activityRecords.get(activityRecords.size() - 1).getTimestamp());
                            }

                            // Hours to shift back, rounded up by adding one after integer
                            // division. A last sample 90 minutes ahead gives 5400000 / 3600000 + 1
                            // = 2 hours, and one exactly 60 minutes ahead also gives 2.
                            diff = (int) ((activityRecords.get(activityRecords.size() - 1).getTimestamp() - currentTimeMillis) / 3600000L + 1L);
                            // Rebases the cursor on the header start rather than on the current
                            // cursor end; field 10 is Calendar.HOUR, so the next line moves it
                            // back diff hours.
                            fetchCalendar.setTimeInMillis(startTimestamp.getTimeInMillis());
                            fetchCalendar.add(10, (diff * -1));
                            MiBandageApp.logError("FetchServiceHelper" + "fetchType: " + fetchType + ", hourDiff: " + diff, new IllegalArgumentException(
                                    "UUID_CHARACTERISTIC_NOTIFICATION_ACTIVITY: " + "TIME ERROR " + "currentTimeMillis: " + currentTimeMillis + ", lastTimeMillis: " + activityRecords.get(activityRecords.size() - 1).getTimestamp() + ", fetchLastTime: " + this.fetchCalendar));

                            // Restamps every sample on consecutive minutes from the shifted start,
                            // which keeps the order and spacing but moves the whole block.
                            for (StepRecord activityRecord : this.activityRecords) {
                                activityRecord.setTimestamp(fetchCalendar.getTimeInMillis());
                                activityRecord.setYear(this.fetchCalendar.get(Calendar.YEAR));
                                activityRecord.setWeekOfYear(this.fetchCalendar.get(Calendar.WEEK_OF_YEAR));
                                activityRecord.setMonth(1 + this.fetchCalendar.get(Calendar.MONTH));
                                activityRecord.setDayOfMonth(this.fetchCalendar.get(Calendar.DAY_OF_MONTH));
                                activityRecord.setHourOfDay(this.fetchCalendar.get(Calendar.HOUR_OF_DAY));
                                activityRecord.setMinute(this.fetchCalendar.get(Calendar.MINUTE));
                                this.fetchCalendar.add(Calendar.MINUTE, 1);
                            }

                            // If the samples are still in the future after shifting, the exception
                            // is caught below, logged, and nothing is saved.
                            if (activityRecords.get(activityRecords.size() - 1).getTimestamp() > currentTimeMillis) {
                                throw new IllegalArgumentException("UUID_CHARACTERISTIC_NOTIFICATION_ACTIVITY: " + "TIME ERROR " + "AGAIN currentTimeMillis: " + currentTimeMillis + ", lastTime: " + activityRecords.get(this.activityRecords.size() - 1).getTimestamp());
                            }
                        }

                        // Seeded one minute before the first sample so the first loop step matches
                        // it exactly: a first sample at T gives T - 60000, then T.
                        long oldStepTime = activityRecords.get(0).getTimestamp() - 60000L;

                        for (int i = 0; i < activityRecords.size(); i++) {
                            StepRecord stepRecord = activityRecords.get(i);
                            oldStepTime += 60000L;
                            // The first sample that is not exactly one minute after its
                            // predecessor ends the usable run. It and everything after it are
                            // dropped, so only the gap-free prefix is reported and inserted.
                            if (oldStepTime != stepRecord.getTimestamp()) {
                                MiBandageApp.logError("FetchServiceHelper" + "fetchType: " + fetchType + ", previousTimeMillis: " + oldStepTime, new IllegalArgumentException("UUID_CHARACTERISTIC_NOTIFICATION_ACTIVITY: " + "TIME ERROR " + "PREVIOUS: " + stepRecord));
                                activityRecords.subList(i, activityRecords.size()).clear();
                                break;
                            }
                        }

                        // Reports SAVE_START with the count after truncation and the last
                        // timestamp before the insert starts.
                        sendSaveStatus(this.app, this.callbackIntent, state, this.activityRecords.size(), activityRecords.get(activityRecords.size() - 1).getTimestamp());
                        activityDatabase.insertActivitiesWithProgress(this.activityRecords, FetchServiceHelper.getInstance());
                        StepRecord lastItem;
                        if (this.activityRecords.size() >= 1) {
                            lastItem = activityRecords.get(activityRecords.size() - 1);
                        } else {
                            lastItem = activityRecords.get(0);
                        }

                        // still lagging behind: fetch again, continuing after the last saved record
                        boolean restart = true;
                        // Restarts when not cancelled and the last saved sample is older than now
                        // minus 2 hours 1 minute (7200000 + 60000 ms). A last sample 3 hours old
                        // sets restartTime to it and returns true; one 90 minutes old returns
                        // false.
                        if (!cancelled && lastItem.getTimestamp() < currentTimeMillis - 7200000L - 60000L) {
                            restartTime = lastItem.getTimestamp();
                        } else {
                            restart = false;
                        }
                        return restart;
                    } catch (Exception e) {
                        // Errors from the database, the time checks or the status send end here,
                        // and the method returns false, so no restart is scheduled.
                        if (MiBandSessionState.isConnected()) {
                            Log.e("MiBandage", "UUID_CHARACTERISTIC_NOTIFICATION_ACTIVITY: " + "RESPONSE_FINISH", e);
                        }

                        MiBandageApp.logError("FetchServiceHelper" + "fetchType: " + fetchType, e);
                    }
                }

                return false;
            // Pulse readings carry their own timestamps, so the correction shifts each reading
            // instead of rebuilding a minute sequence.
            case PULSE:
                if (this.pulseRecords != null && !pulseRecords.isEmpty()) {
                    try (PulseDatabase pulseDatabase = new PulseDatabase(MiBandageApp.instance)) {
                        long currentTimeMillis = System.currentTimeMillis();
                        int diff;
                        //noinspection ConstantConditions
                        if (pulseRecords.get(pulseRecords.size() - 1).getTimestamp() > currentTimeMillis) {
                            if (MiBandSessionState.isConnected()) {
                                Log.e("MiBandage", "UUID_CHARACTERISTIC_NOTIFICATION_ACTIVITY: " + "TIME ERROR " + "fetchType: " + fetchType + ", currentTimeMillis: " + currentTimeMillis + ", lastTimeMillis: " + pulseRecords.get(this.pulseRecords.size() - 1).getTimestamp());
                            }

                            // Same rounding as for activity: a reading 30 minutes ahead gives 0 +
                            // 1 = 1 hour.
                            diff = (int) ((pulseRecords.get(pulseRecords.size() - 1).getTimestamp() - currentTimeMillis) / 3600000L + 1L);
                            MiBandageApp.logError("FetchServiceHelper" + "fetchType: " + fetchType + ", hourDiff: " + diff, new IllegalArgumentException("UUID_CHARACTERISTIC_NOTIFICATION_ACTIVITY: " + "TIME ERROR " + "currentTimeMillis: " + currentTimeMillis + ", lastTimeMillis: " + pulseRecords.get(this.pulseRecords.size() - 1).getTimestamp()));

                            for (PulseReading pulseRecord : this.pulseRecords) {
                                this.fetchCalendar.setTimeInMillis(pulseRecord.getTimestamp());
                                // Moves each reading back diff hours (field 10 is Calendar.HOUR)
                                // and refreshes its calendar fields from the shifted time.
                                this.fetchCalendar.add(10, diff * -1);
                                pulseRecord.setTimestamp(this.fetchCalendar.getTimeInMillis());
                                pulseRecord.setYear(this.fetchCalendar.get(Calendar.YEAR));
                                pulseRecord.setWeekOfYear(this.fetchCalendar.get(Calendar.WEEK_OF_YEAR));
                                pulseRecord.setMonth(1 + this.fetchCalendar.get(Calendar.MONTH));
                                pulseRecord.setDayOfMonth(this.fetchCalendar.get(Calendar.DAY_OF_MONTH));
                                pulseRecord.setHourOfDay(this.fetchCalendar.get(Calendar.HOUR_OF_DAY));
                                pulseRecord.setMinute(this.fetchCalendar.get(Calendar.MINUTE));
                            }
                        }

                        // Checked even when no shift happened; the throw is caught below and
                        // returns false before the sync time is stored.
                        if (this.pulseRecords.get(this.pulseRecords.size() - 1).getTimestamp() > currentTimeMillis) {
                            throw new IllegalArgumentException("UUID_CHARACTERISTIC_NOTIFICATION_ACTIVITY: " + "TIME ERROR " + "AGAIN currentTimeMillis: " + currentTimeMillis + ", lastTime: " + pulseRecords.get(pulseRecords.size() - 1).getTimestamp());
                        }

                        sendSaveStatus(this.app, this.callbackIntent, state, this.pulseRecords.size(), pulseRecords.get(pulseRecords.size() - 1).getTimestamp());
                        pulseDatabase.insertPulsesWithProgress(this.pulseRecords, FetchServiceHelper.getInstance());
                    } catch (Exception e) {
                        if (MiBandSessionState.isConnected()) {
                            Log.e("MiBandage", "UUID_CHARACTERISTIC_NOTIFICATION_ACTIVITY: " + "RESPONSE_FINISH", e);
                        }

                        MiBandageApp.logError("FetchServiceHelper" + "fetchType: " + fetchType, e);
                        return false;
                    }
                }
                // Reached after a successful insert or when there were no readings; it stamps the
                // pulse sync time with the current clock.
                this.settings.setLong("pref_key_pulse_synchronized_last_time", System.currentTimeMillis());
                return false;
            default:
                return false;
        }
    }

    /**
     * Sends the cancel command only for a cancelled fetch, then turns both fetch notifications
     * off. Any exception is swallowed so that fetch()'s finally block can still restore priority
     * and report.
     */
    public final void closeSession(BandConnection bandConnection, boolean cancelled) {
        try {
            if (cancelled) {
                bandConnection.writeDefault(BandCharacteristic.FETCH_DATA_CANCEL);
            }

            bandConnection.setNotification(BandCharacteristic.NOTIFICATION_FETCH_DATA, false);
            bandConnection.setNotification(BandCharacteristic.NOTIFICATION_FETCH_START, false);
        } catch (Exception ignored) {
        }

    }

    /**
     * Enables the start notification, then the data notification, then writes the start request,
     * and returns false as soon as a step fails. The request is the characteristic's own value
     * bytes, followed by the encoded start time and a two-byte [0, offset] trailer.
     */
    public final boolean requestData(BandConnection bandConnection, DeviceModel deviceInfo) {
        boolean result = bandConnection.setNotification(BandCharacteristic.NOTIFICATION_FETCH_START, true);
        if (result) {
            result = bandConnection.setNotification(BandCharacteristic.NOTIFICATION_FETCH_DATA, true);
            if (result) {
                Calendar calendarStart;
                // Default start when nothing is stored: the same day one year ago at local
                // midnight.
                calendarStart = GregorianCalendar.getInstance();
                calendarStart.add(Calendar.YEAR, -1);
                calendarStart.set(Calendar.HOUR_OF_DAY, calendarStart.getActualMinimum(Calendar.HOUR_OF_DAY));
                calendarStart.set(Calendar.MINUTE, calendarStart.getActualMinimum(Calendar.MINUTE));
                calendarStart.set(Calendar.SECOND, calendarStart.getActualMinimum(Calendar.SECOND));
                calendarStart.set(Calendar.MILLISECOND, calendarStart.getActualMinimum(Calendar.MILLISECOND));
                byte[] dataBytes = null;
                BandCharacteristic characteristic = null;
                switch (fetchType) {
                    case ACTIVITY:
                        // A first pass asks for data from one minute after the newest stored
                        // sample. A restart uses restartTime plus one minute instead, so the last
                        // saved sample is not fetched twice.
                        if (restartTime == 0L) {
                            try (ActivityDatabase activityDatabase = new ActivityDatabase(MiBandageApp.instance)) {
                                StepRecord stepRecord = activityDatabase.getLatestActivity();
                                if (stepRecord != null) {
                                    calendarStart.setTimeInMillis(stepRecord.getTimestamp());
                                    calendarStart.add(Calendar.MINUTE, 1);
                                }
                            }
                        } else {
                            calendarStart.setTimeInMillis(restartTime);
                            calendarStart.add(Calendar.MINUTE, 1);
                        }

                        characteristic = BandCharacteristic.FETCH_DATA_START_ACTIVITY;
                        // 127 means no offset came from a header or an intent, so the offset is
                        // computed from the start time's zone.
                        if (restartOffsetBand == 127) {
                            byte[] dateBytes = BandConnection.encodeDateTime(calendarStart);
                            byte[] tmpOffs;
                            if (deviceInfo.isSupportDayLight()) {
                                tmpOffs = new byte[]{
                                        0,
                                        BandConnection.getUtcOffsetQuarters(calendarStart)
                                };
                            } else {
                                TimeZone timeZone = calendarStart.getTimeZone();
                                // Zone offset in quarter hours plus the DST saving converted to
                                // quarter hours; a saving of 3600000 ms gives 3600000 / 3600000 *
                                // 4 = 4.
                                tmpOffs = new byte[]{
                                        0,
                                        (byte) (BandConnection.timeZoneQuarterHours(timeZone) + (byte) ((int) (timeZone
                                                .getDSTSavings() / 3600000 * 4)))
                                };
                            }
                            dataBytes = BandConnection.concatBytes(dateBytes, tmpOffs);
                        } else {
                            // Reuses the byte that the band sent in an earlier header or that came
                            // in the restart intent.
                            dataBytes = BandConnection.concatBytes(BandConnection.encodeDateTime(calendarStart), new byte[]{
                                    0,
                                    restartOffsetBand
                            });
                        }
                        break;
                    case PULSE:
                        // Pulse uses the newest synchronized reading and steps one second,
                        // matching the per-second timestamps that the pulse parser reads.
                        if (restartTime == 0L) {
                            try (PulseDatabase activityDatabase = new PulseDatabase(MiBandageApp.instance)) {
                                PulseReading stepRecord = activityDatabase.getLatestSynchronizedPulse();
                                if (stepRecord != null) {
                                    calendarStart.setTimeInMillis(stepRecord.getTimestamp());
                                    calendarStart.add(Calendar.SECOND, 1);
                                }
                            }
                        } else {
                            calendarStart.setTimeInMillis(restartTime);
                            calendarStart.add(Calendar.SECOND, 1);
                        }

                        dataBytes = BandConnection.encodeDateTime(calendarStart);
                        characteristic = BandCharacteristic.FETCH_DATA_START_PULSE;
                        // Unlike activity, the non-daylight branch sends the standard zone offset
                        // without adding the DST saving.
                        if (deviceInfo.isSupportDayLight()) {
                            dataBytes = BandConnection.concatBytes(dataBytes, new byte[]{
                                    0,
                                    BandConnection.getUtcOffsetQuarters(calendarStart)
                            });
                        } else {
                            dataBytes = BandConnection.concatBytes(dataBytes, new byte[]{
                                    0,
                                    BandConnection.timeZoneQuarterHours(calendarStart.getTimeZone())
                            });
                        }
                        break;
                }
                // The write result becomes the return value; fetch() waits for the header only
                // when it is true.
                result = bandConnection.write(characteristic, BandConnection.concatBytes(characteristic.getValue(), dataBytes));
            } else {
                // The data notification could not be enabled; it is switched off again and false
                // is returned.
                bandConnection.setNotification(BandCharacteristic.NOTIFICATION_FETCH_DATA, false);
            }
        } else {
            bandConnection.setNotification(BandCharacteristic.NOTIFICATION_FETCH_START, false);
        }

        return result;
    }

    /**
     * Reuses the shared resultIntent, so extras from earlier sends, such as the save time, remain
     * on later messages. resultLength is a record count, or 0 and -1 for the success and failure
     * of the END message.
     */
    public void sendStatus(Context app, PendingIntent callbackIntent, FetchServiceHelper.FetchState state, int resultLength) {
        try {
            this.resultIntent.putExtra("hu.selronia.mibandage.extra.FETCH_RESULT_STATE", state);
            this.resultIntent.putExtra("hu.selronia.mibandage.extra.FETCH_RESULT_DATA", resultLength);
            // A cancelled PendingIntent is only logged, and the fetch continues.
            callbackIntent.send(app, 0, this.resultIntent);
        } catch (PendingIntent.CanceledException e) {
            Log.e("MiBandage", "FetchServiceHelper.sendStatus() ", e);
        }

    }

    /**
     * Same as sendStatus, plus the timestamp of the last record about to be saved.
     */
    public final void sendSaveStatus(Context app, PendingIntent callbackIntent, FetchServiceHelper.FetchState state, int resultLength, long timeStamp) {
        try {
            this.resultIntent.putExtra("hu.selronia.mibandage.extra.FETCH_RESULT_STATE", state);
            this.resultIntent.putExtra("hu.selronia.mibandage.extra.FETCH_RESULT_DATA", resultLength);
            this.resultIntent.putExtra("hu.selronia.mibandage.extra.FETCH_RESULT_SAVE_TIME", timeStamp);
            callbackIntent.send(app, 0, this.resultIntent);
        } catch (PendingIntent.CanceledException e) {
            Log.e("MiBandage", "FetchServiceHelper.sendStatus() ", e);
        }

    }

    /**
     * Sets the flag and wakes the fetch thread so its current wait ends at once; every later step
     * in fetch() checks the flag.
     */
    public static void cancel() {
        getInstance().cancelled = true;
        getInstance().wakeWaiters();
    }

    /**
     * Parses one data packet. Byte 0 must equal the expected sequence and the rest must be whole
     * records, otherwise the fetch is cancelled. dataDone is set after each packet handled while
     * not cancelled, but no notify follows here.
     */
    public static void handleData(byte[] value) {
        FetchServiceHelper.FetchState state = FetchServiceHelper.FetchState.DATA;
        FetchServiceHelper fetchServiceHelper = FetchServiceHelper.getInstance();
        // Once cancelled, packets are ignored and the waiter is woken again.
        if (fetchServiceHelper.cancelled) {
            getInstance().wakeWaiters();
        } else {
            int valueLen = value.length;
            switch (fetchServiceHelper.fetchType) {
                case ACTIVITY:
                    // One sequence byte plus 4-byte groups: 17 bytes = 1 + 4 × 4 passes (17 % 4 ==
                    // 1), while 16 bytes does not.
                    if ((valueLen % 4 == 1) && fetchServiceHelper.sequence == value[0]) {
                        fetchServiceHelper.sequence = (byte) ((fetchServiceHelper.sequence + 1));
                        Calendar tempCal;
                        // these device models send 8 bytes per minute, the others 4
                        switch (getInstance().deviceInfo.ordinal()) {
                            default:

                                // Each 4-byte group becomes one sample stamped with the cursor
                                // minute; each byte is masked with 255 so it is read unsigned.
                                for (int i = 1; i < valueLen; i += 4) {
                                    ++fetchServiceHelper.receivedCount;

                                    tempCal = fetchServiceHelper.fetchCalendar;

                                    StepRecord stepRecord = new StepRecord(tempCal.getTimeInMillis(),
                                            tempCal.get(Calendar.YEAR),
                                            tempCal.get(Calendar.WEEK_OF_YEAR),
                                            tempCal.get(Calendar.MONTH) + 1,
                                            tempCal.get(Calendar.DAY_OF_MONTH),
                                            tempCal.get(Calendar.HOUR_OF_DAY),
                                            tempCal.get(Calendar.MINUTE),
                                            value[i] & 255,
                                            value[i + 1] & 255,
                                            value[i + 2] & 255,
                                            value[i + 3] & 255
                                    );
                                    fetchServiceHelper.activityRecords.add(stepRecord);
                                    tempCal.add(Calendar.MINUTE, 1);
                                    // Progress is sent every notifyInterval records, for example
                                    // every 5th record when totalCount is 1000.
                                    if (fetchServiceHelper.receivedCount % fetchServiceHelper.notifyInterval == 0) {
                                        getInstance().sendStatus(getInstance().app, getInstance().callbackIntent, state, fetchServiceHelper.receivedCount);
                                    }
                                }
                                break;
                            case 6:
                            case 7:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                                // Steps 8 bytes but reads only the first 4 of each group; with 17
                                // bytes, i takes the values 1 and 9, giving two samples.
                                for (int i = 1; i < valueLen; i += 4 * 2) {
                                    ++fetchServiceHelper.receivedCount;

                                    tempCal = fetchServiceHelper.fetchCalendar;

                                    StepRecord stepRecord = new StepRecord(tempCal.getTimeInMillis(),
                                            tempCal.get(Calendar.YEAR),
                                            tempCal.get(Calendar.WEEK_OF_YEAR),
                                            tempCal.get(Calendar.MONTH) + 1,
                                            tempCal.get(Calendar.DAY_OF_MONTH),
                                            tempCal.get(Calendar.HOUR_OF_DAY),
                                            tempCal.get(Calendar.MINUTE),
                                            value[i + 0] & 255,
                                            value[i + 1] & 255,
                                            value[i + 2] & 255,
                                            value[i + 3] & 255
                                    );
                                    fetchServiceHelper.activityRecords.add(stepRecord);
                                    tempCal.add(Calendar.MINUTE, 1);
                                    if (fetchServiceHelper.receivedCount % fetchServiceHelper.notifyInterval == 0) {
                                        getInstance().sendStatus(getInstance().app, getInstance().callbackIntent, state, fetchServiceHelper.receivedCount);
                                    }
                                }
                                break;
                        }
                    } else {
                        // A bad length or an out-of-order packet stops the whole fetch instead of
                        // skipping the packet.
                        getInstance().cancel();
                    }

                    getInstance().dataDone = true;
                    break;
                case PULSE:
                    // Pulse packets are one sequence byte plus 6-byte readings, so 13 bytes = 1 +
                    // 2 × 6 passes.
                    if (valueLen % 6 == 1 && value[0] == fetchServiceHelper.sequence) {
                        ++fetchServiceHelper.sequence;
                        int i = 1;

                        while (i < valueLen) {
                            ++fetchServiceHelper.receivedCount;
                            // Bytes 0 to 3 of a reading are little-endian Unix seconds, multiplied
                            // by 1000 to get milliseconds; bytes 0x10, 0x00, 0x00, 0x00 give 16 s,
                            // which is 16000 ms.
                            fetchServiceHelper.fetchCalendar.setTimeInMillis((long) (value[i] & 255 | (value[i + 1] & 255) << 8 | (value[i + 2] & 255) << 16 | (value[i + 3] & 255) << 24) * 1000L);
                            // The offset the phone zone applies at that instant, in milliseconds,
                            // including any DST part.
                            int offs = fetchServiceHelper.fetchCalendar.get(Calendar.ZONE_OFFSET) + fetchServiceHelper.fetchCalendar.get(Calendar.DST_OFFSET);
                            // Byte 4 is the band's offset in quarter hours, so 4 means 3600000 ms.
                            // When it differs from the local offset and the phone zone is not in
                            // DST at that instant, the reading is moved forward by the zone's DST
                            // saving.
                            if (offs != value[i + 4] * 15 * 60 * 1000 && !fetchServiceHelper.fetchCalendar.getTimeZone().inDaylightTime(fetchServiceHelper.fetchCalendar.getTime())) {
                                fetchServiceHelper.fetchCalendar.add(Calendar.MILLISECOND, fetchServiceHelper.fetchCalendar.getTimeZone().getDSTSavings());
                            }
                            // Byte 5 is the reading value, read unsigned; the true flag is passed
                            // for every parsed pulse reading.
                            PulseReading pulseReading = new PulseReading(
                                    fetchServiceHelper.fetchCalendar.getTimeInMillis(),
                                    fetchServiceHelper.fetchCalendar.get(Calendar.YEAR),
                                    fetchServiceHelper.fetchCalendar.get(Calendar.WEEK_OF_YEAR),
                                    fetchServiceHelper.fetchCalendar.get(Calendar.MONTH) + 1,
                                    fetchServiceHelper.fetchCalendar.get(Calendar.DAY_OF_MONTH),
                                    fetchServiceHelper.fetchCalendar.get(Calendar.HOUR_OF_DAY),
                                    fetchServiceHelper.fetchCalendar.get(Calendar.MINUTE),
                                    (value[i + 5] & 255),
                                    true
                            );
                            fetchServiceHelper.pulseRecords.add(pulseReading);
                            if (fetchServiceHelper.receivedCount % fetchServiceHelper.notifyInterval == 0) {
                                getInstance().sendStatus(getInstance().app, getInstance().callbackIntent, state, fetchServiceHelper.receivedCount);
                            }

                            i += 6;
                        }
                    } else {
                        getInstance().cancel();
                    }

                    getInstance().dataDone = true;
                    break;
            }

        }
    }

    /**
     * Marks the end-of-transfer acknowledgement and wakes fetch(), which waits up to 120 s for it.
     */
    public static void acknowledge() {
        getInstance().ackReceived = true;
        getInstance().wakeWaiters();
    }

    /**
     * Parses the start header. Bytes 3 and 4 hold the record count in little-endian order, and
     * bytes from 7 onward hold the band time. It resets the counters and sequence, allocates the
     * record list and always wakes fetch().
     */
    public static void handleHeader(byte[] value) {
        FetchServiceHelper fetchServiceHelper = FetchServiceHelper.getInstance();
        byte[] header = Arrays.copyOfRange(value, 3, 7);
        // For example, header bytes 0x2C, 0x01 give 44 + 256 = 300 records.
        fetchServiceHelper.totalCount = (header[0] & 255) | (header[1] & 255) << 8;
        fetchServiceHelper.receivedCount = 0;
        fetchServiceHelper.sequence = (byte) 0;

        switch (fetchServiceHelper.fetchType) {
            case ACTIVITY:
                byte[] timeBytes = Arrays.copyOfRange(value, 7, value.length);
                // Index 7 of the time bytes, byte 14 of the packet, is kept as the offset byte for
                // a possible restart request.
                fetchServiceHelper.restartOffsetBand = timeBytes[7];
                fetchServiceHelper.fetchCalendar = BandConnection.parseBandTime(timeBytes, true);

                if (fetchServiceHelper.restartTime != 0L) {
                    // On a restart, a header time earlier than one minute after restartTime is
                    // moved forward one hour.
                    if (fetchServiceHelper.fetchCalendar.getTimeInMillis() < fetchServiceHelper.restartTime + 60000L) {
                        fetchServiceHelper.fetchCalendar.add(Calendar.HOUR_OF_DAY, 1);
                    }
                }

                fetchServiceHelper.startTimestamp = (Calendar) fetchServiceHelper.fetchCalendar.clone();
                fetchServiceHelper.activityRecords = new ArrayList<>(fetchServiceHelper.totalCount);
                break;
            case PULSE:
                fetchServiceHelper.fetchCalendar = BandConnection.parseBandTime(Arrays.copyOfRange(value, 7, value.length), true);
                fetchServiceHelper.startTimestamp = (Calendar) fetchServiceHelper.fetchCalendar.clone();
                fetchServiceHelper.pulseRecords = new ArrayList<>(fetchServiceHelper.totalCount);
                break;
        }

        // Aims at about 200 progress reports per fetch, so 1000 records give 5. Fewer than 200
        // records give 0, which is raised to 1 so the modulo in handleData never divides by zero.
        fetchServiceHelper.notifyInterval = fetchServiceHelper.totalCount / 200;
        if (fetchServiceHelper.notifyInterval < 1) {
            fetchServiceHelper.notifyInterval = 1;
        }

        if (MiBandSessionState.isConnected()) {
            Log.i("MiBandage", "UUID_CHARACTERISTIC_NOTIFICATION_ACTIVITY: " + "value: " + Arrays.toString(value));
            if (fetchServiceHelper.restartTime != 0L) {
                Log.i("MiBandage", "UUID_CHARACTERISTIC_NOTIFICATION_ACTIVITY: " + "fetchRestartTime: " + String.format("%1$tY.%1$tm.%1$td %1$tH:%1$tM:%1$tS:%1$tL", new Date(fetchServiceHelper.restartTime)));
            }

            Log.i("MiBandage", "UUID_CHARACTERISTIC_NOTIFICATION_ACTIVITY: " + "fetchLastTime: " + String.format("%1$tY.%1$tm.%1$td %1$tH:%1$tM:%1$tS:%1$tL", fetchServiceHelper.fetchCalendar.getTime()));
            Log.i("MiBandage", "UUID_CHARACTERISTIC_NOTIFICATION_ACTIVITY: " + "startTimestamp: " + String.format("%1$tY.%1$tm.%1$td %1$tH:%1$tM:%1$tS:%1$tL", fetchServiceHelper.startTimestamp.getTime()));
            Log.i("MiBandage", "UUID_CHARACTERISTIC_NOTIFICATION_ACTIVITY: " + "fetchLastTime: " + fetchServiceHelper.fetchCalendar);
            Log.i("MiBandage", "UUID_CHARACTERISTIC_NOTIFICATION_ACTIVITY: " + "counter: " + fetchServiceHelper.totalCount);
        }

        getInstance().headerReceived = true;
        // An empty batch has no data packets, so dataDone is set here and fetch() skips the data
        // wait.
        if (fetchServiceHelper.totalCount == 0) {
            getInstance().dataDone = true;
        }

        getInstance().wakeWaiters();
    }

    /**
     * Runs one whole fetch synchronously: request, header, data, acknowledgement and save, then
     * either a restart broadcast or a final END status. Each stage runs only while the previous
     * result is true and nothing has cancelled.
     */
    public void fetch(Intent intent) {
        FetchServiceHelper.FetchState state = FetchServiceHelper.FetchState.END;
        // A non-null app marks a fetch already in progress. This call then sends END with -1 to
        // the current callback and clears the shared state instead of starting.
        if (this.app != null) {
            sendStatus(this.app, this.callbackIntent, state, -1);
            reset();
            return;
        }

        this.app = MiBandageApp.instance;
        this.preferences = MiBandageApp.getServicePreferences(this.app);
        this.settings = MiBandageApp.getSettings();
        this.resultIntent = new Intent();
        this.headerReceived = false;
        this.dataDone = false;
        this.ackReceived = false;
        this.cancelled = false;
        // Type, callback, band offset and restart time all come from the intent. The offset
        // defaults to 127 and the restart time to 0, which means a fresh fetch.
        this.fetchType = (FetchType) intent.getSerializableExtra("hu.selronia.mibandage.extra.FETCH_TYPE");
        this.callbackIntent = (PendingIntent) intent.getParcelableExtra("hu.selronia.mibandage.extra.FETCH_CALL_PENDING_INTENT");
        this.restartOffsetBand = intent.getByteExtra("hu.selronia.mibandage.extra.FETCH_RESTART_OFFSET_BAND", (byte) 127);

        // Both fields start equal; saveRecords may later move restartTime to the last saved
        // sample.
        this.requestedRestartTime = this.restartTime = intent.getLongExtra("hu.selronia.mibandage.extra.FETCH_RESTART_TIME", 0L);

        this.deviceInfo = MiBandSessionState.getBondedDevice(this.preferences);
        final boolean hiPriority = this.settings.getMiBandHighConnectionPriority();

        BandConnection bandConnection = null;
        boolean result = false;
        boolean fetchRestart = false;
        try {
            if (this.fetchType == null) {
                throw new IllegalArgumentException("Invalid FetchType");
            }

            bandConnection = BandConnection.open(this.preferences, this.settings);
            BandConnection.setConnectionPriorityHigh(hiPriority);

            // A false result here skips all waits, and finally reports END with -1.
            result = requestData(bandConnection, this.deviceInfo);
            if (result && !cancelled) {
                // The header may already have arrived during requestData, so the wait happens only
                // when it has not.
                if (!headerReceived) {
                    waitSync(3000L);
                }

                result = headerReceived;
                if (result && !cancelled) {
                    sendStatus(this.app, this.callbackIntent, FetchServiceHelper.FetchState.START, this.totalCount);
                    // The data command is written only after the header, and START carries the
                    // announced record count.
                    result = bandConnection.writeDefault(BandCharacteristic.FETCH_DATA);
                    if (result && !cancelled) {
                        if (!dataDone) {
                            waitSync(3000L);
                        }

                        result = dataDone;
                        if (result && !cancelled) {
                            // The longest wait, up to 120 s because waitSync doubles its argument,
                            // is for the acknowledgement that follows the data.
                            if (!ackReceived && !cancelled) {
                                waitSync(60000L);
                            }

                            result = ackReceived;
                            if (result && !cancelled) {
                                getInstance().sendStatus(getInstance().app, getInstance().callbackIntent, FetchServiceHelper.FetchState.DATA, FetchServiceHelper.instance.totalCount);
                                // Saving happens only after the acknowledgement, and its result
                                // decides between a restart and a normal end.
                                fetchRestart = saveRecords();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (MiBandSessionState.isConnected()) {
                Log.e("MiBandage", "FetchServiceHelper.fetch start() ", e);
            }

            MiBandageApp.logError("FetchServiceHelper.fetch start() " + intent, e);
        } finally {
            // Connection cleanup runs on every path that opened a connection, even after an
            // exception.
            if (bandConnection != null) {
                closeSession(bandConnection, cancelled);
                BandConnection.setConnectionPriorityBalanced(hiPriority);
            }

            // On the restart path, a new fetch is requested by broadcast rather than run here;
            // reset() afterwards clears app so a following fetch() can start.
            if (fetchRestart && !cancelled) {
                if (callbackIntent != null) {
                    // If the save did not get past the starting point, restartTime is pushed one
                    // minute beyond it. A requested T with samples saved only up to T gives T +
                    // 60000, so the next request starts later.
                    if (requestedRestartTime != 0L && restartTime <= requestedRestartTime) {
                        restartTime = requestedRestartTime + 60000L;
                    }

                    sendStatus(app, callbackIntent, FetchServiceHelper.FetchState.RESTART, 0);

                    // The new request names the fetch type and restart time, and carries a fresh
                    // broadcast PendingIntent for results that is limited to this package.
                    Intent restartIntent = new Intent(app, AndroidBroadcastReceiver.class);
                    restartIntent.setAction("hu.selronia.mibandage.action.RESTART");
                    restartIntent.putExtra("hu.selronia.mibandage.extra.FETCH_TYPE", fetchType);
                    restartIntent.putExtra("hu.selronia.mibandage.extra.FETCH_RESTART_TIME", restartTime);
                    Intent resultIntent = new Intent("hu.selronia.mibandage.action.FETCH_RESULT");
                    resultIntent.setPackage(app.getPackageName());
                    // FLAG_UPDATE_CURRENT replaces the extras of an existing matching
                    // PendingIntent instead of creating another.
                    PendingIntent restartCallbackIntent = PendingIntent.getBroadcast(app, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    restartIntent.putExtra("hu.selronia.mibandage.extra.FETCH_CALL_PENDING_INTENT", restartCallbackIntent);
                    if (!cancelled) {
                        this.app.getApplicationContext().sendBroadcast(restartIntent);
                    }
                }

                reset();
            } else {
                // Normal end: END with 0 on success or -1 on failure; nothing is sent when the
                // intent supplied no callback.
                if (callbackIntent != null) {
                    sendStatus(app, callbackIntent, state, result ? 0 : -1);
                }
                reset();
            }
        }

    }

    /**
     * Status values placed in the FETCH_RESULT_STATE extra. The sends here come as START, DATA
     * during and after the transfer, SAVE_START, then END or RESTART.
     */
    public enum FetchState {
        START,
        DATA,
        SAVE_START,
        SAVE,
        END,
        RESTART;

        FetchState() {
        }
    }

    /**
     * Kind of data requested; it selects the parser, database and start characteristic throughout
     * this class.
     */
    public enum FetchType {
        ACTIVITY,
        PULSE;

        FetchType() {
        }
    }
}
