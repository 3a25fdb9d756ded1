package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Whether the logged-in user of a request holds a role (AaaUserRole), e.g. ViewReports.
 */
public class SDAuthorizationUtil {

    private static final Logger logger = Logger.getLogger(SDAuthorizationUtil.class.getName());
    private static SDAuthorizationUtil sdAuthorizationUtil;

    private SDAuthorizationUtil() {
    }

    public static synchronized SDAuthorizationUtil getInstance() {
        if (sdAuthorizationUtil == null) {
            sdAuthorizationUtil = new SDAuthorizationUtil();
        }
        return sdAuthorizationUtil;
    }

    /** FALSE when no user is logged in or the roles cannot be read. */
    public Boolean isUserPermitted(HttpServletRequest request, String roleName) {
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        try {
            return userId != null && ServiceDeskUtil.getInstance().getUserRoles(userId).contains(roleName);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the roles of user " + userId, e);
            return Boolean.FALSE;
        }
    }
}
