package fakeband;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the stand-in band knows, read from its data file (sample-band.txt beside this class shows
 * the format): device information, battery, signal strength, auth key, and the history it holds.
 * The activity history is one 4-byte record a minute (kind, intensity, steps, heart rate) from
 * 00:00 of history_days back until now, each minute taking the record of the first time-of-day
 * window that covers it, else the rest record; the heart-rate history is the pulse= readings of
 * every day in that span, plus the readings the band took when asked.
 */
public final class BandData {
    private final Map<String, String> values = new HashMap<>();
    private final List<int[]> windows = new ArrayList<>();
    private final List<int[]> dailyPulse = new ArrayList<>();
    private final List<long[]> measured = Collections.synchronizedList(new ArrayList<>());
    private int[] rest = new int[4];
    private int[] live = new int[0];
    private int nextLive;

    /** Reads the data file. */
    public static BandData read(File file) throws IOException {
        BandData data = new BandData();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
            int eq = text.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = text.substring(0, eq).trim();
            String value = text.substring(eq + 1).trim();
            String[] parts = value.split("\\s+");
            switch (key) {
                case "activity": {
                    int[] w = new int[6];
                    String[] span = parts[0].split("-");
                    w[0] = minuteOfDay(span[0]);
                    w[1] = minuteOfDay(span[1]);
                    for (int i = 0; i < 4; i++) {
                        w[2 + i] = Integer.parseInt(parts[1 + i]);
                    }
                    data.windows.add(w);
                    break;
                }
                case "rest":
                    for (int i = 0; i < 4; i++) {
                        data.rest[i] = Integer.parseInt(parts[i]);
                    }
                    break;
                case "pulse":
                    data.dailyPulse.add(new int[]{minuteOfDay(parts[0]), Integer.parseInt(parts[1])});
                    break;
                case "pulse_live": {
                    String[] list = value.split(",");
                    data.live = new int[list.length];
                    for (int i = 0; i < list.length; i++) {
                        data.live[i] = Integer.parseInt(list[i].trim());
                    }
                    break;
                }
                default:
                    data.values.put(key, value);
                    break;
            }
        }
        return data;
    }

    private static int minuteOfDay(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    /** A value of the file; the default when the file has none. */
    public String get(String key, String fallback) {
        String value = values.get(key);
        return value == null ? fallback : value;
    }

    public int getInt(String key, int fallback) {
        String value = values.get(key);
        return value == null ? fallback : Integer.parseInt(value);
    }

    /** The first minute the band holds: 00:00 history_days before today. */
    public long historyStart(long now) {
        Calendar c = startOfDay(now);
        c.add(Calendar.DAY_OF_MONTH, -getInt("history_days", 1));
        return c.getTimeInMillis();
    }

    /** 00:00 of the day that holds now. */
    private static Calendar startOfDay(long now) {
        Calendar c = GregorianCalendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The 4-byte record of the minute that starts at time. */
    public int[] activity(long time) {
        Calendar c = GregorianCalendar.getInstance();
        c.setTimeInMillis(time);
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        for (int[] w : windows) {
            boolean inside = w[0] <= w[1] ? minute >= w[0] && minute < w[1] : minute >= w[0] || minute < w[1];
            if (inside) {
                return new int[]{w[2], w[3], w[4], w[5]};
            }
        }
        return rest.clone();
    }

    /** Steps of today's minutes up to now, the tracker's step total. */
    public long stepsToday(long now) {
        Calendar c = startOfDay(now);
        long steps = 0;
        for (long t = c.getTimeInMillis(); t + 60000L <= now; t += 60000L) {
            steps += activity(t)[2];
        }
        return steps;
    }

    /** Heart-rate readings {time ms, bpm} the band holds from start (inclusive) to now, in time order. */
    public List<long[]> pulseReadings(long start, long now) {
        List<long[]> result = new ArrayList<>();
        long day = historyStart(now);
        Calendar c = GregorianCalendar.getInstance();
        c.setTimeInMillis(day);
        while (c.getTimeInMillis() <= now) {
            for (int[] p : dailyPulse) {
                Calendar at = (Calendar) c.clone();
                at.add(Calendar.MINUTE, p[0]);
                long t = at.getTimeInMillis();
                if (t >= start && t <= now) {
                    result.add(new long[]{t, p[1]});
                }
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        synchronized (measured) {
            for (long[] m : measured) {
                if (m[0] >= start && m[0] <= now) {
                    result.add(m.clone());
                }
            }
        }
        result.sort((a, b) -> Long.compare(a[0], b[0]));
        return result;
    }

    /** The bpm of the band's last measurement on request; 0 before the first. */
    public int lastMeasured() {
        synchronized (measured) {
            return measured.isEmpty() ? 0 : (int) measured.get(measured.size() - 1)[1];
        }
    }

    /** Takes a heart-rate measurement now: the next pulse_live value, kept in the history. */
    public synchronized int measure(long now) {
        if (live.length == 0) {
            return 0;
        }
        int bpm = live[nextLive++ % live.length];
        measured.add(new long[]{now / 1000L * 1000L, bpm});
        return bpm;
    }
}
