package unnamed;

import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * An app whose notifications a notification group handles: a row of the "notification" table in
 * notification.db, tying a package name to the group by group_id.
 */
public class ExcludedApp implements BaseColumns, Serializable {

    private long id;
    private long groupId;
    private String packageName;
    /**
     * The row's _order; the readers do not load it, so it is 0 unless the entry came from elsewhere.
     */
    private int order;

    /**
     * For an entry not yet stored: id stays 0 until setId is called.
     */
    public ExcludedApp(long groupId, String packageName) {
        this.groupId = groupId;
        this.packageName = packageName;
    }

    public ExcludedApp(long id, long groupId, String packageName) {
        this.id = id;
        this.groupId = groupId;
        this.packageName = packageName;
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

    public String getPackageName() {
        return packageName;
    }

    public int getOrder() {
        return order;
    }
}
