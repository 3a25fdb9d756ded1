/*
 * Runs LDAP and Active Directory logins against an in-memory directory that starts once for the
 * class. start() fills it with one LDAP person, two domain users and a group, then registers its
 * address as LDAP adapter 1 and as the controller of domain EXAMPLE. Each test turns its logins on
 * with turnOn, posts through LocalLoginTest.login and checks the response code (302 logged in, 401
 * refused), the session's user and the stored rows. Settings a test turns on stay on for the later
 * tests; stop() deletes every AUTHENTICATION setting except LOCAL_AUTH_ENABLED.
 */
package com.adventnet.servicedesk.authentication.internal;

import static com.adventnet.servicedesk.authentication.internal.LocalLoginTest.login;
import static com.calvodex.servicedesk.test.TestEnvironment.addUser;
import static com.calvodex.servicedesk.test.TestEnvironment.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.test.TestServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** LDAP and Active Directory logins through the login endpoint, against a directory on 127.0.0.1. */
class DirectoryLoginTest {

    private static InMemoryDirectoryServer directory;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the listener take any free port; the port is read back after startListening,
        // when the URL is built.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        // A null schema turns schema checking off, so entries of class user and group with
        // attributes such as sAMAccountName and memberOf are accepted.
        config.setSchema(null);
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: uid=lena,dc=example,dc=com", "objectClass: person", "uid: lena", "userPassword: lena-secret");
        directory.add("dn: cn=Protected Users,dc=example,dc=com", "objectClass: group", "sAMAccountName: Protected Users",
                "distinguishedName: cn=Protected Users,dc=example,dc=com");
        for (String user : new String[]{"jdoe", "pdoe"}) {
            directory.add("dn: cn=" + user + ",dc=example,dc=com", "objectClass: user", "objectCategory: person", "sAMAccountName: " + user,
                    "givenName: " + user, "sn: Doe", "mail: " + user + "@example.test", "distinguishedName: cn=" + user + ",dc=example,dc=com", "userPassword: " + user + "-secret");
        }
        // Makes the second domain user a member of Protected Users; that user's login below must
        // still succeed.
        directory.modify("dn: cn=pdoe,dc=example,dc=com", "changetype: modify", "add: memberOf", "memberOf: cn=Protected Users,dc=example,dc=com");
        directory.startListening();
        String url = "ldap://127.0.0.1:" + directory.getListenPort();
        // LDAP_ID 1 is the adapter the LDAP test links its user to, and domain EXAMPLE is the
        // DOMAIN_NAME that the domain logins post; both rows point at the in-memory directory.
        sql("INSERT INTO LDAPAdapter (LDAP_ID, NAME, DOMAINCONTROLLER) VALUES (1, 'Example', ?)", url);
        sql("INSERT INTO DomainInfo (DOMAINNAME, DOMAINCONTROLLER, DEFAULT_NAMING_CONTEXT) VALUES ('EXAMPLE', ?, 'dc=example,dc=com')", url);
    }

    @AfterAll
    static void stop() throws Exception {
        // turnOn only inserts rows, so this cleanup runs once after all tests rather than after
        // each one.
        sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'AUTHENTICATION' AND PARAMETER <> 'LOCAL_AUTH_ENABLED'");
        directory.shutDown(true);
    }

    static void turnOn(String parameter) throws Exception {
        sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('AUTHENTICATION', ?, 'true')", parameter);
    }

    @Test
    void ldapUsersLogInByABindAsTheirDirectoryEntry() throws Exception {
        // The local password differs from the directory one, so the later 302 with the directory
        // password shows that the bind decided the login, not the stored password.
        Long lena = addUser("lena", "-", "local-pw1");
        sql("UPDATE SDUser SET LDAP_ID = 1, USER_DN = 'uid=lena,dc=example,dc=com' WHERE USERID = ?", lena);
        turnOn("LDAP_AUTH_ENABLED");
        assertEquals(401, login(null, "j_username", "lena", "j_password", "wrong").getResponseCode());
        assertEquals(302, login(null, "j_username", "lena", "j_password", "lena-secret").getResponseCode());
        assertEquals(lena, TestServer.getSession(LocalLoginTest.session).getAttribute("userID"));
        // The successful bind is audited: its entry names the LDAP mode and carries status code
        // 200.
        assertEquals("200", sql("SELECT STATUS_CODE FROM UserAudit WHERE USERID = ? AND NAME LIKE '%Mode : LDAP%'", lena));

        // With the text 'NULL' stored as the user's DN, the same directory password is refused.
        sql("UPDATE SDUser SET USER_DN = 'NULL' WHERE USERID = ?", lena);
        assertEquals(401, login(null, "j_username", "lena", "j_password", "lena-secret").getResponseCode());
    }

    @Test
    void domainUsersLogInWithTheirDomainPasswordAndAreAddedAtTheirFirstLogin() throws Exception {
        turnOn("AD_AUTH_ENABLED");
        // Without DYNAMIC_USER_ADDITION, a domain user who has no account here is refused even
        // with the right password, and no login row is made for that user.
        assertEquals(401, login(null, "DOMAIN_NAME", "EXAMPLE", "j_username", "jdoe", "j_password", "jdoe-secret").getResponseCode());
        assertNull(sql("SELECT USER_ID FROM AaaLogin WHERE NAME = 'jdoe'"));

        turnOn("DYNAMIC_USER_ADDITION");
        // With user addition on, a wrong domain password is still refused before any account is
        // made.
        assertEquals(401, login(null, "DOMAIN_NAME", "EXAMPLE", "j_username", "jdoe", "j_password", "wrong").getResponseCode());
        assertEquals(302, login(null, "DOMAIN_NAME", "EXAMPLE", "j_username", "jdoe", "j_password", "jdoe-secret").getResponseCode());
        // The account made at the first login is tied to domain EXAMPLE, and the session's userID
        // is that account.
        Object jdoe = sql("SELECT USER_ID FROM AaaLogin WHERE NAME = 'jdoe' AND DOMAINNAME = 'EXAMPLE'");
        assertEquals(jdoe, TestServer.getSession(LocalLoginTest.session).getAttribute("userID"));
        // The user's DN and mail address are copied from the directory entry.
        assertEquals("cn=jdoe,dc=example,dc=com", sql("SELECT USER_DN FROM SDUser WHERE USERID = ?", jdoe));
        assertEquals("jdoe@example.test", ServiceDeskUtil.getInstance().getUserEMailID((Long) jdoe));
        // NTLM is refused to members of Protected Users; they log in by Kerberos
        assertEquals(302, login(null, "DOMAIN_NAME", "EXAMPLE", "j_username", "pdoe", "j_password", "pdoe-secret").getResponseCode());

        // Once its AaaUserStatus row is gone, the added user is refused again, even with the right
        // domain password.
        sql("DELETE FROM AaaUserStatus WHERE USER_ID = ?", jdoe);
        assertEquals(401, login(null, "DOMAIN_NAME", "EXAMPLE", "j_username", "jdoe", "j_password", "jdoe-secret").getResponseCode());
    }
}
