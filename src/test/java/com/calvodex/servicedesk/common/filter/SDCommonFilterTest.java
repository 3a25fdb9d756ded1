/*
 * Checks, over a running test server, that inline and barcode image paths carrying a user id are
 * served only when that id matches the session's userID. A mismatched id, or no session at all,
 * gets a 302 to AuthError.jsp. The user's own id gets through to the file lookup and answers 404,
 * since no such file exists.
 */
package com.calvodex.servicedesk.common.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.test.TestEnvironment;
import com.calvodex.servicedesk.test.TestServer;

import java.net.HttpURLConnection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SDCommonFilterTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void inlineAndBarcodeImagesPassOnlyForTheSessionsOwnUser() throws Exception {
        // The session's userID is 1, so paths whose id segment is 1 count as the user's own.
        String session = TestServer.newSession("userID", 1L);
        // own id: the filter lets it through to the (missing) file; the key passes CustomURLFilter
        String key = "?TECHNICIAN_KEY=" + TestEnvironment.addTechnicianKey(1L);
        assertEquals(404, TestServer.open("/inline/x/1/a.png" + key, session).getResponseCode());
        assertEquals(404, TestServer.open("/barcodes/1/a.png/" + key, session).getResponseCode());

        // Id 2 differs from the session's userID 1, so each path is redirected to the error page
        // instead of reaching the file lookup.
        for (String path : new String[]{"/inline/x/2/a.png", "/barcodes/2/a.png"}) {
            HttpURLConnection other = TestServer.open(path, session);
            assertEquals(302, other.getResponseCode());
            assertTrue(other.getHeaderField("Location").endsWith("/jsp/AuthError.jsp"));
        }
        // Without any session, even id 1 is redirected to the error page.
        HttpURLConnection noSession = TestServer.open("/inline/x/1/a.png", null);
        assertEquals(302, noSession.getResponseCode());
        assertTrue(noSession.getHeaderField("Location").endsWith("/jsp/AuthError.jsp"));
    }
}
