/* Stand-in for the security framework's request helpers (com.adventnet.iam.security): the
 * request URI within the application and its normalized form, and the request being served. */
package com.adventnet.iam.security;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public final class SecurityUtil {

    static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

    private SecurityUtil() {
    }

    /** The request URI without the context path, as the client sent it. */
    public static String getRequestURI(HttpServletRequest request) {
        return request.getRequestURI().substring(request.getContextPath().length());
    }

    /** The URI with empty and "." segments dropped and ".." segments applied; a trailing slash stays. */
    public static String getNormalizedURI(String uri) {
        Deque<String> segments = new ArrayDeque<>();
        for (String segment : uri.split("/")) {
            if ("..".equals(segment)) {
                segments.pollLast();
            } else if (!segment.isEmpty() && !".".equals(segment)) {
                segments.addLast(segment);
            }
        }
        String normalized = "/" + String.join("/", segments);
        return uri.endsWith("/") && !normalized.endsWith("/") ? normalized + "/" : normalized;
    }

    /** The request the security filter is serving on this thread, or null. */
    public static HttpServletRequest getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    /** The request path within the application, normalized. */
    public static String getRequestPath(HttpServletRequest request) {
        return getNormalizedURI(getRequestURI(request));
    }

    /** The name of the CSRF request parameter (security-ROOT.properties, csrf.param). */
    public static String getCSRFParamName(HttpServletRequest request) {
        return SecurityFilterProperties.getInstance("ROOT").getProperty("csrf.param");
    }

    /** The value of the request's CSRF cookie (security-ROOT.properties, csrf.cookie), or null. */
    public static String getCSRFCookie(HttpServletRequest request) {
        String name = SecurityFilterProperties.getInstance("ROOT").getProperty("csrf.cookie");
        for (javax.servlet.http.Cookie cookie : request.getCookies() == null ? new javax.servlet.http.Cookie[0] : request.getCookies()) {
            if (cookie.getName().equals(name)) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /** A parser that reads no DTD and no external entities. */
    public static javax.xml.parsers.DocumentBuilder getDocumentBuilder() throws javax.xml.parsers.ParserConfigurationException {
        javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        dbf.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setExpandEntityReferences(false);
        return dbf.newDocumentBuilder();
    }
}
