package com.calvodex.mdh;

/**
 * The help desk and user that the current thread works for, bound per request by MDHFilter and
 * by the program's jobs.
 */
public final class MDHThreadLocal {

    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    private static final class State {
        private Long helpdeskId;
        private Long userId;
        private boolean esmDirectory;
    }

    private MDHThreadLocal() {
    }

    /** The current help desk, or null when none is bound. */
    public static Long getHelpdesk() {
        return STATE.get().helpdeskId;
    }

    public static void setHelpdeskId(Long helpdeskId) {
        STATE.get().helpdeskId = helpdeskId;
    }

    public static Long getUserId() {
        return STATE.get().userId;
    }

    public static void setUserId(Long userId) {
        STATE.get().userId = userId;
    }

    /**
     * Binds a help desk by its id; a negative id stands for the organisation-wide (ESM directory)
     * context of the help desk -id.
     */
    public static void loadHelpdeskDetails(Long helpdeskId) {
        State state = STATE.get();
        state.esmDirectory = helpdeskId != null && helpdeskId < 0;
        state.helpdeskId = helpdeskId == null ? null : Math.abs(helpdeskId);
    }

    /** True when the thread works on the organisation-wide directory rather than one help desk. */
    public static boolean isESMDirectory() {
        return STATE.get().esmDirectory;
    }

    // The filter's authorization, the organisation-admin flag and the additional info are set
    // by the login and the filter, but nothing reads them: they are not kept.
    public static void setESMAccessAuthorizedByFilter(boolean authorized) {
    }

    public static void setOrgAdminOperation(Boolean orgAdminOperation) {
    }

    public static void setAdditionalInfo(String key, String value) {
    }

    public static void removeAdditionalInfo(String key) {
    }

    /** Forgets everything bound to the thread. */
    public static void remove() {
        STATE.remove();
    }
}
