/*
 * Drives the URL filter through a running test server with no session and reads where each request
 * is redirected. A technician key for user 1 is registered once before all tests. The redirect
 * helper strips scheme and host from Location so targets compare as paths, and null means the
 * request went on. The tests cover widget pages refused in any letter case, what passes without a
 * logged-in principal, customer portal files refused even when edition.conf claims the licence,
 * and the root sending visitors to the login page.
 */
package com.calvodex.servicedesk.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.servicedesk.test.TestEnvironment;
import com.calvodex.servicedesk.test.TestServer;

import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CustomURLFilterTest {

    /**
     * Key registered for user 1 and shared by every test in the class, so start must set it before
     * any test runs.
     */
    private static String key;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        key = TestEnvironment.addTechnicianKey(1L);
    }

    /** The redirect target of a request without a session, or null when it is not redirected. */
    private static String redirect(String path) throws Exception {
        HttpURLConnection con = TestServer.open(path, null);
        return con.getResponseCode() == 302 ? con.getHeaderField("Location").replaceFirst("^http://[^/]+", "") : null;
    }

    @Test
    void widgetPagesAreRefusedWhateverTheCase() throws Exception {
        // The second path differs in letter case and carries a valid key, yet still gets the error
        // page, so the key does not lift the widget refusal, and the third shows files in a
        // subfolder are caught too.
        for (String path : new String[]{"/widgets/dashboard.html", "/Widgets/SSP1.HTM?TECHNICIAN_KEY=" + key, "/widgets/homepage/x.html"}) {
            assertEquals("/jsp/AuthError.jsp?ErrorMsg=sdp.common.header.autherror", redirect(path), path);
        }
        // Other widget files are not caught: with a valid key this one passes.
        assertNull(redirect("/widgets/other.html?TECHNICIAN_KEY=" + key));
    }

    @Test
    void withoutPrincipalOnlyTechnicianKeysAPICallsAndTheAllowListPass() throws Exception {
        assertEquals("/", redirect("/x/page.html"));
        // An unregistered key is treated like no key and sent to the root.
        assertEquals("/", redirect("/x/page.html?TECHNICIAN_KEY=0000"));
        assertNull(redirect("/x/page.html?TECHNICIAN_KEY=" + key));
        // The key sent in the AUTHTOKEN request header instead of the query also passes, and the
        // 404 shows the request reached the missing page instead of being redirected.
        HttpURLConnection header = TestServer.open("/x/page.html", null);
        header.setRequestProperty("AUTHTOKEN", key);
        assertEquals(404, header.getResponseCode());
        assertNull(redirect("/api/cmdb"));
        // These pass with no key at all: the login and style folders, custom images, the two named
        // esm images, and names shaped like img_0_0.png.
        for (String path : new String[]{"/login/a.html", "/style/a.css", "/customimages/a.png", "/esm/esm-it1.png", "/esm/esm-hr.png", "/a/img_0_0.png"}) {
            assertNull(redirect(path), path);
        }
        // Near misses are still redirected: another esm image name, and login appearing as a
        // deeper folder rather than first.
        for (String path : new String[]{"/esm/esm-x.png", "/a/login/b.html"}) {
            assertEquals("/", redirect(path), path);
        }
    }

    @Test
    void customerPortalFilesAreRefusedWithoutTheLicenceWhateverTheEditionSettingsSay() throws Exception {
        Path edition = TestEnvironment.init().resolve("conf").resolve("edition.conf");
        // Written to claim the licence, yet every path below is still redirected, and the finally
        // block deletes the file so other tests do not see it.
        Files.writeString(edition, "scp.license=true\n");
        try {
            for (String path : new String[]{"/customerportal_icons/a.png", "/scripts/CustomerPortal/PortalCustomScript.js", "/customtemplate/7.html", "/customtemplate/10.html"}) {
                assertEquals("/", redirect(path), path);
            }
        } finally {
            Files.delete(edition);
        }
    }

    @Test
    void theRootGivesTheLoginPageToAVisitorWithoutASession() throws Exception {
        // Without a session even the error page itself goes to the root, which in turn redirects
        // to the login page.
        assertEquals("/", redirect("/jsp/AuthError.jsp"));
        assertEquals("/login/Login.jsp", redirect("/"));
        // With a session the root is not redirected, it reaches an absent page and gets 404.
        assertEquals(404, TestServer.open("/", TestServer.newSession("userID", 1L)).getResponseCode());
    }
}
