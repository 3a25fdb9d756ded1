package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * "Remember me" logins: a successful login that asks for it (request parameter rememberMe) gets
 * a token, kept in a cookie as "id:secret" and in RememberMeDetails as the secret's hash, bound to
 * the browser (user agent) and valid for 14 days. A later login of the same user that carries
 * the token needs no password. Also the login checks shared by the login modules.
 */
public class RememberMeUtil {

    public static final String COOKIE_NAME = "sdp_remember_me";
    /** Request attribute with the cookie value the login response sets ("" = remove the cookie). */
    public static final String COOKIE_ATTRIBUTE = "remember_me_cookie";
    public static final long TOKEN_VALIDITY = 14L * 24 * 60 * 60 * 1000;

    /** The user agent as stored with tokens and locks (at most 250 characters), or null. */
    public String getUserAgent(String userAgentHeader) {
        return userAgentHeader == null || userAgentHeader.length() <= 250 ? userAgentHeader : userAgentHeader.substring(0, 250);
    }

    /** AaaLogin.USER_ID of the login name in the domain (null or "-" = none), or null. */
    public Long getUserId(String loginName, String domainName) throws DataAccessException {
        Row login = ServiceDeskUtil.getInstance().getUserLoginStatus(domainName == null ? "-" : domainName, loginName).getFirstRow("AaaLogin");
        return login == null ? null : login.getLong("USER_ID");
    }

    private static String hash(String secret) throws NoSuchAlgorithmException {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)));
    }

    private static String getTokenCookie(HttpServletRequest request) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (COOKIE_NAME.equals(cookie.getName()) && cookie.getValue().matches("\\d+:.+")) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /** The RememberMeDetails row of the live token the request carries for this browser, or null. */
    public DataObject getRememberMeDetails(HttpServletRequest request) throws Exception {
        String token = getTokenCookie(request);
        if (token == null) {
            return null;
        }
        String[] parts = token.split(":", 2);
        DataObject details = DataAccessUtil.getInstance().get("RememberMeDetails",
                new Criteria(Column.getColumn("RememberMeDetails", "ID"), Long.valueOf(parts[0]), QueryConstants.EQUAL));
        Row row = details.getFirstRow("RememberMeDetails");
        boolean valid = row != null && MessageDigest.isEqual(hash(parts[1]).getBytes(StandardCharsets.UTF_8), row.getString("TOKEN").getBytes(StandardCharsets.UTF_8))
                && row.getLong("EXPIRYTIME") > System.currentTimeMillis()
                && String.valueOf(getUserAgent(request.getHeader("User-Agent"))).equals(String.valueOf(row.get("USER_AGENT")));
        return valid ? details : null;
    }

    /** True when the request carries a live token of this login's user. */
    public boolean hasValidAuthTokenAndMatches(HttpServletRequest request, String loginName, String domainName) throws Exception {
        DataObject details = getRememberMeDetails(request);
        Long userId = getUserId(loginName, domainName);
        return details != null && userId != null && userId.equals(details.getFirstValue("RememberMeDetails", "USER_ID"));
    }

    /**
     * After a successful login the request's token is used up; a new one is issued (with the way
     * the user logged in) when the login asked to be remembered, else the cookie is removed.
     */
    public void addOrRemoveDetailsAfterSuccess(HttpServletRequest request, String loginName, String domainName, String authenticationType) throws Exception {
        String token = getTokenCookie(request);
        if (token != null) {
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RememberMeDetails", "ID"), Long.valueOf(token.split(":", 2)[0]), QueryConstants.EQUAL));
            request.setAttribute(COOKIE_ATTRIBUTE, "");
        }
        Long userId = getUserId(loginName, domainName);
        String asked = request.getParameter("rememberMe");
        if (userId == null || !("true".equals(asked) || "on".equals(asked))) {
            return;
        }
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        String secretText = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        long now = System.currentTimeMillis();
        Row row = new Row("RememberMeDetails");
        row.set("USER_ID", userId);
        row.set("TOKEN", hash(secretText));
        row.set("USER_AGENT", getUserAgent(request.getHeader("User-Agent")));
        row.set("AUTHENTICATION_TYPE", authenticationType);
        row.set("CREATEDTIME", now);
        row.set("EXPIRYTIME", now + TOKEN_VALIDITY);
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
        request.setAttribute(COOKIE_ATTRIBUTE, row.get("ID") + ":" + secretText);
    }

    /** The last check of every login: the user's login is enabled (it has its AaaUserStatus row). */
    public boolean isUserAllowedToLogin(HttpServletRequest request, String loginName, String domainName, DataObject accountDO) throws DataAccessException {
        return ServiceDeskUtil.getInstance().getUserLoginStatus(domainName == null ? "-" : domainName, loginName).containsTable("AaaUserStatus");
    }

    /** Drops all tokens of the user. */
    public void removeRememberMeDetails(Long userId) throws DataAccessException {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RememberMeDetails", "USER_ID"), userId, QueryConstants.EQUAL));
    }
}
