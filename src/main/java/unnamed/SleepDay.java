/*
 * Builds one day's activity timeline from per-record band data. analyzeActivities edits each
 * StepRecord in place and classifies it as not worn, charging, step or rest, and in sleep mode as
 * light or deep sleep. In day mode it also finds the wake-up, sleep-end, get-up, go-to-bed and
 * sleep-start points. It then merges runs of equal type into ActivityPeriod entries held in this
 * list, estimating distance and calories from the per-step ratios of computeDailyTotals. load
 * reads records from timeGoToBedSleepData up to timeGetUp, which only an earlier day analysis on
 * the same object fills in, and reruns the analysis in sleep mode.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.ArrayMap;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public final class SleepDay extends ArrayList<ActivityPeriod> {
    /**
     * Set only by load. The first is the start of the record range read there and the base of
     * getTimeInBedMillis; the second is where sleep-mode classification begins.
     */
    public long timeGoToBedSleepData;
    public long timeSleepStartSleepData;

    /**
     * Filled from the records found by the day-mode search, or by the fallbacks at the end of
     * analyzeActivities while they are still zero. A search that finds nothing leaves the earlier
     * value in place.
     */
    public long timeGoToBed;
    public long timeSleepStart;
    public long timeGetUp;
    public long timeSleepEnd;

    /**
     * timeRestInMillis grows with += in accumulateRestTime, so repeated calls add up;
     * timeActiveInMillis is overwritten by every analysis that has records.
     */
    public long timeRestInMillis;
    public long timeActiveInMillis;

    /**
     * Summed with += by accumulateSleepStages from the stored periods, so they are never reset
     * between runs.
     */
    public long timeSleepRestInMillis;
    public long timeSleepActiveInMillis;
    public long timeSleepDeepSleepInMillis;
    public long timeSleepLightSleepInMillis;

    /**
     * Totals over the closed periods of the last analysis; distance and calories are rounded to
     * the nearest integer.
     */
    public int trackerStep;
    public int trackerDistance;
    public int trackerCalorie;

    /**
     * Leaves the list empty and every field zero; no analysis runs.
     */
    public SleepDay() {
        super();
    }

    /**
     * Day mode with update point 0: no further records are read from the database, and an unset
     * go-to-bed time falls back to the current time.
     */
    public SleepDay(Context context, ArrayList<StepRecord> activities) {
        super();
        analyzeActivities(context, activities, false, 0L);
    }

    /**
     * A non-zero updatePointTs lets day mode append stored records from the last given record up
     * to that point, provided the first record is not from today. The night that follows can then
     * be searched, while periods are still built only for the first day.
     */
    public SleepDay(Context context, ArrayList<StepRecord> activities, long updatePointTs) {
        super();
        analyzeActivities(context, activities, false, updatePointTs);
    }

    /**
     * Picks one step, distance and calorie triple and returns distance per step and calories per
     * step. The sources are tried in order: the date's top stored entry, the tracker stats when
     * that entry is from today but older than the last tracker read, the tracker stats alone when
     * no entry exists, and the row with the most steps when calories come out as zero. Example:
     * 8000 steps, 6000 distance and 320 calories give {0.75, 0.04}.
     */
    public static float[] computeDailyTotals(Context context, int year, int month, int day) {
        float[] ret; //<step>, <distance>, <calorie>
        StepEntry topStep;
        StepEntry mostSteps = null;
        StepDatabaseHelper helper = new StepDatabaseHelper(context);
        if ((topStep = helper.getTopStepForDate(year, month, day)) != null) {
            if (DateUtils.isToday(topStep.getTime())) {
                MiBandPreferences pIns = null;
                if (context instanceof ThemeAwareBaseActivity) {
                    pIns = MiBandageApp.getSettings();
                }
                if (pIns == null) {
                    pIns = MiBandageApp.getSettings();
                }
                // A tracker read later than the stored entry's time means the preference values
                // are the fresher totals for today.
                if (pIns.getLong("pref_tracker_read_last_time", 0L) > topStep.getTime()) {
                    ArrayMap<String, Long> trackerStats = pIns.getTrackerStats();
                    ret = new float[]{
                            trackerStats.get("pref_tracker_step"),
                            trackerStats.get("pref_tracker_distance"),
                            trackerStats.get("pref_tracker_calorie")
                    };
                } else {
                    ret = new float[]{topStep.getStep(), topStep.getDistance(), topStep.getCalorie()};
                }
            } else {
                ret = new float[]{topStep.getStep(), topStep.getDistance(), topStep.getCalorie()};
            }
        } else {
            MiBandPreferences pIns = null;
            if (context instanceof ThemeAwareBaseActivity) {
                pIns = MiBandageApp.getSettings();
            }
            if (pIns == null) {
                pIns = MiBandageApp.getSettings();
            }
            ArrayMap<String, Long> trackerStats = pIns.getTrackerStats();
            ret = new float[]{
                    trackerStats.get("pref_tracker_step"),
                    trackerStats.get("pref_tracker_distance"),
                    trackerStats.get("pref_tracker_calorie")
            };
        }
        // The fallback query has no date filter, so it takes the row with the highest step count
        // across the whole step table.
        if (ret[2] == 0f) {// calorie==0, use the record with the most steps
            SupportSQLiteDatabase database = helper.helper.getReadableDatabase();
            SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("step");
            queryBuilder.orderBy("step DESC");
            queryBuilder.limit("1");
            SupportSQLiteQuery query = queryBuilder.create();
            Cursor cursor = database.query(query);
            // On an empty result moveToFirst fails and isFirst is false, so mostSteps stays null
            // and the earlier triple is kept.
            cursor.moveToFirst();
            if (cursor.isFirst()) {
                mostSteps = new StepEntry(cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getLong(cursor.getColumnIndex("time")), cursor.getInt(cursor.getColumnIndex("year")),
                        cursor.getInt(cursor.getColumnIndex("week")), cursor.getInt(cursor.getColumnIndex("month")),
                        cursor.getInt(cursor.getColumnIndex("day")), cursor.getInt(cursor.getColumnIndex("hour")),
                        cursor.getInt(cursor.getColumnIndex("minute")), cursor.getLong(cursor.getColumnIndex("step")),
                        cursor.getLong(cursor.getColumnIndex("distance")),
                        cursor.getLong(cursor.getColumnIndex("calorie")), cursor.getInt(cursor.getColumnIndex("goal")),
                        cursor.getInt(cursor.getColumnIndex("battery_level")));
            }
            cursor.close();
            if (mostSteps != null) {
                ret = new float[]{mostSteps.getStep(), mostSteps.getDistance(), mostSteps.getCalorie()};
            }
        }
        // The helper stays open until here because the fallback query above still reads through
        // it.
        helper.close();
        // distance and calorie for one step
        float distancePerStep = ret[1] / ret[0];
        // Only 0 divided by 0 yields NaN here. Zero steps with zero distance therefore gives a
        // ratio of 0 rather than NaN.
        if (Float.isNaN(distancePerStep)) {
            distancePerStep = 0f;
        }
        float caloriePerStep = ret[2] / ret[0];
        if (Float.isNaN(caloriePerStep)) {
            caloriePerStep = 0f;
        }
        return new float[]{distancePerStep, caloriePerStep};
    }

    /**
     * Splits the duration by integer division and drops seconds. The hour part is left out below
     * one hour. Example: 5,430,000 ms gives 1 hour, then (5,430,000 − 3,600,000) / 60,000 = 30.5,
     * truncated to 30 minutes. Unit labels come from string resources.
     */
    public static String formatDuration(Context context, long durationInMillis) {
        int intDurationHours = (int) (durationInMillis / (1000 * 60 * 60));
        int intDurationMins = (int) ((durationInMillis - intDurationHours * (1000 * 60 * 60)) / (1000 * 60));
        String formatted;
        if (intDurationHours > 0) {
            formatted = String.format(new StringBuilder().append("%1$d").append(context.getString(R.string.sleep_analysis_data_hour)).append(" %2$d").append(context.getString(R.string.sleep_analysis_data_minute)).toString(), intDurationHours, intDurationMins);
        } else {
            formatted = String.format(new StringBuilder().append("%1$d").append(context.getString(R.string.sleep_analysis_data_minute)).toString(), intDurationMins);
        }
        return formatted;
    }

    public String formatDeepSleep(Context context) {
        return formatDuration(context, timeSleepDeepSleepInMillis);
    }

    public String formatLightSleep(Context context) {
        return formatDuration(context, timeSleepLightSleepInMillis);
    }

    /**
     * Only light and deep sleep count; rest and active time inside the sleep window are not
     * included.
     */
    public long getTotalSleepMillis() {
        return timeSleepLightSleepInMillis + timeSleepDeepSleepInMillis;
    }

    public String formatTotalSleep(Context context) {
        return formatDuration(context, getTotalSleepMillis());
    }

    /**
     * Uses the bed time set by load, not timeGoToBed, and adds one minute to the span. Bed at
     * 23:00 and getting up at 07:00 give 8 h 1 min.
     */
    public long getTimeInBedMillis() {
        return timeGetUp - timeGoToBedSleepData + 60 * 1000L;
    }

    public String formatTimeInBed(Context context) {
        return formatDuration(context, getTimeInBedMillis());
    }

    /**
     * Treats list order as time order. It rewrites raw kinds, intensities and types of the given
     * records and clears the caller's list at the end. An empty list returns at once and changes
     * no field. With analyzeSleepData true it classifies sleep stages and replaces the list
     * contents; otherwise it runs the day search and appends periods.
     */
    public final void analyzeActivities(Context context, ArrayList<StepRecord> activities, boolean analyzeSleepData, long updatePointTs) {
        StepRecord.ActivityType sleepLight = StepRecord.ActivityType.TYPE_SLEEP_LIGHT;
        StepRecord.ActivityType step = StepRecord.ActivityType.TYPE_STEP;
        StepRecord.ActivityType rest = StepRecord.ActivityType.TYPE_REST;

        StepRecord.ActivityType notWear = StepRecord.ActivityType.TYPE_NOT_WEAR;

        if (!activities.isEmpty()) {

            ArrayList<StepRecord> sourceActivities;

            StepRecord firstRec = activities.get(0);

            // The extension needs day mode, a first record not from today and a non-zero update
            // point. Stored records from the last given timestamp up to the update point are
            // appended to a copy, so the caller's list itself is not extended.
            if (!analyzeSleepData && !DateUtils.isToday(firstRec.getTimestamp()) && updatePointTs != 0) {
                StepRecord last = activities.get(activities.size() - 1);

                try (ActivityDatabase database = new ActivityDatabase(context)) {
                    sourceActivities = database.getActivitiesBetween(last.getTimestamp(), updatePointTs);
                    ArrayList<StepRecord> concatActivities = new ArrayList<>(activities);
                    concatActivities.addAll(sourceActivities);
                    // The fetched list is emptied once its records are in the combined copy.
                    sourceActivities.clear();
                    sourceActivities.trimToSize();
                    sourceActivities = concatActivities;
                }
            } else {
                sourceActivities = activities;
            }

            //check not worn
            HashSet<Integer> notWearCandidates = new HashSet<>();
            // lastCandidate is the index of the latest candidate, used to tell whether the run is
            // still contiguous. nwActivityCount counts candidates in the current run whose
            // intensity is at least 2.
            int sourceActivitiesLen = sourceActivities.size(), tActivity, lastCandidate = -1, nwActivityCount = 0;

            for (int i = 0; i < sourceActivitiesLen; i++) {
                StepRecord rec = sourceActivities.get(i);
                tActivity = rec.getRawKind();
                // Kinds 106, 108, 90 and 91 take both kind and intensity from a neighbour, while
                // kind 16 takes only the kind. The neighbour is the previous record, or the next
                // one for index 0. Because the pass runs forward over records already rewritten, a
                // run of such kinds inherits the kind of the record just before the run. A lone
                // record is left unchanged.
                if (tActivity != 106 && tActivity != 108 && tActivity != 90 && tActivity != 91) {
                    if (tActivity == 16) {
                        if (i == 0) {
                            if (sourceActivitiesLen > 1) {
                                StepRecord nearest = sourceActivities.get(i + 1);
                                rec.setRawKind(nearest.getRawKind());
                            }
                        } else {
                            StepRecord nearest = sourceActivities.get(i - 1);
                            rec.setRawKind(nearest.getRawKind());
                        }
                    }
                } else {
                    if (i == 0) {
                        if (sourceActivitiesLen > 1) {
                            StepRecord nearest = sourceActivities.get(i + 1);
                            rec.setRawKind(nearest.getRawKind());
                            rec.setIntensity(nearest.getIntensity());
                        }
                    } else {
                        StepRecord nearest = sourceActivities.get(i - 1);
                        rec.setRawKind(nearest.getRawKind());
                        rec.setIntensity(nearest.getIntensity());
                    }
                }
                tActivity = rec.getRawKind();

                //remove unwanted and untrusted 'not worn' states
                if ((tActivity == 115 || tActivity == 99) && sourceActivitiesLen > 1) {
                    if (i == 0) {
                        StepRecord nearest = sourceActivities.get(i + 1);
                        if (nearest.getRawKind() != 115 && nearest.getRawKind() != 99) {
                            rec.setRawKind(nearest.getRawKind());
                            rec.setIntensity(nearest.getIntensity());
                        }
                    } else if (i < sourceActivitiesLen - 1) {
                        StepRecord nearestPrev = sourceActivities.get(i - 1);
                        StepRecord nearestNext = sourceActivities.get(i + 1);
                        if (nearestPrev.getRawKind() != 115 && nearestPrev.getRawKind() != 99 && nearestNext.getRawKind() != 115 && nearestNext.getRawKind() != 99) {
                            rec.setRawKind(nearestPrev.getRawKind());
                            rec.setIntensity(nearestPrev.getIntensity());
                        }
                    }
                }
                tActivity = rec.getRawKind();
                // Checked in this order: not-worn kinds, charging kind 6, any steps, and otherwise
                // rest with the refinements below.
                if (tActivity == 115 || tActivity == 99) {
                    rec.setActivityType(notWear);
                } else if (tActivity == 6) {
                    rec.setActivityType(StepRecord.ActivityType.TYPE_CHARGING);
                } else if (rec.getSteps() != 0) {
                    rec.setActivityType(step);
                } else {
                    rec.setActivityType(rest);
                    //an idle record after steps stays step unless idle records follow
                    if ((i == 0 || sourceActivities.get(i - 1).getActivityType() == step)
                            && !(!analyzeSleepData && i < sourceActivitiesLen - 1
                            ? sourceActivities.get(i + 1).getSteps() <= 0
                            : analyzeSleepData && i < sourceActivitiesLen - 2 && sourceActivities.get(i + 1).getSteps() <= 0 && sourceActivities.get(i + 2).getSteps() <= 0)) {
                        rec.setActivityType(step);
                    } else if (((tActivity == 112 || tActivity == 240 || tActivity == 80) && rec.getIntensity() <= 7 || tActivity == 122 || tActivity == 123 || tActivity == 115 || tActivity == 99)
                            && (rec.getHeartRate() == 255 || rec.getHeartRate() == 0)// no heart rate value
                    ) {
                        // Kind 122 is excluded from the moving count even when its intensity is at
                        // least 2.
                        if (tActivity != 122 && rec.getIntensity() >= 2) {
                            nwActivityCount++;
                        }
                        // Adjacent candidates extend the current run. A gap closes the run, and it
                        // is marked not worn when it has more than 118 records, or more than 79
                        // records with at most 5 moving ones. Example: a run of 90 with 3 moving
                        // is marked, while 90 with 6 moving stays rest. The new run then starts at
                        // this index with its moving count reset.
                        if (lastCandidate == -1 || lastCandidate == i - 1) {
                            notWearCandidates.add(i);
                            lastCandidate = i;
                        } else {
                            if (notWearCandidates.size() > 118 || (notWearCandidates.size() > 79 && nwActivityCount <= 5)) {
                                for (Integer s : notWearCandidates) {
                                    sourceActivities.get(s).setActivityType(notWear);
                                }
                            }
                            notWearCandidates.clear();
                            notWearCandidates.add(i);
                            lastCandidate = i;
                            nwActivityCount = tActivity != 122 && rec.getIntensity() >= 2 ? 1 : 0;
                        }
                    }
                }
            }
            // The run still open after the last record is judged by the same thresholds.
            if (notWearCandidates.size() > 118 || (notWearCandidates.size() > 79 && nwActivityCount <= 5)) {
                for (Integer s : notWearCandidates) {
                    sourceActivities.get(s).setActivityType(notWear);
                }
            }
            notWearCandidates.clear();

            //second pass
            boolean b;
            StepRecord rec, rec2;
            // A rest record at index 0 or right after a not-worn record becomes not worn, unless
            // both the next record and the one five ahead exist and are not not-worn. Running
            // forward over updated types, this stretches a not-worn span over the rest records
            // that follow it. Within the last five records the exception never applies.
            for (int i = 0; i < sourceActivitiesLen; i++) {
                rec = sourceActivities.get(i);
                if (rec.getActivityType() == rest) {
                    b = i == 0;
                    if (!b) {
                        rec2 = sourceActivities.get(i - 1);
                        b = rec2.getActivityType() == notWear;
                    }
                    if (b && !(i < sourceActivitiesLen - 5 && (
                            sourceActivities.get(i + 5).getActivityType() != notWear &&
                                    sourceActivities.get(i + 1).getActivityType() != notWear))) {
                        rec.setActivityType(notWear);
                    }
                }
            }

            if (!analyzeSleepData) {
                //find the first longer sleep-like or not worn part
                int wakeIndex = 0, sleepLightCount = 0, notWorn = 0;
                for (; wakeIndex < sourceActivitiesLen; wakeIndex++) {
                    rec = sourceActivities.get(wakeIndex);
                    tActivity = rec.getRawKind();
                    if ((tActivity == 112 && rec.getIntensity() < 11)
                            || (tActivity == 240 && rec.getIntensity() < 11)
                            || (tActivity == 80 && rec.getIntensity() == 0)
                            || tActivity == 121
                            || tActivity == 122
                            || tActivity == 123
                    ) {
                        sleepLightCount++;
                        notWorn = 0;
                    } else if (rec.getActivityType() == notWear) {
                        notWorn++;
                        sleepLightCount = 0;
                    } else {
                        sleepLightCount = notWorn = 0;
                    }
                    if (sleepLightCount >= 13 || notWorn > 59) {
                        break;
                    }
                }
                if (wakeIndex >= sourceActivitiesLen) {
                    wakeIndex = 0;
                }

                //find the wake up: an activity not followed by a longer sleep-like part
                StepRecord wakeRec;
                // From that point, each kind 1 or 28 record with steps is tested against up to 65
                // records ahead. The look-ahead stops early once more than 5 of them have over 5
                // steps. The record counts as the wake-up if the look-ahead has fewer than 10
                // still records (112 or 240 at intensity 0), has no run of 11 sleep-like records,
                // or the record lies within the last 30. Otherwise the search moves on.
                while (true) {
                    // Running off the end leaves wakeIndex 0 and wakeRec null, so timeGetUp is not
                    // updated by the day search.
                    if (wakeIndex >= sourceActivitiesLen) {
                        wakeIndex = 0;
                        wakeRec = null;
                        break;
                    }
                    wakeRec = sourceActivities.get(wakeIndex);
                    if ((wakeRec.getRawKind() == 1 || wakeRec.getRawKind() == 28) && wakeRec.getSteps() != 0) {
                        int activeCount = 0, stillCount = 0;
                        boolean longLightSleep = false;
                        sleepLightCount = 0;
                        for (int j = wakeIndex + 1; j < sourceActivitiesLen && j < wakeIndex + 66; j++) {
                            rec2 = sourceActivities.get(j);
                            int act = rec2.getRawKind();
                            if ((act == 112 && rec2.getIntensity() < 11)
                                    || (act == 240 && rec2.getIntensity() < 11)
                                    || (act == 80 && rec2.getIntensity() <= 2)
                                    || act == 121
                                    || act == 122
                                    || act == 123
                            ) {
                                sleepLightCount++;
                            } else {
                                if (rec2.getSteps() > 5) {
                                    activeCount++;
                                }
                                sleepLightCount = 0;
                            }
                            if ((act == 112 || act == 240) && rec2.getIntensity() == 0) {
                                stillCount++;
                            }
                            if (sleepLightCount >= 11) {
                                longLightSleep = true;
                            }
                            if (activeCount > 5) {
                                break;
                            }
                        }
                        if (stillCount < 10 || !longLightSleep || wakeIndex > sourceActivitiesLen - 30) {
                            // The chosen wake record is the one just before the first active
                            // record, unless that active record is at index 0.
                            if (wakeIndex > 0) {
                                wakeIndex--;
                                wakeRec = sourceActivities.get(wakeIndex);
                            }
                            break;
                        }
                    }
                    wakeIndex++;
                }

                //search the end of the sleep before the wake up
                int sleepEndIndex = 0, quietCount = 0;
                StepRecord sleepEndRec = null;
                for (int j = wakeIndex - 1; j >= 0; j--) {
                    rec2 = sourceActivities.get(j);
                    int act = rec2.getRawKind();
                    if ((act == 112 && rec2.getIntensity() <= 3)
                            || (act == 240 && rec2.getIntensity() <= 3)
                            || (act == 80 && rec2.getIntensity() == 0)
                            || act == 121
                            || act == 122) {
                        quietCount++;
                    } else if (act == 123) {
                        quietCount = wakeIndex - j;
                    } else {
                        quietCount = 0;
                    }
                    if (quietCount == 3) {
                        sleepEndIndex = j + quietCount - 1;
                        sleepEndRec = sourceActivities.get(sleepEndIndex);
                        break;
                    }
                }
                if (sleepEndRec == null) {
                    sleepEndRec = wakeRec;
                }

                //search backwards for the get up record
                int getUpIndex;
                StepRecord getUpRec;
                // Scans back from the wake record to the sleep end. Kind 121 ends the scan at
                // once, and kind 89 ends it only after a not-worn kind has been passed. The
                // labelled break keeps the index and record found there; otherwise, or when the
                // scan cannot run, the get-up point is the wake record.
                getUp:
                {
                    if (wakeIndex != 0 && wakeIndex != sleepEndIndex) {
                        boolean found = false;
                        for (getUpIndex = wakeIndex; getUpIndex >= sleepEndIndex; getUpIndex--) {
                            getUpRec = sourceActivities.get(getUpIndex);
                            if (getUpRec.getRawKind() == 115 || getUpRec.getRawKind() == 99) {
                                found = true;
                            }
                            if ((found && getUpRec.getRawKind() == 89) || getUpRec.getRawKind() == 121) {
                                break getUp;
                            }
                        }
                    }
                    getUpIndex = wakeIndex;
                    getUpRec = wakeRec;
                }

                //search backwards for the last activity before going to bed
                StepRecord goToBedRec;
                StepRecord sleepStartRec;
                bedTime:
                {
                    // Runs for past days, or whenever an update point is given. The scan goes back
                    // from the last record, but not below the get-up index. A kind 1 or 28 record
                    // with steps is tested against up to 65 earlier records. It is accepted only
                    // when it lies before the last 120 records and its look-back has fewer than 9
                    // still records, at least 10 not-worn ones, or no run of 11 sleep-like
                    // records.
                    if (!DateUtils.isToday(firstRec.getTimestamp()) || updatePointTs != 0) {
                        int latestCheckIndex = sourceActivitiesLen - 120;
                        int bedIndex = sourceActivitiesLen - 1;
                        for (int m = bedIndex; m >= getUpIndex; m--) {
                            StepRecord candidate = sourceActivities.get(m);
                            int notWearNextIndex;
                            boolean found;
                            if ((candidate.getRawKind() == 1 || candidate.getRawKind() == 28) && candidate.getSteps() != 0) {
                                int lightBefore = 0, notWornBefore = 0, stillBefore = 0, activeBefore = 0;
                                boolean longLightBefore = false;
                                for (int j = m - 1; j >= 0 && j > m - 66; j--) {
                                    rec2 = sourceActivities.get(j);
                                    int act = rec2.getRawKind();
                                    if ((act == 112 && rec2.getIntensity() < 11)
                                            || (act == 240 && rec2.getIntensity() < 11)
                                            || (act == 80 && rec2.getIntensity() <= 2)
                                            || act == 121
                                            || act == 122
                                            || act == 123
                                    ) {
                                        lightBefore++;
                                    } else {
                                        if (rec2.getSteps() > 5) {
                                            activeBefore++;
                                        }
                                        lightBefore = 0;
                                    }
                                    if ((act == 112 && rec2.getIntensity() <= 2) || (act == 240 && rec2.getIntensity() <= 2)) {
                                        stillBefore++;
                                    }
                                    if (rec2.getActivityType() == notWear) {
                                        notWornBefore++;
                                    }
                                    if (lightBefore >= 11) {
                                        longLightBefore = true;
                                    }
                                    if (activeBefore > 5) {
                                        break;
                                    }
                                }
                                notWearNextIndex = -1;
                                found = m < latestCheckIndex && (stillBefore < 9 || notWornBefore >= 10 || !longLightBefore);
                            } else {
                                if (candidate.getRawKind() == 115 || candidate.getRawKind() == 99) {
                                    StepRecord prev;
                                    if (m > 0 && (prev = sourceActivities.get(m - 1)).getRawKind() != 115 && prev.getRawKind() != 99) {
                                        notWearNextIndex = -1;
                                    } else {
                                        notWearNextIndex = m + 1;
                                    }
                                    if (notWearNextIndex >= sourceActivitiesLen) {
                                        notWearNextIndex--;
                                    }
                                } else {
                                    notWearNextIndex = -1;
                                }
                                found = false;
                            }
                            // The go-to-bed point is the record right after the accepted activity,
                            // or the activity itself when it is the last record.
                            if (found) {
                                if (m + 1 < sourceActivitiesLen) {
                                    bedIndex = m + 1;
                                }
                                goToBedRec = sourceActivities.get(bedIndex);
                                sleepStartRec = goToBedRec;
                                //search the start of the sleep after going to bed
                                if (notWearNextIndex == -1 || notWearNextIndex > sourceActivitiesLen - 10) {
                                    int lightCount = 0;
                                    for (; bedIndex < sourceActivitiesLen; bedIndex++) {
                                        rec2 = sourceActivities.get(bedIndex);
                                        int act = rec2.getRawKind();
                                        if ((act == 112 && rec2.getIntensity() <= 2) || (act == 240 && rec2.getIntensity() <= 2)
                                                || act == 121
                                                || act == 122) {
                                            lightCount++;
                                        } else {
                                            if (act == 123) {
                                                sleepStartRec = rec2;
                                                break;
                                            }
                                            lightCount = 0;
                                        }
                                        if (lightCount > 6) {
                                            sleepStartRec = sourceActivities.get(bedIndex - (lightCount - 1));
                                            break;
                                        }
                                    }
                                }
                                break bedTime;
                            }
                        }
                    }
                    // Reached when the search is skipped or no record qualifies, so both stay null
                    // and their fields keep earlier values.
                    goToBedRec = null;
                    sleepStartRec = null;
                }

                // Null results leave the matching fields as they were, either zero or the values
                // from an earlier run.
                if (sleepEndRec != null) {
                    timeSleepEnd = sleepEndRec.getTimestamp();
                }
                if (getUpRec != null) {
                    timeGetUp = getUpRec.getTimestamp();
                }
                if (goToBedRec != null) {
                    timeGoToBed = goToBedRec.getTimestamp();
                }
                if (sleepStartRec != null) {
                    timeSleepStart = sleepStartRec.getTimestamp();
                }
            }

            if (analyzeSleepData) {
                // Averages heart rates between 30 and 110 with integer division, then adds 1 to
                // form the deep-sleep limit. With no such readings the limit is 1, so the later
                // limit < 30 test lets every record pass on heart rate.
                int numConcentration = 0, avgDeepSleepConcentration = 0;
                for (StepRecord activitieAnalyze : sourceActivities) {
                    if (activitieAnalyze.getHeartRate() >= 30
                            && activitieAnalyze.getHeartRate() <= 110) {
                        avgDeepSleepConcentration += activitieAnalyze.getHeartRate();
                        ++numConcentration;
                    }
                }
                if (numConcentration != 0) {
                    avgDeepSleepConcentration /= numConcentration;
                }

                avgDeepSleepConcentration += 1;

                //search start activity
                int i = 0;
                // Starts at the first record at or after the sleep start set by load. If none
                // exists, it starts at index 0.
                for (; i < sourceActivitiesLen; ++i) {
                    if (sourceActivities.get(i).getTimestamp() >= timeSleepStartSleepData) {
                        break;
                    }
                }
                if (i >= sourceActivitiesLen) {
                    i = 0;
                }

                //deep recording, the candidate set collects the deep sleep records here
                for (; i < sourceActivitiesLen; ++i) {
                    rec = sourceActivities.get(i);
                    long actTimeStart = rec.getTimestamp();
                    if (actTimeStart > timeGetUp) {
                        notWearCandidates.clear();
                    } else if (actTimeStart <= timeSleepEnd) {
                        if (rec.getActivityType() == rest) {
                            rec.setActivityType(sleepLight);
                            if (((rec.getRawKind() == 112 && rec.getIntensity() <= 4)
                                    || (rec.getRawKind() == 240 && rec.getIntensity() <= 4)
                                    || rec.getRawKind() == 122
                                    || rec.getRawKind() == 123)
                                    && (avgDeepSleepConcentration < 30 || rec.getHeartRate() == 0 || rec.getHeartRate() == 0xff || rec.getHeartRate() <= avgDeepSleepConcentration)
                            ) {
                                notWearCandidates.add(i);
                            } else {
                                // A qualifying run of more than 10 records becomes deep. If the
                                // record three places before the run start is already deep, the
                                // two light records between it and the run turn deep as well.
                                // Example: a run of 15 ending at i = 35 gives beforeIndex 17, so a
                                // deep record at 17 converts 18 and 19.
                                if (notWearCandidates.size() > 10) {
                                    //all deep
                                    for (Integer v : notWearCandidates) {
                                        sourceActivities.get(v).setActivityType(StepRecord.ActivityType.TYPE_SLEEP_DEEP);
                                    }
                                    int beforeIndex = i - notWearCandidates.size() - 3;
                                    if (beforeIndex >= 0) {
                                        if (sourceActivities.get(beforeIndex).getActivityType() == StepRecord.ActivityType.TYPE_SLEEP_DEEP) {
                                            beforeIndex++;
                                            if (sourceActivities.get(beforeIndex).getActivityType() == sleepLight) {
                                                sourceActivities.get(beforeIndex).setActivityType(StepRecord.ActivityType.TYPE_SLEEP_DEEP);
                                            }
                                            beforeIndex++;
                                            if (sourceActivities.get(beforeIndex).getActivityType() == sleepLight) {
                                                sourceActivities.get(beforeIndex).setActivityType(StepRecord.ActivityType.TYPE_SLEEP_DEEP);
                                            }
                                        }
                                    }
                                }
                                notWearCandidates.clear();
                            }
                        } else if (rec.getActivityType() == step && rec.getRawKind() != 1) {
                            rec.setActivityType(rest);
                        }
                    }
                }

                // A run still pending after the last record is judged the same way.
                if (notWearCandidates.size() > 10) {
                    int beforeIndex = sourceActivitiesLen;
                    for (Integer v : notWearCandidates) {
                        sourceActivities.get(v).setActivityType(StepRecord.ActivityType.TYPE_SLEEP_DEEP);
                        beforeIndex = Math.min(beforeIndex, v);
                    }
                    beforeIndex -= 3;
                    if (beforeIndex >= 0 && sourceActivities.get(beforeIndex).getActivityType() == StepRecord.ActivityType.TYPE_SLEEP_DEEP) {
                        for (int k = beforeIndex + 1; k < beforeIndex + 3; k++) {
                            if (sourceActivities.get(k).getActivityType() == sleepLight) {
                                sourceActivities.get(k).setActivityType(StepRecord.ActivityType.TYPE_SLEEP_DEEP);
                            }
                        }
                    }
                }
                notWearCandidates.clear();

                //post processing
                //light sleep next to a quiet part around an activity becomes rest
                int nearest, notWearActivity;
                // For each step or rest record, scans backwards counting quiet records. Where the
                // count first equals 3, every light-sleep record from the one before j down to
                // that index becomes rest. Kind 123 sets the count to its distance from j, so only
                // a 123 exactly three records back triggers at once.
                for (int j = 0; j < sourceActivitiesLen; j++) {
                    rec = sourceActivities.get(j);
                    if (rec.getActivityType() != step && rec.getActivityType() != rest)
                        continue;
                    nearest = j - 1;
                    notWearActivity = 0;
                    for (int k = nearest; k >= 0; --k) {
                        rec2 = sourceActivities.get(k);
                        if (rec2.getRawKind() == 112 && rec2.getIntensity() <= 4 || rec2.getRawKind() == 240 && rec2.getIntensity() <= 4 || rec2.getRawKind() == 80 && rec2.getIntensity() == 0 || rec2.getRawKind() == 121 || rec2.getRawKind() == 122) {
                            ++notWearActivity;
                        } else if (rec2.getRawKind() == 123) {
                            notWearActivity = j - k;
                        } else {
                            notWearActivity = 0;
                        }
                        if (notWearActivity != 3) {
                            continue;
                        }
                        for (; nearest >= k; --nearest) {
                            if (sourceActivities.get(nearest).getActivityType() == sleepLight) {
                                sourceActivities.get(nearest).setActivityType(rest);
                            }
                        }
                        break;
                    }

                    nearest = j + 1;
                    notWearActivity = 0;
                    boolean noneFound = false;
                    // The forward scan stops at the first run of more than 5 quiet records and
                    // turns the light sleep between the active record and that run into rest.
                    // Example: j = 100 with quiet records 103 to 108 gives a count of 6 at 108,
                    // converting 101 and 102. A kind 123 ends the scan, but its count equals j2 −
                    // j, so the range is empty and nothing changes.
                    for (int j2 = nearest; j2 <= sourceActivitiesLen - 1; ++j2) {

                        rec2 = sourceActivities.get(j2);
                        if (rec2.getRawKind() == 112 && rec2.getIntensity() <= 3 || rec2.getRawKind() == 240 && rec2.getIntensity() <= 3 || rec2.getRawKind() == 80 && rec2.getIntensity() == 0) {
                            ++notWearActivity;
                        } else if (rec2.getRawKind() == 121 || rec2.getRawKind() == 122) {
                            ++notWearActivity;
                        } else if (rec2.getRawKind() == 123) {
                            notWearActivity = j2 - j;
                            noneFound = true;
                        } else {
                            notWearActivity = 0;
                        }
                        if (!noneFound && notWearActivity <= 5) {
                            continue;
                        }

                        for (; nearest <= j2 - notWearActivity; ++nearest) {
                            if (sourceActivities.get(nearest).getActivityType() == sleepLight) {
                                sourceActivities.get(nearest).setActivityType(rest);
                            }
                        }

                        break;
                    }

                }
            }

            // Sleep mode replaces any earlier periods, while day mode appends to what the list
            // already holds.
            if (analyzeSleepData) {
                clear();
                trimToSize();
            }

            ActivityPeriod sRecord = new ActivityPeriod(firstRec.getTimestamp(), firstRec.getTimestamp());
            StepRecord.ActivityType prevType = firstRec.getActivityType();
            // The per-step ratios are looked up for the first record's date and applied to every
            // period.
            float[] toDistanceAndCalorie = computeDailyTotals(context, firstRec.getYear(), firstRec.getMonth(), firstRec.getDay());
            float multipleForDistance = toDistanceAndCalorie[0];
            float multipleForCalorie = toDistanceAndCalorie[1];

            long timeActiveInMillis = 0;
            float totalDistance = 0f, totalCalories = 0f;
            int totalActivitySum = 0, periodSteps = 0;

            for (StepRecord record : sourceActivities) {
                // Day mode stops at the first record whose day-of-month differs. Records appended
                // from the update point therefore shape classification but produce no periods.
                if (!analyzeSleepData && record.getDay() != firstRec.getDay()) {
                    //exit when current day data finished
                    break;
                }
                // A change of type closes the current period. Its distance and calories are ratio
                // × summed steps, and step periods add their duration to the active time. Only
                // closed periods feed these totals; the period still open after the loop is added
                // to the list but not counted in them.
                if (!record.getActivityType().equals(prevType)) {
                    sRecord.miBandActivityType = prevType;
                    sRecord.step = periodSteps;
                    sRecord.distance = multipleForDistance * (float) periodSteps;
                    sRecord.calorie = multipleForCalorie * (float) periodSteps;
                    sRecord.heartRate = 0;
                    if (prevType == step) {
                        timeActiveInMillis += sRecord.getDuration();
                    }
                    totalActivitySum += sRecord.step;
                    totalDistance += sRecord.distance;
                    totalCalories += sRecord.calorie;
                    this.add(sRecord);
                    prevType = record.getActivityType();
                    sRecord = new ActivityPeriod(record.getTimestamp(), record.getTimestamp());
                    periodSteps = 0;
                }
                // The period end is the timestamp of its latest record, not the start of the next
                // period.
                sRecord.timeEnd = record.getTimestamp();
                periodSteps += record.getSteps();
            }

            sRecord.miBandActivityType = prevType;
            sRecord.step = periodSteps;

            sRecord.distance = multipleForDistance * (float) periodSteps;
            sRecord.calorie = multipleForCalorie * (float) periodSteps;
            sRecord.heartRate = 0;
            this.add(sRecord);
            // Both the caller's list and the working list are emptied; the combined copy and the
            // caller's list may be the same object.
            activities.clear();
            activities.trimToSize();

            sourceActivities.clear();
            sourceActivities.trimToSize();

            this.timeActiveInMillis = timeActiveInMillis;
            this.trackerStep = totalActivitySum;
            this.trackerDistance = java.lang.Math.round(totalDistance);
            this.trackerCalorie = java.lang.Math.round(totalCalories);
        } else {
            return;
        }

        // Fallbacks are taken from the first period's date using the Date setters in local time;
        // milliseconds are not cleared. An unset get-up time becomes that day's midnight. An unset
        // bed time becomes now for today or when no update point is given, and 23:59 of that day
        // otherwise. The sleep start follows the bed time only when the bed time was unset.
        Date firstRecordDate = new Date(get(0).timeStart);
        boolean isToday = DateUtils.isToday(firstRecordDate.getTime());
        firstRecordDate.setHours(0);
        firstRecordDate.setMinutes(0);
        firstRecordDate.setSeconds(0);

        if (timeGetUp == 0) {
            timeGetUp = firstRecordDate.getTime();
        }

        if (timeGoToBed == 0) {
            if (isToday || updatePointTs == 0) {
                timeGoToBed = System.currentTimeMillis();
            } else {
                firstRecordDate.setHours(23);
                firstRecordDate.setMinutes(59);
                firstRecordDate.setSeconds(0);
                timeGoToBed = firstRecordDate.getTime();
            }
            if (timeSleepStart == 0) {
                timeSleepStart = timeGoToBed;
            }
        }

        // Sleep mode sums the stage durations, while day mode sums rest time between get-up and
        // bed.
        if (analyzeSleepData) {
            accumulateSleepStages();
        } else {
            accumulateRestTime();
        }

    }


    /**
     * Stores the two sleep timestamps and reads records from the bed time to timeGetUp. The
     * sleep-mode run also uses timeSleepEnd and timeGetUp, which come from an earlier day
     * analysis; with timeGetUp still 0 the range ends at 0.
     */
    public void load(Context context, long sleepDataDate1, long sleepDataDate2) {
        timeGoToBedSleepData = sleepDataDate1;
        timeSleepStartSleepData = sleepDataDate2;
        long sleepDateRangeStart = timeGoToBedSleepData;
        long sleepDateRangeEnd = timeGetUp;

        try (ActivityDatabase database = new ActivityDatabase(context)) {
            ArrayList<StepRecord> sourceActivities = database.getActivitiesBetween(sleepDateRangeStart, sleepDateRangeEnd);
            analyzeActivities(context, sourceActivities, true, 0);
        }
    }

    /**
     * Clips each overlapping rest period to the span from timeGetUp to timeGoToBed and adds one
     * minute. Example: rest from 06:50 to 07:20 with get-up at 07:00 counts 20 + 1 = 21 minutes.
     * Periods wholly outside the span are skipped.
     */
    public final void accumulateRestTime() {
        for (ActivityPeriod record : this) {
            // only the part between get up and going to bed counts
            if (record.timeStart >= timeGoToBed || record.timeEnd <= timeGetUp)
                continue;
            if (record.miBandActivityType == StepRecord.ActivityType.TYPE_REST) {
                timeRestInMillis += 60 * 1000 + (timeGoToBed > record.timeEnd ? record.timeEnd : timeGoToBed)
                        - (timeGetUp < record.timeStart ? record.timeStart : timeGetUp);
            }
        }
    }

    /**
     * Adds each period's duration to one of four sleep totals by its enum ordinal, from 3 to 6.
     * Other ordinals are ignored, and repeated calls keep adding.
     */
    public final void accumulateSleepStages() {
        // the period types are matched by their declaration order
        for (ActivityPeriod record : this) {
            switch (record.miBandActivityType.ordinal()) {
                case 3:
                    timeSleepRestInMillis += record.getDuration();
                    break;
                case 4:
                    timeSleepActiveInMillis += record.getDuration();
                    break;
                case 5:
                    timeSleepLightSleepInMillis += record.getDuration();
                    break;
                case 6:
                    timeSleepDeepSleepInMillis += record.getDuration();
                    break;
                default:
                    break;
            }
        }
    }
}
