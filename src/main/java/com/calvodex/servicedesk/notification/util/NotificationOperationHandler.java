package com.calvodex.servicedesk.notification.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The users' in-app notifications: each user's notifications not seen yet (DynamicNotifications
 * ids), kept in memory for the user's notification list.
 */
public class NotificationOperationHandler {

    private static NotificationOperationHandler handler;

    private final Map<Long, List<Long>> userNotifications = new ConcurrentHashMap<>();

    private NotificationOperationHandler() {
    }

    public static synchronized NotificationOperationHandler getInstance() {
        if (handler == null) {
            handler = new NotificationOperationHandler();
        }
        return handler;
    }

    /** Adds the notifications of the UserNotifications rows to their users' lists. */
    public void updateUserNotificationsCache(DataObject notifications) throws DataAccessException {
        for (Iterator<Row> it = notifications.getRows("UserNotifications"); it.hasNext(); ) {
            Row row = it.next();
            userNotifications.computeIfAbsent(row.getLong("USERID"), id -> new CopyOnWriteArrayList<>()).add(row.getLong("DYNAMICNOTIFICATIONID"));
        }
    }
}
