package com.calvodex.servicedesk.utils;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Which logins the program accepts (GlobalConfig, category AUTHENTICATION; a missing setting is
 * off), and where a login request comes from.
 */
public class AuthenticationUtil {

    private static final String CATEGORY = "AUTHENTICATION";
    /** The mobile app's resources, its login (authenticate) among them. */
    private static final String APP_RESOURCES_URI = "/api/v3/app_resources/";

    private static boolean isOn(String parameter) throws DataAccessException {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, CATEGORY));
    }

    /** Logins checked against the password stored by the program. */
    public static boolean isLocalAuthEnabled() throws DataAccessException {
        return isOn("LOCAL_AUTH_ENABLED");
    }

    /** Logins checked by a bind to the user's LDAP server. */
    public static boolean isLdapAuthEnabled() throws DataAccessException {
        return isOn("LDAP_AUTH_ENABLED");
    }

    /** Logins of Windows domain users checked against their Active Directory. */
    public static boolean isAdAuthEnabled() throws DataAccessException {
        return isOn("AD_AUTH_ENABLED");
    }

    public static boolean isNoAuthEnabled() throws DataAccessException {
        return isOn("NO_AUTH_ENABLED");
    }

    /** Whether a local login is still allowed, when local logins are off, after a single sign-on failed. */
    public static boolean canAllowLocalAuthOnSsoError() throws DataAccessException {
        return isOn("ALLOW_LOCAL_AUTH_ON_SSO_ERROR");
    }

    /** True when the session's single sign-on failed: the sign-on leaves its error as session attribute "sso_error". */
    public static boolean hasSsoError(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session != null && session.getAttribute("sso_error") != null;
    }

    /** True for requests of the mobile app, which come through its own resources. */
    public static boolean isRequestFromMobileApp(HttpServletRequest request) {
        return SecurityUtil.getRequestURI(request).startsWith(APP_RESOURCES_URI);
    }
}
