package unnamed;

/**
 * Marks a setAlarm or clearAlarm2 call of MiBandIntentService as the user's own command, so the
 * stored alarm times are dropped first; a scheduled run passes null.
 */
public class AlarmRequest {
    /** When the user gave the command. */
    public final long time;

    public AlarmRequest(long time) {
        this.time = time;
    }
}
