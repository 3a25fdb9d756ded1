/* Stand-in for the security framework's filter (com.adventnet.iam.security), mapped first on /*:
 * it makes the request being served known to SecurityUtil.getCurrentRequest() and hands it on
 * wrapped in a SecurityRequestWrapper, which carries the request's CSP nonce. */
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SecurityFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        request = new SecurityRequestWrapper((HttpServletRequest) request);
        SecurityUtil.CURRENT_REQUEST.set((HttpServletRequest) request);
        try {
            chain.doFilter(request, response);
        } finally {
            SecurityUtil.CURRENT_REQUEST.remove();
        }
    }

    @Override
    public void destroy() {
    }
}
