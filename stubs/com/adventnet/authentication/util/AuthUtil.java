/* Stand-in for the authentication framework's helpers (util.AuthUtil): the salted password
 * hashes kept in AaaPassword, the framework's login audit (AaaLoginAudit) and the host name. */
package com.adventnet.authentication.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class AuthUtil {

    /** New hashes are made with this; a row hashed otherwise is re-hashed at its next good login. */
    public static final String CURRENT_ALGORITHM = "PBKDF2WithHmacSHA256";

    private AuthUtil() {
    }

    public static byte[] convertToByteArray(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    /** Base64 hash of the password with the Base64 salt: PBKDF2 algorithms, else a salted digest. */
    private static String getHashedPassword(String password, String salt, String algorithm) throws GeneralSecurityException {
        byte[] saltBytes = Base64.getDecoder().decode(salt);
        byte[] hash;
        if (algorithm.startsWith("PBKDF2")) {
            hash = SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password.toCharArray(), saltBytes, 10000, 256)).getEncoded();
        } else {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(saltBytes);
            hash = md.digest(password.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(hash);
    }

    /** True when the password hashes to the one the AaaPassword row holds. */
    public static boolean isPasswordMatching(Row passwordRow, String password) throws GeneralSecurityException {
        if (passwordRow == null || password == null) {
            return false;
        }
        String hash = getHashedPassword(password, (String) passwordRow.get("SALT"), (String) passwordRow.get("ALGORITHM"));
        return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8), ((String) passwordRow.get("PASSWORD")).getBytes(StandardCharsets.UTF_8));
    }

    /** Puts the password into the AaaPassword row: a new salt, the current algorithm, now. */
    public static void setPassword(Row passwordRow, String password) throws GeneralSecurityException {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String saltText = Base64.getEncoder().encodeToString(salt);
        passwordRow.set("SALT", saltText);
        passwordRow.set("ALGORITHM", CURRENT_ALGORITHM);
        passwordRow.set("PASSWORD", getHashedPassword(password, saltText, CURRENT_ALGORITHM));
        passwordRow.set("CREATEDTIME", System.currentTimeMillis());
    }

    /**
     * Re-hashes the account's password with the current algorithm, when the given password is the
     * stored one and was hashed otherwise; nothing happens in any other case.
     */
    public static void updatePasswordAlgorithm(String loginName, String password, String serviceName, String domainName) throws Exception {
        DataObject account = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
        Row row = account.getFirstRow("AaaPassword");
        if (row == null || CURRENT_ALGORITHM.equals(row.get("ALGORITHM")) || !isPasswordMatching(row, password)) {
            return;
        }
        setPassword(row, password);
        account.updateRow(row);
        AuthDBUtil.getPersistence().update(account);
    }

    /** One entry of the framework's login audit, to be written by createAuditRecord. */
    public static DataObject constructAuditRecordDO(String loginName, String serviceName, String host, String status, String operation, Properties properties) throws DataAccessException {
        Row row = new Row("AaaLoginAudit");
        row.set("LOGIN_NAME", loginName);
        row.set("SERVICE_NAME", serviceName);
        row.set("HOST", host);
        row.set("STATUS", status);
        row.set("OPERATION", operation);
        row.set("AUDITTIME", System.currentTimeMillis());
        DataObject record = AuthDBUtil.getPersistence().constructDataObject();
        record.addRow(row);
        return record;
    }

    public static void createAuditRecord(DataObject auditRecord, Object unused) throws DataAccessException {
        AuthDBUtil.getPersistence().add(auditRecord);
    }

    public static String getLocalHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }
}
