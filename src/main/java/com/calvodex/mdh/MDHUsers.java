package com.calvodex.mdh;

/**
 * The program's users across help desks. Nothing reads a cache of their last login times, so
 * none is kept.
 */
public class MDHUsers {

    private static MDHUsers mdhUsers;

    private MDHUsers() {
    }

    public static synchronized MDHUsers getInstance() {
        if (mdhUsers == null) {
            mdhUsers = new MDHUsers();
        }
        return mdhUsers;
    }

    public void addLastLoginDetailsIntoCache(Long userId, Long loginTime, boolean isSuccess) {
    }
}
