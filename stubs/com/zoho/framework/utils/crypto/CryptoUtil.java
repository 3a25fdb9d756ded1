/* Stand-in for the framework's crypto helper (com.zoho.framework.utils.crypto): values that the
 * installation keeps encrypted (e.g. rodatasource.password of database_params.conf) are base64 of
 * a 12-byte IV followed by AES/GCM ciphertext, under the first 16 bytes of the SHA-256 of the
 * setting "CryptTag" of <program root>/conf/customer-config.xml. */
package com.zoho.framework.utils.crypto;

import com.adventnet.persistence.ConfigurationParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {

    private CryptoUtil() {
    }

    public static String decrypt(String encrypted) throws Exception {
        if (encrypted == null) {
            return null;
        }
        String root = System.getProperty("sdp.home", System.getProperty("user.dir"));
        String tag = new ConfigurationParser(root + File.separator + "conf" + File.separator + "customer-config.xml").getConfigurationValue("CryptTag");
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(tag.getBytes(StandardCharsets.UTF_8)), 16);
        byte[] data = Base64.getDecoder().decode(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }
}
