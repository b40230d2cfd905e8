/*
 * Orders status-bar notifications by the sort key of their Notification and falls back to post
 * time when a key is absent.
 */
package unnamed;

import android.service.notification.StatusBarNotification;

import hu.selronia.mibandage.AndroidNotificationListenerService;

import java.util.Comparator;

public final class NotificationComparator implements Comparator {
    public static final NotificationComparator INSTANCE = new NotificationComparator();

    @Override
    public final int compare(Object obj, Object obj2) {
        StatusBarNotification left = (StatusBarNotification) obj;
        StatusBarNotification right = (StatusBarNotification) obj2;
        AndroidNotificationListenerService service = AndroidNotificationListenerService.getInstance();
        String leftKey = left.getNotification().getSortKey();
        String rightKey = right.getNotification().getSortKey();
        // If either key is null the pair is ordered by post time, earlier first, even when the
        // other side has a key.
        if (leftKey == null || rightKey == null) {
            return Long.compare(left.getPostTime(), right.getPostTime());
        }
        // String order is case-sensitive and by UTF-16 code unit, so "B" sorts before "a".
        return leftKey.compareTo(rightKey);
    }
}
