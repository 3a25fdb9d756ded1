package com.calvodex.mdh;

import com.adventnet.iam.security.SecurityUtil;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Binds the help desk and user of each request to MDHThreadLocal: the session's helpdeskID (else
 * the default help desk) and userID, and clears them when the request is done. A request of a
 * logged-in session (one holding userID) is handed on with that user as its principal. Every
 * response carries the default security headers; the root gives the login page to a visitor
 * without a logged-in session (CustomURLFilter sends the requests it refuses there).
 */
public class MDHFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpSession session = ((HttpServletRequest) request).getSession(false);
        Object helpdeskId = session == null ? null : session.getAttribute("helpdeskID");
        Long userId = session == null ? null : (Long) session.getAttribute("userID");
        com.calvodex.servicedesk.security.SecurityUtil.getInstance().setResponseHeaders((HttpServletResponse) response);
        if (userId == null && "/".equals(SecurityUtil.getRequestPath((HttpServletRequest) request))) {
            ((HttpServletResponse) response).sendRedirect("/login/Login.jsp");
            return;
        }
        MDHThreadLocal.setHelpdeskId(helpdeskId instanceof Long ? (Long) helpdeskId : MDHSettings.getInstance().getDefaultHelpdeskId());
        MDHThreadLocal.setUserId(userId);
        if (userId != null) {
            Principal user = () -> String.valueOf(userId);
            request = new HttpServletRequestWrapper((HttpServletRequest) request) {
                @Override
                public Principal getUserPrincipal() {
                    return user;
                }
            };
        }
        try {
            chain.doFilter(request, response);
        } finally {
            MDHThreadLocal.remove();
        }
    }

    @Override
    public void destroy() {
    }
}
