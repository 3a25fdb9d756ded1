package com.calvodex.servicedesk.ssl.util.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.test.TestEnvironment;

import java.io.EOFException;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The handshake check against TLS servers on 127.0.0.1 with self-signed certificates made by keytool. */
class PKIXPathUtilTest {

    /**
     * Home folder from TestEnvironment.init, and the store files are checked relative to it.
     */
    private static Path home;

    @BeforeAll
    static void init() throws Exception {
        home = TestEnvironment.init();
        Path jreSecurity = Files.createDirectories(home.resolve("jre").resolve("lib").resolve("security"));
        // Files.copy without a replace option throws if cacerts is already there.
        Files.copy(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts"), jreSecurity.resolve("cacerts"));
    }

    @AfterEach
    void unbind() {
        MDHThreadLocal.remove();
    }

    /** A TLS server on 127.0.0.1 whose certificate names the subject alternative name given. */
    private static int startServer(String san) throws Exception {
        Path store = Files.createTempFile("tls", ".p12");
        // createTempFile only reserves a unique name, and the empty file is deleted because
        // keytool refuses an existing empty keystore file.
        Files.delete(store);
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + san.replace(':', '-'), "-ext", "SAN=" + san, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit").inheritIO().start();
        // waitFor blocks until keytool exits, and a nonzero exit fails the test before the store
        // is read.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            // Each accepted connection completes one handshake and is closed, and errors from
            // clients that reject the certificate are swallowed. The loop ends only when accept
            // fails on a closed socket, and the daemon flag keeps it from holding the JVM open.
            while (true) {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                } catch (Exception e) {
                    if (server.isClosed()) {
                        return;
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    private static String status(JSONObject json) {
        // Flattens a result to "status" or "status type code", e.g. status failed, type warning
        // and code 4001 give "failed warning 4001".
        return json.getString("status") + (json.has("code") ? " " + json.getString("type") + " " + json.getInt("code") : "");
    }

    @Test
    void handshakeTrustsOnlyWhatTheModulesTrustStoreHolds() throws Exception {
        PKIXPathUtil util = PKIXPathUtil.getInstance();
        MDHThreadLocal.setHelpdeskId(1L);
        int trusted = startServer("ip:127.0.0.1");
        int otherName = startServer("dns:other.example");

        // Against the default trust, the self-signed certificate fails with warning 4001.
        assertEquals("failed warning 4001", status(util.getHandshakeStatus("127.0.0.1", trusted, null)));
        assertEquals("failed error 4003", status(util.getHandshakeStatus("false", "127.0.0.1", 1)));

        // Fetches the server's certificate into the mail module's store, written as
        // conf/ssl/1/mail.keystore for help desk 1.
        util.addorUpdateCustomTrustStoreForModule("mail", "127.0.0.1", trusted, true, null, null);
        assertTrue(Files.exists(home.resolve("conf/ssl/1/mail.keystore")));
        assertTrue(util.isCustomTrustStoreConfigured("mail"));
        // With the mail store the matching server now succeeds, while the other-name server, whose
        // certificate is not in that store, still fails with warning 4001.
        assertEquals("success", status(util.getHandshakeStatusWithCustomTrustStore("127.0.0.1", trusted, null, "mail")));
        assertNotNull(util.getLayeredSocketFactoryForModule("mail"));
        assertEquals("failed warning 4001", status(util.getHandshakeStatusWithCustomTrustStore("127.0.0.1", otherName, null, "mail")));

        util.addorUpdateCustomTrustStoreForModule("ldap", "127.0.0.1", otherName, true, null, null);
        assertEquals("failed error 4002", status(util.getHandshakeStatusWithCustomTrustStore("127.0.0.1", otherName, null, "ldap")));

        // Copies the mail store to conf/ssl/esm_directory. The three-argument remove deletes only
        // that copy, while the two-argument remove drops the module's own store and its file.
        util.copyTrustStore("mail", 1L, null);
        assertTrue(Files.exists(home.resolve("conf/ssl/esm_directory/mail.keystore")));
        util.removeCustomTrustStore("mail", null, null);
        assertFalse(Files.exists(home.resolve("conf/ssl/esm_directory/mail.keystore")));
        assertTrue(util.isCustomTrustStoreConfigured("mail"));
        util.removeCustomTrustStore("mail", null);
        assertFalse(util.isCustomTrustStoreConfigured("mail"));
        assertFalse(Files.exists(home.resolve("conf/ssl/1/mail.keystore")));
        assertNotNull(util.getTrustStoreForModule("ldap"));
        // An exception whose cause is an EOFException is classed as UNKNOWN_ERROR.
        assertEquals(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR, util.checkForSSLHandshakeExceptionInFIPSMode(new Exception("handshake", new EOFException())));
    }
}
