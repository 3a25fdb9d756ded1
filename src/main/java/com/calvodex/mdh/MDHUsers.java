package com.calvodex.mdh;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The program's users across help desks: each user's last successful and last failed login time,
 * kept in memory to be shown to the user.
 */
public class MDHUsers {

    private static MDHUsers mdhUsers;

    private final Map<Long, JSONObject> lastLoginDetails = new ConcurrentHashMap<>();

    private MDHUsers() {
    }

    public static synchronized MDHUsers getInstance() {
        if (mdhUsers == null) {
            mdhUsers = new MDHUsers();
        }
        return mdhUsers;
    }

    public void addLastLoginDetailsIntoCache(Long userId, Long loginTime, boolean isSuccess) {
        lastLoginDetails.computeIfAbsent(userId, id -> new JSONObject()).put(isSuccess ? "LAST_SUCCESS_LOGIN" : "LAST_FAILED_LOGIN", loginTime);
    }
}
