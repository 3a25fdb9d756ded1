package com.calvodex.servicedesk.authentication.util;

/**
 * The program's authentication handler: login secrets arrive encrypted with the program's RSA
 * public key (RSAUtil).
 */
public class SDAuthUtil {

    private static SDAuthUtil sdAuthHandler;

    private SDAuthUtil() {
    }

    public static synchronized SDAuthUtil getSDAuthHandler() {
        if (sdAuthHandler == null) {
            sdAuthHandler = new SDAuthUtil();
        }
        return sdAuthHandler;
    }

    /** The password as typed, from its RSA-encrypted base64 form. */
    public String decryptPassword(String encryptedPassword) throws Exception {
        return RSAUtil.decrypt(encryptedPassword);
    }
}
