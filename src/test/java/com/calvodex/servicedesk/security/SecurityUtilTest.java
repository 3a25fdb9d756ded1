package com.calvodex.servicedesk.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.security.SecurityUtil.MASKING_TYPE;
import com.calvodex.servicedesk.test.TestEnvironment;
import com.calvodex.servicedesk.test.TestServer;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecurityUtilTest {

    @BeforeAll
    static void init() throws Exception {
        TestEnvironment.init();
    }

    private final SecurityUtil util = SecurityUtil.getInstance();

    @Test
    void masksAndSanitises() throws Exception {
        assertEquals("a***********r", util.getMaskedContent("administrator"));
        assertEquals("************r", util.getMaskedContent("administrator", MASKING_TYPE.PREFIX));
        assertEquals("ad***********", util.getMaskedContent("administrator", MASKING_TYPE.SUFFIX, 6));
        assertEquals("***", util.getMaskedContent("abc"));
        assertNull(util.getMaskedContent(null));
        assertEquals("____etc_passwd", util.removeDirectoryTraversalChars("..\\../etc/passwd\u0000"));
        assertEquals("evil.comx=1", util.removeURLCharacters("evil.com/?x=1#&"));
        assertEquals("ls -l rm -rf x", util.removeOSCommandInjectionChars("ls -l; rm -rf x`!$|&><\\\n"));
        assertEquals("<script src=\"a$1.js\" nonce=\"n\"><script nonce=\"m\">",
                SecurityUtil.addNonceToScripts("<SCRIPT src=\"a$1.js\"><script nonce=\"m\">", "n"));
        assertEquals("Lax", util.getSameSiteValue(true));
    }

    @Test
    void encryptsAndDecrypts() throws Exception {
        String key = util.encryptParamValues(Map.of("woID", "5", "mode", "edit"), 2, 1L);
        assertEquals(64, key.length());
        assertEquals(Map.of("woID", "5", "mode", "edit"), util.decryptParamValues(key));
        assertEquals(key, util.getEncodeKey(util.getUrlId(key)));
        assertNull(util.decryptParamValues("no-such-key"));

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(util.getPublicKey()))));
        byte[] aesKey = new byte[16];
        byte[] iv = new byte[16];
        iv[0] = 7;
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        String data = Base64.getEncoder().encodeToString(aes.doFinal("s3cret".getBytes(StandardCharsets.UTF_8)));
        String encKey = rsaBase64(rsa, Base64.getEncoder().encodeToString(aesKey));
        String encIv = rsaBase64(rsa, Base64.getEncoder().encodeToString(iv));
        assertEquals("s3cret", util.decryptAES(data, encKey, encIv));
        assertNull(util.decryptAES("s3cret", encKey, encIv));
        assertEquals("pass", util.decryptDataWithRSA(rsaBase64(rsa, "pass")));
    }

    private static String rsaBase64(Cipher rsa, String text) throws Exception {
        return Base64.getEncoder().encodeToString(rsa.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void mapsExtensionsToMimeTypes() throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("AttachmentConfig");
        row.set("PARAMETER", "CustomExtenstionsAndTypes");
        row.set("PARAMVALUE", "{\"SDPX\": [\"application/x-sdpx\"], \"pdf\": [\"application/x-pdf\"]}");
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
        Map<String, List<String>> map = util.getExtnVsMimeTypeList();
        assertTrue(map.get("pdf").containsAll(List.of(Pattern.quote("application/pdf"), Pattern.quote("application/x-pdf"))));
        assertTrue(map.get("png").contains(Pattern.quote("image/png")));
        assertEquals(List.of(Pattern.quote("application/x-sdpx")), map.get("sdpx"));
        assertEquals(List.of("application/x-font-woff", "application/octet-stream"), map.get("woff"));
    }

    @Test
    void throttleConfigsAreCachedForAllHelpdesksUntilTheirTablesChange() throws Exception {
        int before = util.getThrottleURLConfigs().size("URLPatterns");
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row pattern = new Row("URLPatterns");
        pattern.set("PATTERN", "/api/v3/requests.*");
        Row config = new Row("ThrottleURLConfig");
        config.set("URL_PATTERN_ID", pattern.get("ID"));
        config.set("HELPDESKID", 1L);
        config.set("THRESHOLD", 10);
        dobj.addRow(pattern);
        dobj.addRow(config);
        DataAccessUtil.getInstance().add(dobj);
        DataObject configs = util.getThrottleURLConfigs();
        assertEquals(before + 1, configs.size("URLPatterns"));
        assertEquals(10, ((Number) configs.getFirstValue("ThrottleURLConfig", "THRESHOLD")).intValue());
        assertTrue(configs == util.getThrottleURLConfigs());
    }

    @Test
    void responsesCarryTheDefaultHeadersAndTheSessionCookieTheSameSiteValue() throws Exception {
        TestServer.start();
        HttpURLConnection page = TestServer.open("/login/Login.jsp", null);
        assertEquals("nosniff", page.getHeaderField("X-Content-Type-Options"));
        assertEquals("SAMEORIGIN", page.getHeaderField("X-Frame-Options"));
        assertEquals("strict-origin-when-cross-origin", page.getHeaderField("Referrer-Policy"));
        assertNull(page.getHeaderField("Access-Control-Allow-Origin"));
        assertTrue(page.getHeaderField("Set-Cookie").matches("JSESSIONID=.*; SameSite=Lax"), page.getHeaderField("Set-Cookie"));
    }
}
