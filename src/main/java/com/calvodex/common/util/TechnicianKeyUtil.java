package com.calvodex.common.util;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Technician API keys: random, hard-to-guess key strings.
 */
public class TechnicianKeyUtil {

    private static TechnicianKeyUtil technicianKeyUtil;
    private final SecureRandom random = new SecureRandom();

    private TechnicianKeyUtil() {
    }

    public static synchronized TechnicianKeyUtil getInstance() {
        if (technicianKeyUtil == null) {
            technicianKeyUtil = new TechnicianKeyUtil();
        }
        return technicianKeyUtil;
    }

    /**
     * A new key of 32 hex digits. The technician and expiry it is made for are the caller's to
     * store with it; this only makes the key.
     */
    public String generateTechAPIKey(Long technicianId, Long expiryTime) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }
}
