/* Stand-in for the security framework's filter (com.adventnet.iam.security), mapped first on /*:
 * it makes the request being served known to SecurityUtil.getCurrentRequest(), hands it on
 * wrapped in a SecurityRequestWrapper, which carries the request's CSP nonce, and puts the URL
 * rule of the requested URL (WEB-INF/security-rules.conf) in the request attribute "urlrule". */
package com.adventnet.iam.security;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SecurityFilter implements Filter {

    static final String RULES_FILE = "/WEB-INF/security-rules.conf";

    private final List<ActionRule> rules = new ArrayList<>();

    /**
     * Reads the rules file: one rule a line, a regular expression matched against the whole
     * normalized request URI, then the rule's attributes as name=value; '#' starts a comment.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try (InputStream in = filterConfig.getServletContext().getResourceAsStream(RULES_FILE)) {
            if (in == null) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\\s+");
                Map<String, String> attributes = new HashMap<>();
                for (int i = 1; i < fields.length; i++) {
                    int eq = fields[i].indexOf('=');
                    attributes.put(fields[i].substring(0, eq), fields[i].substring(eq + 1));
                }
                rules.add(new ActionRule(Pattern.compile(fields[0]), attributes));
            }
        } catch (IOException e) {
            throw new ServletException("Cannot read " + RULES_FILE, e);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = new SecurityRequestWrapper((HttpServletRequest) request);
        request = httpRequest;
        String uri = SecurityUtil.getNormalizedURI(SecurityUtil.getRequestURI(httpRequest));
        for (ActionRule rule : rules) {
            if (rule.matches(uri)) {
                request.setAttribute("urlrule", rule);
                break;
            }
        }
        SecurityUtil.CURRENT_REQUEST.set(httpRequest);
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
