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

    /** An XML parser that refuses DOCTYPE declarations, so it reads no external entity. */
    public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }
}
