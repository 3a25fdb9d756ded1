package com.calvodex.servicedesk.authentication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * The logged-in user of a session, kept under the session attribute "UserContext" when
 * concurrent logins are disabled. While it is bound to a session, the user is listed with that
 * session and the client IP of the login; unbinding it (logout, session end) lists the user no
 * more.
 */
public class UserDTO implements HttpSessionBindingListener {

    private static final Map<Long, String> LOGGED_IN_USER_SESSIONS = new ConcurrentHashMap<>();
    private static final Map<Long, String> LOGGED_IN_USER_IPS = new ConcurrentHashMap<>();

    private final Long userId;
    private final String clientIP;

    public UserDTO(Long userId, String clientIP) {
        this.userId = userId;
        this.clientIP = clientIP;
    }

    /** User id -> session id of the users logged in. */
    public static Map<Long, String> getLoggedInUserSessionDetails() {
        return LOGGED_IN_USER_SESSIONS;
    }

    /** User id -> client IP of their login. */
    public static Map<Long, String> getLoggedInUserIPDetails() {
        return LOGGED_IN_USER_IPS;
    }

    @Override
    public void valueBound(HttpSessionBindingEvent event) {
        LOGGED_IN_USER_SESSIONS.put(userId, event.getSession().getId());
        LOGGED_IN_USER_IPS.put(userId, clientIP == null ? "" : clientIP);
    }

    @Override
    public void valueUnbound(HttpSessionBindingEvent event) {
        if (LOGGED_IN_USER_SESSIONS.remove(userId, event.getSession().getId())) {
            LOGGED_IN_USER_IPS.remove(userId);
        }
    }
}
