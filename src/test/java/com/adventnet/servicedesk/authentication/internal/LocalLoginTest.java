/*
 * Drives the login servlet for local accounts on the shared test server. login() opens a fresh
 * login page, stores its session id in the static field session and posts the form with that
 * page's token; tests then read that session, the UserAudit rows (lastAudit) and the bad-login
 * counts (badLogins). Each test makes its own users and settings through SQL. Settings that would
 * change other tests (edition.conf, concurrent logins, last-login notices, the mail server) are
 * removed in finally blocks. DirectoryLoginTest reuses login and session.
 */
package com.adventnet.servicedesk.authentication.internal;

import static com.calvodex.servicedesk.test.TestEnvironment.addUser;
import static com.calvodex.servicedesk.test.TestEnvironment.sql;
import static com.calvodex.servicedesk.test.TestServer.body;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.authentication.InvalidUserBadLoginDTO;
import com.calvodex.servicedesk.authentication.UserDTO;
import com.calvodex.servicedesk.test.TestEnvironment;
import com.calvodex.servicedesk.test.TestServer;
import com.icegreen.greenmail.util.GreenMail;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpSession;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Logins of local accounts through the login endpoint and the shipped login configuration. */
class LocalLoginTest {

    /** The session of the last login. */
    static String session;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /** Posts the login form of a freshly opened login page. */
    static HttpURLConnection login(String cookies, String... form) throws Exception {
        // page[0] is the new page's session id and page[1] its token; the POST must go out with
        // both.
        String[] page = TestServer.loginPage();
        // Set before posting, so getSession(session) after a call reads the session of that very
        // login.
        session = page[0];
        // form holds name, value pairs; the copy is two longer so the token pair is added last,
        // e.g. 4 form strings become 6 fields.
        String[] fields = Arrays.copyOf(form, form.length + 2);
        fields[form.length] = "sdplogincsrfparam";
        fields[form.length + 1] = page[1];
        return TestServer.post("/login/AuthenticationServlet", page[0], cookies, fields);
    }

    static Object lastAudit(String column) throws Exception {
        // The newest audit entry is the one with the highest AUDIT_ID. The column name is joined
        // into the SQL as given.
        return sql("SELECT " + column + " FROM UserAudit ORDER BY AUDIT_ID DESC LIMIT 1");
    }

    static Object badLogins(String loginName) throws Exception {
        // Bad-login counts are kept per account, so the login name is joined through AaaLogin and
        // AaaAccount to AaaAccBadLoginStatus.
        return sql("SELECT b.NUMOF_BADLOGIN FROM AaaAccBadLoginStatus b JOIN AaaAccount a ON a.ACCOUNT_ID = b.ACCOUNT_ID"
                + " JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.NAME = ?", loginName);
    }

    @Test
    void firstLoginsOfTheAdministratorAndOfAForcedResetUserAskForANewPassword() throws Exception {
        // The administrator with its shipped password logs in, but the session marks the password
        // as expired and the account as the default one.
        assertEquals(302, login(null, "j_username", "administrator", "j_password", "administrator").getResponseCode());
        HttpSession admin = TestServer.getSession(session);
        assertEquals(1L, admin.getAttribute("userID"));
        assertEquals("true", admin.getAttribute("password_expired"));
        assertEquals("true", admin.getAttribute("defaultUserAccount"));
        // After the login, the page's token is no longer in the session.
        assertNull(admin.getAttribute("sdplogincsrfparam"));
        assertEquals("200", lastAudit("STATUS_CODE"));
        assertEquals(1L, lastAudit("USERID"));

        Long userId = addUser("frank", "-", "frank-pw1");
        // Password profile 3 asks for a password change at the first login (CHPASSWD_ONFL); moving
        // the user's password to it and setting its status to NEW makes the next login mark
        // firstLoginUser.
        sql("INSERT INTO AaaPasswordProfile (PASSWDPROFILE_ID, NAME, UPDATE_INTERVAL, CHPASSWD_ONFL) VALUES (3, 'Reset', 30, TRUE)");
        sql("UPDATE AaaPassword SET PASSWDPROFILE_ID = 3 WHERE ACCOUNT_ID = (SELECT ACCOUNT_ID FROM AaaAccount a JOIN AaaLogin l"
                + " ON l.LOGIN_ID = a.LOGIN_ID WHERE l.USER_ID = ?)", userId);
        sql("UPDATE AaaPasswordStatus SET STATUS = 'NEW' WHERE PASSWORD_ID = (SELECT PASSWORD_ID FROM AaaPassword WHERE PASSWDPROFILE_ID = 3)");
        assertEquals(302, login(null, "j_username", "frank", "j_password", "frank-pw1").getResponseCode());
        assertEquals("true", TestServer.getSession(session).getAttribute("firstLoginUser"));
    }

    @Test
    void aWrongPasswordIsRefusedAuditedAndCountedUntilAGoodLogin() throws Exception {
        addUser("alice", "-", "alice-pw1");
        // One wrong password gives a 401, an audit entry with status 401 naming invalid
        // credentials, a FAILED login audit and a bad-login count of 1.
        assertEquals(401, login(null, "j_username", "alice", "j_password", "wrong").getResponseCode());
        assertEquals("401", lastAudit("STATUS_CODE"));
        assertTrue(lastAudit("NAME").toString().contains("Invalid Credentials"));
        assertEquals("FAILED", sql("SELECT STATUS FROM AaaLoginAudit WHERE LOGIN_NAME = 'alice'"));
        assertEquals(1, badLogins("alice"));

        // the login page's token is required
        String other = TestServer.loginPage()[0];
        assertEquals(401, TestServer.post("/login/AuthenticationServlet", other, null, "j_username", "alice", "j_password", "alice-pw1").getResponseCode());

        // A good login resets the count to 0.
        assertEquals(302, login(null, "j_username", "alice", "j_password", "alice-pw1").getResponseCode());
        assertEquals(0, badLogins("alice"));
    }

    @Test
    void aRememberedLoginNeedsNoPassword() throws Exception {
        Long userId = addUser("bob", "-", "bob-pw1");
        // With rememberMe the reply sets a cookie that later stands in for the password.
        HttpURLConnection first = login(null, "j_username", "bob", "j_password", "bob-pw1", "rememberMe", "true");
        assertEquals(302, first.getResponseCode());
        String cookie = first.getHeaderField("Set-Cookie");
        // Keeps only the name=value part before the first ';', the form in which the cookie is
        // sent back.
        String token = cookie.substring(0, cookie.indexOf(';'));
        assertTrue(token.startsWith("sdp_remember_me="));

        // An empty password is refused without the cookie and accepted with it, but only for the
        // same login name; for another name the cookie gives a 401.
        assertEquals(401, login(null, "j_username", "bob", "j_password", "").getResponseCode());
        assertEquals(302, login(token, "j_username", "bob", "j_password", "").getResponseCode());
        assertEquals(userId, TestServer.getSession(session).getAttribute("userID"));
        assertEquals(401, login(token, "j_username", "guest", "j_password", "").getResponseCode());
    }

    @Test
    void oneTimePasswordsLogInWhenTheBuildOffersThem() throws Exception {
        Long userId = addUser("carol", "-", "carol-pw1");
        long now = System.currentTimeMillis();
        // Two one-time passwords: one expires ten minutes ahead (600000 ms), the other expired one
        // second ago (now - 1000).
        sql("INSERT INTO LoginOTP VALUES ('carol@example.com', ?, '482913', ?), ('late@example.com', ?, '111111', ?)", userId, now + 600000, userId, now - 1000);
        Path edition = TestEnvironment.init().resolve("conf").resolve("edition.conf");
        // One-time password logins are only offered when edition.conf turns on otp.login; the file
        // is deleted in finally so the other tests run without it.
        Files.writeString(edition, "otp.login=true\n");
        try {
            HttpURLConnection late = login(null, "OTPLogin", "true", "j_username", "late@example.com", "j_password", "111111");
            assertEquals(401, late.getResponseCode());
            assertTrue(body(late).contains("has expired"));
            assertEquals(401, login(null, "OTPLogin", "true", "j_username", "carol@example.com", "j_password", "000000").getResponseCode());
            assertEquals(302, login(null, "OTPLogin", "true", "j_username", "carol@example.com", "j_password", "482913").getResponseCode());
            assertEquals(userId, TestServer.getSession(session).getAttribute("userID"));
            // The used password is removed after the successful login, so it cannot be used twice.
            assertNull(sql("SELECT OTP FROM LoginOTP WHERE LOGIN_NAME = 'carol@example.com'"));
        } finally {
            Files.delete(edition);
        }
    }

    @Test
    void badLoginsBringTheCaptchaThenTheLockUntilTheIntervalHasPassed() throws Exception {
        Long userId = addUser("dave", "-", "dave-pw1");
        // The first three bad logins show no captcha; the page of the fourth shows one as an
        // inline PNG, which must decode into an image.
        for (int i = 1; i <= 3; i++) {
            assertFalse(body(login(null, "j_username", "dave", "j_password", "wrong")).contains("captcha"));
        }
        String page = body(login(null, "j_username", "dave", "j_password", "wrong"));
        Matcher image = Pattern.compile("id=\"captcha\" src=\"data:image/png;base64,([^\"]+)\"").matcher(page);
        assertTrue(image.find());
        assertNotNull(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image.group(1)))));
        // while the captcha is asked, even the right password is refused and nothing is counted
        assertEquals(401, login(null, "j_username", "dave", "j_password", "dave-pw1").getResponseCode());
        // The count stays at 4 from the four wrong passwords.
        assertEquals(4, badLogins("dave"));

        // the fifth bad login (with the right text of the image) locks the account and tells the administrator
        sql("INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (1, 'admin@example.test')");
        sql("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (1, 1)");
        GreenMail mail = TestEnvironment.startMailServer();
        try {
            // The expected captcha text is cached under the user id and the client address joined
            // by "###".
            String captcha = (String) CacheUtil.getLRUCacheAsLinkedHashMap("CAPTCHA_TEXT_CACHE").get(userId + "###127.0.0.1");
            assertEquals(401, login(null, "j_username", "dave", "j_password", "wrong", "captcha_text", captcha).getResponseCode());
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            MimeMessage notice = mail.getReceivedMessages()[0];
            assertEquals("admin@example.test", notice.getAllRecipients()[0].toString());
            assertEquals("The account of dave is locked", notice.getSubject());
        } finally {
            mail.stop();
            // Clears the outgoing mail server setting so later tests send no mail to the stopped
            // server.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SERVER", "OutgoingMailServer", null);
        }
        assertEquals(5, badLogins("dave"));
        assertEquals(Boolean.TRUE, sql("SELECT IS_ACCOUNT_LOCKED FROM LockedAccountDetails l JOIN AaaAccount a ON a.ACCOUNT_ID = l.ACCOUNT_ID"
                + " JOIN AaaLogin n ON n.LOGIN_ID = a.LOGIN_ID WHERE n.USER_ID = ?", userId));
        assertTrue(body(login(null, "j_username", "dave", "j_password", "dave-pw1")).contains("The account is locked"));

        // the lock ends when the unlock interval (30 minutes) has passed since the last bad login
        sql("UPDATE AaaAccBadLoginStatus SET UPDATEDTIME = UPDATEDTIME - 1860000 WHERE ACCOUNT_ID = (SELECT ACCOUNT_ID FROM AaaAccount a"
                + " JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.USER_ID = ?)", userId);
        // After the lock has ended, a bad login starts the count again at 1, and the right
        // password then logs in and resets it to 0.
        assertEquals(401, login(null, "j_username", "dave", "j_password", "wrong").getResponseCode());
        assertEquals(1, badLogins("dave"));
        assertEquals(302, login(null, "j_username", "dave", "j_password", "dave-pw1").getResponseCode());
        assertEquals(0, badLogins("dave"));
    }

    @Test
    void withoutALimitBadLoginsNeitherLockNorAskForTheCaptcha() throws Exception {
        addUser("hank", "-", "hank-pw1");
        // ALLOWED_BADLOGIN -1 means no limit; after six bad logins the count still reads -1 and no
        // captcha is shown.
        sql("INSERT INTO AaaAccAdminProfile (ACCOUNTPROFILE_ID, NAME, ALLOWED_BADLOGIN) VALUES (3, 'No limit', -1)");
        sql("UPDATE AaaAccount SET ACCOUNTPROFILE_ID = 3 WHERE LOGIN_ID = (SELECT LOGIN_ID FROM AaaLogin WHERE NAME = 'hank')");
        for (int i = 1; i <= 6; i++) {
            assertFalse(body(login(null, "j_username", "hank", "j_password", "wrong")).contains("captcha"));
        }
        assertEquals(-1, badLogins("hank"));
        assertEquals(302, login(null, "j_username", "hank", "j_password", "hank-pw1").getResponseCode());
    }

    @Test
    void unknownLoginNamesAreCountedInMemoryUpToTheCaptcha() throws Exception {
        for (int i = 1; i <= 3; i++) {
            assertFalse(body(login(null, "j_username", "nobody", "j_password", "x")).contains("captcha"));
        }
        assertTrue(body(login(null, "j_username", "nobody", "j_password", "x")).contains("id=\"captcha\""));
        // Unknown names have no account row, so their count lives in a cache keyed by name and
        // client address joined by "###"; after four tries the count is 4 and the captcha is on.
        InvalidUserBadLoginDTO count = (InvalidUserBadLoginDTO) CacheUtil.getLRUCacheAsLinkedHashMap("INVALID_USER_BAD_LOGIN_ATTEMPT_CACHE").get("nobody###127.0.0.1");
        assertEquals(4, count.getFailedLoginCount());
        assertTrue(count.isCaptchaAuthEnabled());
    }

    @Test
    void aUserLoggedInFromElsewhereIsRefusedWhileConcurrentLoginsAreOff() throws Exception {
        Long erin = addUser("erin", "-", "erin-pw1");
        Long gina = addUser("gina", "-", "gina-pw1");
        // Registers the first user as logged in from another address before concurrent logins are
        // turned off.
        TestServer.newSession("UserContext", new UserDTO(erin, "10.0.0.7"));
        sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY_SETTINGS', 'DISABLE_CONCURRENT_LOGIN', 'true')");
        try {
            HttpURLConnection refused = login(null, "j_username", "erin", "j_password", "erin-pw1");
            assertEquals(401, refused.getResponseCode());
            assertTrue(body(refused).contains("logged in elsewhere"));
            // The refusal gives HTTP 401, but its audit entry carries status code 403.
            assertEquals("403", lastAudit("STATUS_CODE"));
            assertEquals(302, login(null, "j_username", "gina", "j_password", "gina-pw1").getResponseCode());
            // A user with no other session logs in, and that login's session is recorded as the
            // user's session.
            assertEquals(session, UserDTO.getLoggedInUserSessionDetails().get(gina));
        } finally {
            sql("DELETE FROM GlobalConfig WHERE PARAMETER = 'DISABLE_CONCURRENT_LOGIN'");
        }
    }

    @Test
    void withLastLoginDetailsOnALoginPushesTheLastLoginToTheUsersPage() throws Exception {
        addUser("ivy", "-", "ivy-pw1");
        // The setting is removed right after the login, but the session keeps
        // show_notify_last_login_date from it.
        sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY_SETTINGS', 'NOTIFY_LAST_LOGIN_DETAILS', 'true')");
        try {
            assertEquals(302, login(null, "j_username", "ivy", "j_password", "ivy-pw1").getResponseCode());
        } finally {
            sql("DELETE FROM GlobalConfig WHERE PARAMETER = 'NOTIFY_LAST_LOGIN_DETAILS'");
        }
        assertEquals("true", TestServer.getSession(session).getAttribute("show_notify_last_login_date"));
        // the notice waits for the page's socket, opened with the login session
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The socket sends the login's JSESSIONID, so the server can match it to the session that
        // is waiting for the notice.
        Session socket = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session s, EndpointConfig config) {
                s.addMessageHandler(String.class, (MessageHandler.Whole<String>) received::add);
            }
        }, ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
            @Override
            public void beforeRequest(Map<String, List<String>> headers) {
                headers.put("Cookie", List.of("JSESSIONID=" + session));
            }
        }).build(), new URI("ws://127.0.0.1:" + TestServer.port() + "/realtimenotification"));
        // Waits up to 10 seconds for the first message.
        JSONObject notice = new JSONObject(received.poll(10, TimeUnit.SECONDS));
        socket.close();
        assertEquals("notify_last_login_time", notice.getString("type"));
        // The message field is itself JSON text, and its HOSTNAME is the client address of the
        // login.
        assertEquals("127.0.0.1", new JSONObject(notice.getString("message")).getString("HOSTNAME"));
    }
}
