package unnamed;

import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * A text correction of a notification group: a row of the "notification_correction" table in
 * notification.db. Text matching find is replaced by replace before it is sent to the band.
 */
public class CorrectionEntry implements BaseColumns, Serializable {

    private long id;
    private long groupId;
    private String find;
    private String replace;

    public CorrectionEntry(long id, long groupId, String find, String replace) {
        this.id = id;
        this.groupId = groupId;
        this.find = find;
        this.replace = replace;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getFind() {
        return find;
    }

    public String getReplace() {
        return replace;
    }

    public void setFind(String find) {
        this.find = find;
    }

    public void setReplace(String replace) {
        this.replace = replace;
    }
}
