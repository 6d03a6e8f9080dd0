/*
 * Keeps one static list of posted notifications that other code reads through getAllNotifications.
 * Postings add entries, and removals drop the entries that share the removed notification's key.
 * updateNotificationList resets the list to empty.
 */
package net.dalrolix.world.numberbook.activities.ui.services;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;

public class NLService extends NotificationListenerService {
    private boolean shouldAnswerCallViaNotification = true;
    /**
     * Null until the first posting or the first updateNotificationList call, so
     * getAllNotifications can return null before then.
     */
    static ArrayList<StatusBarNotification> statusBarNotifications;

    public NLService() {
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (shouldAnswerCallViaNotification) {
            if (statusBarNotifications == null) {
                updateNotificationList();
            }
            // An update of a posted notification comes with the same key: it replaces the old entry.
            removeEntryOf(sbn);
            statusBarNotifications.add(sbn);
        } else {
            updateNotificationList();
        }
    }

    public static ArrayList<StatusBarNotification> getAllNotifications() {
        return statusBarNotifications;
    }

    /**
     * Swaps in a new empty list and drops all entries. A caller that still holds the old list
     * keeps its old contents.
     */
    public static void updateNotificationList() {
        if (statusBarNotifications != null) {
            statusBarNotifications = null;
        }
        statusBarNotifications = new ArrayList<>();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        // The list may not exist yet if nothing has been posted.
        if (statusBarNotifications != null) {
            removeEntryOf(sbn);
        }
    }

    private static void removeEntryOf(StatusBarNotification sbn) {
        // Walks backwards so removing index i leaves the unchecked lower indices in place. Keys
        // [a,b,a] with key a: i=2 is removed, i=1 is kept and i=0 is removed.
        for (int i = statusBarNotifications.size() - 1; i >= 0; i--) {
            if (statusBarNotifications.get(i).getKey().equals(sbn.getKey())) {
                statusBarNotifications.remove(i);
            }
        }
    }
}
