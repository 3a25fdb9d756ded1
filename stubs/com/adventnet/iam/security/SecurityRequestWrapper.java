/* Stand-in for the security framework's request wrapper (com.adventnet.iam.security): the
 * request as the security filter hands it on, with the request's own CSP nonce, 16 random bytes
 * in base64. */
package com.adventnet.iam.security;

import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private static final SecureRandom RANDOM = new SecureRandom();
    private final String cspNonce;

    public SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        cspNonce = Base64.getEncoder().encodeToString(bytes);
        request.setAttribute(SecurityRequestWrapper.class.getName(), this);
    }

    public String getCSPNonce() {
        return cspNonce;
    }
}
