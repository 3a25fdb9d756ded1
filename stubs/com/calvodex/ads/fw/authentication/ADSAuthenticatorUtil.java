/* Stand-in for the Active Directory framework's authentication helpers: the login's factor
 * map (factor number -> {IS_AUTHENTICATED}) of multi-factor authentication. */
package com.calvodex.ads.fw.authentication;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public final class ADSAuthenticatorUtil {

    private ADSAuthenticatorUtil() {
    }

    /** The first factor not authenticated yet; one past the last factor when all are done. */
    public static Long getCurrentAuthFactor(TreeMap<Long, JSONObject> authFactors) {
        for (Map.Entry<Long, JSONObject> factor : authFactors.entrySet()) {
            if (!factor.getValue().optBoolean("IS_AUTHENTICATED")) {
                return factor.getKey();
            }
        }
        return authFactors.isEmpty() ? 1L : authFactors.lastKey() + 1;
    }
}
