/*
 * Limits the temporary inline and barcode image paths to the user whose numeric ID appears in the
 * path, by comparing that ID with the session's userID attribute. A mismatch redirects to the auth
 * error page and logs the URI and ID at FINE level. Every other URI passes down the chain
 * unchanged, and init and destroy do nothing.
 */
package com.calvodex.servicedesk.common.filter;

import com.adventnet.iam.security.SecurityUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDCommonFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(SDCommonFilter.class.getPackage().getName());

    private static final String INLINE_IMAGE_TEMP_LOCATION = "/inline/";
    private static final String BARCODE_IMAGE_TEMP_LOCATION = "/barcodes/";
    private static final String USERID = "userID";
    private static final String URI_SEPARATOR = "/";
    private static final String AUTH_ERROR_JSP_PATH = "/jsp/AuthError.jsp";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        String uri = SecurityUtil.getNormalizedURI(SecurityUtil.getRequestURI(request));
        // One trailing slash is stripped unless the URI is the root, e.g. "/barcodes/42/" becomes
        // "/barcodes/42".
        uri = !URI_SEPARATOR.equals(uri) && uri.endsWith(URI_SEPARATOR) ? uri.substring(0, uri.length() - 1)  : uri;
        if (uri.startsWith(INLINE_IMAGE_TEMP_LOCATION) || uri.startsWith(BARCODE_IMAGE_TEMP_LOCATION)) {
            // Splitting on "/" gives an empty first token, so "/barcodes/42/a.png" yields ["",
            // "barcodes", "42", "a.png"], which puts the barcode ID at index 2.
            String[] tokens = uri.split(URI_SEPARATOR);
            Long userIDInUrl = null;
            if (uri.startsWith(INLINE_IMAGE_TEMP_LOCATION)) {
                // Inline image paths hold the ID one segment deeper, e.g. "/inline/x/42/a.png"
                // gives 42. A non-numeric segment makes parseLong throw NumberFormatException.
                userIDInUrl = Long.parseLong(tokens[3]);
            } else if (uri.startsWith(BARCODE_IMAGE_TEMP_LOCATION)) {
                userIDInUrl = Long.parseLong(tokens[2]);
            }
            // Long.equals succeeds only if the attribute is a Long with the same value, so a
            // missing attribute or an Integer or String fails. getSession() creates a new session
            // when none exists, and such a session has no userID.
            if (!userIDInUrl.equals(request.getSession().getAttribute(USERID))) {
                response.sendRedirect(AUTH_ERROR_JSP_PATH);
                LOGGER.log(Level.FINE, "\n\n************************** INLINE IMAGES AUTHENTICATION EXCEPTION STARTS **************************\n\n");
                LOGGER.log(Level.FINE, "******** Authentication is failed ********");
                LOGGER.log(Level.FINE, "RequestURI ::: " + uri);
                LOGGER.log(Level.FINE, "userIDInUrl :::" + userIDInUrl);
                LOGGER.log(Level.FINE, "\n\n************************** INLINE IMAGES AUTHENTICATION EXCEPTION ENDS **************************\n\n");
                // Skipping chain.doFilter keeps the image from being served.
                return;
            }
        }

        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {

    }
}
