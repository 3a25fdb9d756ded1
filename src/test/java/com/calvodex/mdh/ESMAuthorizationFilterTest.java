/*
 * Checks the portal access filter through the test server. Adding a second help desk named
 * "Facilities" turns MDH setup on, and after each test that help desk and every MDH GlobalConfig
 * entry are deleted again. Requests carry the TECHNICIAN_KEY of user 1 or of an outsider user
 * created here with only a first name. The requested pages do not exist, so a 404 means the filter
 * let the request through, while a 302 or 400 means it was refused.
 */
package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.test.TestEnvironment;
import com.calvodex.servicedesk.test.TestServer;

import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ESMAuthorizationFilterTest {

    private static String memberKey;
    private static String outsiderKey;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        memberKey = TestEnvironment.addTechnicianKey(1L);
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", "outsider");
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(user);
        DataAccessUtil.getInstance().add(dobj);
        // The user's generated key is available once add has run, so the key can be created for
        // it.
        outsiderKey = TestEnvironment.addTechnicianKey(user.getLong("USER_ID"));
    }

    /** A second help desk turns MDH setup on. */
    private static void addSecondHelpDesk() throws Exception {
        Row desk = new Row("HelpDesk");
        desk.set("NAME", "Facilities");
        desk.set("HELPDESK_TYPE", "FACILITIES");
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(desk);
        DataAccessUtil.getInstance().add(dobj);
    }

    @AfterEach
    void oneHelpDesk() throws Exception {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDesk", "NAME"), "Facilities", QueryConstants.EQUAL));
        // Deleting the MDH category also removes the LANDING_PAGE_URL that the logout test stores.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MDH", QueryConstants.EQUAL));
    }

    private static HttpURLConnection open(String path) throws Exception {
        return TestServer.open(path, null);
    }

    @Test
    void inMDHSetupOnlyUsersOfTheHelpDeskPass() throws Exception {
        // With only one help desk, even the outsider passes.
        assertEquals(404, open("/x.html?TECHNICIAN_KEY=" + outsiderKey).getResponseCode());
        addSecondHelpDesk();
        // In MDH setup, user 1 still passes.
        assertEquals(404, open("/x.html?TECHNICIAN_KEY=" + memberKey).getResponseCode());
        HttpURLConnection page = open("/x.html?TECHNICIAN_KEY=" + outsiderKey);
        assertEquals(302, page.getResponseCode());
        // The scheme and host are stripped, so only the redirect path is compared.
        assertEquals("/jsp/AuthError.jsp?ErrorMsg=sdp.common.noprivilege", page.getHeaderField("Location").replaceFirst("^http://[^/]+", ""));
        // An API request refused here gets a JSON error, status code 4002, both for the outsider's
        // key and for an empty key.
        for (String key : new String[]{outsiderKey, ""}) {
            HttpURLConnection api = open("/api/v3/requests?TECHNICIAN_KEY=" + key);
            assertEquals(400, api.getResponseCode());
            JSONObject status = new JSONObject(TestServer.body(api)).getJSONObject("response_status");
            assertEquals(4002, status.getInt("status_code"));
            assertEquals("UNAUTHORIZED_ACCESS", status.getString("message"));
        }
    }

    @Test
    void staticURLsNeedNoPortalAccess() throws Exception {
        addSecondHelpDesk();
        assertEquals(404, open("/style/a.css").getResponseCode());
        // Static files pass without any key.
        assertEquals(404, open("/esm/esm-it.png").getResponseCode());
        // The error page itself is served, even to the outsider.
        assertEquals(200, open("/jsp/AuthError.jsp?TECHNICIAN_KEY=" + outsiderKey).getResponseCode());
        // allowed without a key, but not static
        assertEquals(302, open("/customimages/a.png").getResponseCode());
    }

    @Test
    void theAppLogsInInMDHSetup() throws Exception {
        TestEnvironment.addUser("app-user", "-", "app-user-pw1");
        addSecondHelpDesk();
        HttpURLConnection login = TestServer.post("/api/v3/app_resources/authenticate", null, null, "j_username", "app-user", "j_password", "app-user-pw1");
        assertEquals(200, login.getResponseCode());
        // The app login with a user name and password is accepted in MDH setup.
        assertEquals("success", new JSONObject(TestServer.body(login)).getString("status"));
    }

    @Test
    void logoutFromTheHomePageGoesToTheLandingPage() throws Exception {
        addSecondHelpDesk();
        String logout = "/ui/home?logout=true&TECHNICIAN_KEY=" + memberKey;
        // With no LANDING_PAGE_URL stored, the logout request passes through to the missing page
        // and gets a 404.
        assertEquals(404, open(logout).getResponseCode());
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("LANDING_PAGE_URL", "MDH", "/esm/landing.html");
        HttpURLConnection con = open(logout);
        assertEquals(302, con.getResponseCode());
        // Once the landing page is stored, logout redirects to it.
        assertEquals("/esm/landing.html", con.getHeaderField("Location").replaceFirst("^http://[^/]+", ""));
    }
}
