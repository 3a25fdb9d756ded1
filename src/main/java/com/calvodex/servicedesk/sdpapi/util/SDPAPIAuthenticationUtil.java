package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import javax.servlet.http.HttpServletRequest;

/**
 * Authentication of API calls that come without a logged-in user.
 */
public final class SDPAPIAuthenticationUtil {

    private SDPAPIAuthenticationUtil() {
    }

    /**
     * Passes a request that is an authenticated API call, else throws. A request that carries the
     * key of a technician (parameter TECHNICIAN_KEY, or AUTHTOKEN as header or parameter as the
     * mobile clients send it) is one, and its technician becomes the request's current user. A
     * request to the API servlet (/api/...) is one as well: the servlet checks its key itself and
     * answers with its own error codes.
     */
    public static void authenticateAPICall(HttpServletRequest request) throws SDPAPIException, DataAccessException {
        String key = getTechnicianKey(request);
        if (key != null && !key.trim().isEmpty()) {
            Long technicianId = SDPAPIUtil.getInstance().getTechnicianID(SDPAPIUtil.getInstance().authenticateTech(key.trim(), null, null));
            if (technicianId != -1L) {
                MDHThreadLocal.setUserId(technicianId);
                return;
            }
        }
        if (!(request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo())).startsWith("/api/")) {
            throw new SDPAPIException("The request carries no valid technician key.", 3007);
        }
    }

    /** The technician key of a request: parameter TECHNICIAN_KEY, else AUTHTOKEN as header or parameter; null when none. */
    public static String getTechnicianKey(HttpServletRequest request) {
        String key = request.getParameter("TECHNICIAN_KEY");
        if (key == null) {
            key = request.getHeader("AUTHTOKEN");
        }
        return key == null ? request.getParameter("AUTHTOKEN") : key;
    }
}
