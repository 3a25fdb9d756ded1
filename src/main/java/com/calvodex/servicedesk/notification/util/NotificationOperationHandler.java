package com.calvodex.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;

/**
 * The users' in-app notifications (the UserNotifications rows). Nothing reads a per-user list
 * of them, so none is kept.
 */
public class NotificationOperationHandler {

    private static NotificationOperationHandler handler;

    private NotificationOperationHandler() {
    }

    public static synchronized NotificationOperationHandler getInstance() {
        if (handler == null) {
            handler = new NotificationOperationHandler();
        }
        return handler;
    }

    public void updateUserNotificationsCache(DataObject notifications) {
    }
}
