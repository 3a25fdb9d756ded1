package com.calvodex.servicedesk.authentication.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * The program's RSA key pair, made when the program starts: browsers encrypt what they send
 * (passwords, secret keys) with the public key, and the program decrypts it with the private key.
 */
public final class RSAUtil {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static KeyPair keyPair;

    private RSAUtil() {
    }

    private static synchronized KeyPair getKeyPair() throws Exception {
        if (keyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        }
        return keyPair;
    }

    /** The public key, X.509 encoded, in base64. */
    public static String getPublicKey() {
        try {
            return Base64.getEncoder().encodeToString(getKeyPair().getPublic().getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot make the RSA key pair", e);
        }
    }

    /** The text that the public key encrypted, given in base64. */
    public static String decrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKeyPair().getPrivate());
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }
}
