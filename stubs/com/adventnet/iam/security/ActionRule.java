/* Stand-in for the security framework's URL rule (com.adventnet.iam.security): a URL pattern of
 * the rules file (WEB-INF/security-rules.conf) with its attributes. The security filter puts the
 * rule of the requested URL in the request attribute "urlrule". */
package com.adventnet.iam.security;

import java.util.Map;
import java.util.regex.Pattern;

public class ActionRule {

    private final Pattern path;
    private final Map<String, String> attributes;

    ActionRule(Pattern path, Map<String, String> attributes) {
        this.path = path;
        this.attributes = attributes;
    }

    boolean matches(String uri) {
        return path.matcher(uri).matches();
    }

    /** The value the rules file gives the attribute for this URL, or null. */
    public String getCustomAttribute(String name) {
        return attributes.get(name);
    }
}
