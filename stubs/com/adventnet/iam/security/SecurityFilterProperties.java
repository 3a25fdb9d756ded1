/* Stand-in for the security framework's per-application settings (com.adventnet.iam.security):
 * read from the class path resource security-<application>.properties, with the keys
 * csrf.param (name of the CSRF request parameter), csrf.cookie (name of the CSRF cookie) and
 * response.header.<Name>=<value> (the default headers of every response). */
package com.adventnet.iam.security;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityFilterProperties {

    private static final Map<String, SecurityFilterProperties> INSTANCES = new ConcurrentHashMap<>();
    private static final String HEADER_PREFIX = "response.header.";

    private final Properties props = new Properties();

    private SecurityFilterProperties(String appName) {
        try (InputStream in = SecurityFilterProperties.class.getResourceAsStream("/security-" + appName + ".properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the security settings of " + appName, e);
        }
    }

    public static SecurityFilterProperties getInstance(String appName) {
        return INSTANCES.computeIfAbsent(appName, SecurityFilterProperties::new);
    }

    String getProperty(String key) {
        return props.getProperty(key);
    }

    public Collection<ResponseHeaderRule> getDefaultResponseHeaderRules() {
        List<ResponseHeaderRule> rules = new ArrayList<>();
        for (Map.Entry<Object, Object> e : new TreeMap<>(props).entrySet()) {
            String key = e.getKey().toString();
            if (key.startsWith(HEADER_PREFIX)) {
                rules.add(new ResponseHeaderRule(key.substring(HEADER_PREFIX.length()), e.getValue().toString()));
            }
        }
        return rules;
    }
}
