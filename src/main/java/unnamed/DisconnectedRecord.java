package unnamed;

/**
 * One disconnected-agent record: the phone was used while the band was away. Stored in
 * disconnected_agent.db by DisconnectedAgentDb.
 */
public class DisconnectedRecord {

    /**
     * What the phone reported: the screen came on, the user unlocked it, or motion was detected.
     */
    public enum RecordType {
        SCREEN_ON,
        USER_PRESENT,
        MOTION
    }

    /** Row id, 0 while not saved. */
    public long id;
    /** True until the records screen has been seen. */
    public boolean isNew;
    public RecordType type;
    /** Epoch milliseconds of the event. */
    public long time;

    public DisconnectedRecord(long id, boolean isNew, RecordType type, long time) {
        this.id = id;
        this.isNew = isNew;
        this.type = type;
        this.time = time;
    }
}
