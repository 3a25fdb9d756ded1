package com.calvodex.mdh;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Binds the help desk and user of each request to MDHThreadLocal: the session's helpdeskID (else
 * the default help desk) and userID, and clears them when the request is done.
 */
public class MDHFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpSession session = ((HttpServletRequest) request).getSession(false);
        Object helpdeskId = session == null ? null : session.getAttribute("helpdeskID");
        MDHThreadLocal.setHelpdeskId(helpdeskId instanceof Long ? (Long) helpdeskId : MDHSettings.getInstance().getDefaultHelpdeskId());
        MDHThreadLocal.setUserId(session == null ? null : (Long) session.getAttribute("userID"));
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
