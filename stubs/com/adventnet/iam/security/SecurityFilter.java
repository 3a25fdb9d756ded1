/* Stand-in for the security framework's filter (com.adventnet.iam.security), mapped first on /*:
 * it makes the request being served known to SecurityUtil.getCurrentRequest(), hands it on
 * wrapped in a SecurityRequestWrapper, which carries the request's CSP nonce, puts the URL rule
 * of the requested URL (WEB-INF/security-rules.conf) in the request attribute "urlrule", and
 * the files of a multipart request, stored for the request, in "MULTIPART_FORM_REQUEST". */
package com.adventnet.iam.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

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
        ActionRule urlRule = null;
        for (ActionRule rule : rules) {
            if (rule.matches(uri)) {
                urlRule = rule;
                request.setAttribute("urlrule", rule);
                break;
            }
        }
        List<File> stored = new ArrayList<>();
        SecurityUtil.CURRENT_REQUEST.set(httpRequest);
        try {
            String contentType = request.getContentType();
            if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                storeFiles(httpRequest, urlRule == null ? null : urlRule.getCustomAttribute("max_file_size"), stored);
            }
            chain.doFilter(request, response);
        } finally {
            SecurityUtil.CURRENT_REQUEST.remove();
            for (File file : stored) {
                file.delete();
            }
        }
    }

    /** Stores each file of the request in a file of its own, refusing those over the size limit. */
    private static void storeFiles(HttpServletRequest request, String maxSize, List<File> stored) throws IOException, ServletException {
        ArrayList<UploadedFileItem> items = new ArrayList<>();
        for (Part part : request.getParts()) {
            if (part.getSubmittedFileName() == null) {
                continue;
            }
            if (maxSize != null && part.getSize() > Long.parseLong(maxSize)) {
                items.add(new UploadedFileItem(part.getSubmittedFileName(), null, new IOException("The file is larger than " + maxSize + " bytes")));
                continue;
            }
            File file = Files.createTempFile("upload", null).toFile();
            stored.add(file);
            try (InputStream in = part.getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            items.add(new UploadedFileItem(part.getSubmittedFileName(), file, null));
        }
        if (!items.isEmpty()) {
            request.setAttribute("MULTIPART_FORM_REQUEST", items);
        }
    }

    @Override
    public void destroy() {
    }
}
