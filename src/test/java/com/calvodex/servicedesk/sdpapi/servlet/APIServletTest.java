/*
 * Exercises the CMDB API endpoint over HTTP with form posts, raw XML or JSON bodies, multipart
 * uploads and session calls, and checks the statuscode of each reply. Requests pass from post or
 * upload to send and then reply, which requires HTTP 200, parses JSON when the body starts with a
 * brace and XML otherwise, and returns API.response.operation. items then requires statuscode 200
 * and returns the Details ci entries as an array. Keys for users 1 and 2 are registered once
 * before all tests, and the allowed-hosts test restores the global settings it changes in a
 * finally block.
 */
package com.calvodex.servicedesk.sdpapi.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.test.TestEnvironment;
import com.calvodex.servicedesk.test.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class APIServletTest {

    /**
     * Key of user 1, who may add, read, update and delete items.
     */
    private static String adminKey;
    /**
     * Key of user 2, whose read, add, update and delete calls are all refused with 3015.
     */
    private static String guestKey;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        adminKey = TestEnvironment.addTechnicianKey(1L);
        guestKey = TestEnvironment.addTechnicianKey(2L);
    }

    /** POSTs the form (name, value, ...) and returns the reply's operation element. */
    private static JSONObject post(String path, String... form) throws Exception {
        // form holds names at even and values at odd positions, and only values are URL-encoded,
        // so ("a", "x y") gives a=x+y, and an odd count runs past the array's end.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        return send(path, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject send(String path, String contentType, byte[] body) throws Exception {
        // No session is sent, so the only credential is a key in the body, query or headers.
        HttpURLConnection con = TestServer.open(path, null);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body);
        }
        return reply(con);
    }

    private static JSONObject reply(HttpURLConnection con) throws Exception {
        assertEquals(200, con.getResponseCode());
        String reply = TestServer.body(con);
        // XML.toJSONObject with keepStrings true keeps ids and status codes as strings, so
        // getString works on replies in either format.
        JSONObject json = reply.startsWith("{") ? new JSONObject(reply) : XML.toJSONObject(reply, true);
        return json.getJSONObject("API").getJSONObject("response").getJSONObject("operation");
    }

    private static String code(JSONObject operation) {
        return operation.getJSONObject("result").getString("statuscode");
    }

    private static JSONArray items(JSONObject operation) {
        assertEquals("200", code(operation), operation.toString());
        // A single ci element converts to an object rather than a one-element array, so it is
        // wrapped to give callers one shape.
        return operation.getJSONObject("Details").optJSONArray("ci") != null ? operation.getJSONObject("Details").getJSONArray("ci")
                : new JSONArray().put(operation.getJSONObject("Details").getJSONObject("ci"));
    }

    private static JSONObject call(String operation, String input) throws Exception {
        // Sends the input as form field INPUT_DATA with the admin key and no format field.
        return post("/api/cmdb", "OPERATION_NAME", operation, "TECHNICIAN_KEY", adminKey, "INPUT_DATA", input);
    }

    @Test
    void aTechnicianKeyAddsReadsUpdatesAndDeletesItems() throws Exception {
        // Sends XML input with format xml, and the second name holds a non-ASCII letter to check
        // it survives encoding and the round trip.
        JSONArray added = items(post("/api/cmdb", "OPERATION_NAME", "add", "TECHNICIAN_KEY", adminKey, "format", "xml", "INPUT_DATA",
                "<API version=\"1.0\"><ci><name>mail-01</name><type>Server</type></ci><ci><name>Büro-07</name><type>Workstation</type></ci></API>"));
        assertEquals(2, added.length());
        // Ids come back in the order of the input elements and are reused by the later steps.
        String mail = added.getJSONObject(0).getString("id");
        String desk = added.getJSONObject(1).getString("id");
        // createdby is the key's user, 1.
        assertEquals("1", added.getJSONObject(0).getString("createdby"));
        assertEquals("Büro-07", added.getJSONObject(1).getString("name"));

        // A read may address items by name and by id in the same input.
        JSONArray read = items(call("read", "<API version=\"1.0\"><ci><name>mail-01</name></ci><ci><id>" + desk + "</id></ci></API>"));
        assertEquals(2, read.length());
        assertEquals("Workstation", read.getJSONObject(1).getString("type"));

        // the input as the request body
        items(send("/api/cmdb?OPERATION_NAME=update&TECHNICIAN_KEY=" + adminKey, "text/xml",
                ("<?xml version=\"1.0\"?>\n<API version=\"1.0\"><ci><id>" + mail + "</id><type>Mail server</type>\n<description>Line one\nline two</description></ci></API>").getBytes(StandardCharsets.UTF_8)));
        // With no operation name, a post to /api/cmdb/<id> returns that item as updated by the raw
        // XML body above.
        JSONObject updated = items(post("/api/cmdb/" + mail, "TECHNICIAN_KEY", adminKey)).getJSONObject(0);
        assertEquals("Mail server", updated.getString("type"));
        // The newline inside the description element survives the update unchanged.
        assertEquals("Line one\nline two", updated.getString("description"));
        // the input as JSON
        assertEquals("json-01", items(send("/api/cmdb?OPERATION_NAME=add&TECHNICIAN_KEY=" + adminKey, "application/json",
                "{\"ci\": [{\"name\": \"json-01\", \"type\": \"Server\"}]}".getBytes(StandardCharsets.UTF_8))).getJSONObject(0).getString("name"));

        // Each delete reply echoes the deleted id, and the second delete uses the /<id>/delete
        // path form.
        assertEquals(desk, items(call("delete", "<API version=\"1.0\"><ci><id>" + desk + "</id></ci></API>")).getJSONObject(0).getString("id"));
        assertEquals(mail, items(post("/api/cmdb/" + mail + "/delete", "TECHNICIAN_KEY", adminKey)).getJSONObject(0).getString("id"));
        // Reading and updating a deleted item both give 3008.
        assertEquals("3008", code(post("/api/cmdb/" + mail, "TECHNICIAN_KEY", adminKey)));
        assertEquals("3008", code(call("update", "<API version=\"1.0\"><ci><id>" + desk + "</id></ci></API>")));
    }

    /**
     * Builds the multipart body by hand with boundary b0: the key and operation as plain fields,
     * then the file part holding the input, closed by --b0--.
     */
    private static JSONObject upload(String fileName, byte[] content) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--b0\r\nContent-Disposition: form-data; name=\"TECHNICIAN_KEY\"\r\n\r\n" + adminKey + "\r\n"
                + "--b0\r\nContent-Disposition: form-data; name=\"OPERATION_NAME\"\r\n\r\nadd\r\n"
                + "--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
        return send("/api/cmdb", "multipart/form-data; boundary=b0", body.toByteArray());
    }

    @Test
    void theInputMayBeAnUploadedFileWithinTheSizeLimit() throws Exception {
        assertEquals("router-3", items(upload("items.xml", "<API version=\"1.0\"><ci><name>router-3</name></ci></API>".getBytes(StandardCharsets.UTF_8)))
                .getJSONObject(0).getString("name"));
        // 10 * 1024 * 1024 + 1 bytes is one byte over ten mebibytes, and it gets 3003 with the
        // file's name in the message, while the small file above passes.
        JSONObject refused = upload("big.xml", new byte[10 * 1024 * 1024 + 1]);
        assertEquals("3003", code(refused));
        assertTrue(refused.getJSONObject("result").getString("message").contains("big.xml"), refused.toString());
    }

    @Test
    void keysAndRolesDecide() throws Exception {
        String input = "<API version=\"1.0\"><ci><name>x</name></ci></API>";
        // No key gives 3005, and an unregistered key gives 3007.
        assertEquals("3005", code(post("/api/cmdb", "OPERATION_NAME", "read", "INPUT_DATA", input)));
        assertEquals("3007", code(post("/api/cmdb", "OPERATION_NAME", "read", "TECHNICIAN_KEY", "0000", "INPUT_DATA", input)));
        // The valid admin key is refused with 3003 when requestFrom marks the call as sdp_mobile.
        assertEquals("3003", code(post("/api/cmdb", "requestFrom", "sdp_mobile", "OPERATION_NAME", "read", "TECHNICIAN_KEY", adminKey, "INPUT_DATA", input)));
        // The guest key is refused with 3015 for each of the four operations.
        for (String operation : new String[]{"read", "add", "update", "delete"}) {
            assertEquals("3015", code(post("/api/cmdb", "OPERATION_NAME", operation, "TECHNICIAN_KEY", guestKey, "INPUT_DATA", input)));
        }
        // The path form of delete goes through the same role check.
        assertEquals("3015", code(post("/api/cmdb/1001/delete", "TECHNICIAN_KEY", guestKey)));
    }

    @Test
    void aKeySentAsAuthTokenGoesThroughTheRoles() throws Exception {
        String input = "<API version=\"1.0\"><ci><name>x</name></ci></API>";
        // AUTHTOKEN instead of TECHNICIAN_KEY still identifies the guest, who is refused by role
        // rather than as keyless.
        assertEquals("3015", code(post("/api/cmdb", "OPERATION_NAME", "add", "AUTHTOKEN", guestKey, "INPUT_DATA", input)));
        assertEquals("3015", code(post("/api/cmdb/1001/delete", "AUTHTOKEN", guestKey)));
        // only a logged-in session goes without a key
        assertEquals("3005", code(post("/api/cmdb", "requestFrom", "sdp_mobile", "AUTHTOKEN", "", "TECHNICIAN_KEY", guestKey, "OPERATION_NAME", "add", "INPUT_DATA", input)));
        // a logged-in session's user goes through the roles too
        String guest = TestServer.newSession("userID", 2L);
        // TestServer.post with a session and no key: the guest's session gets 3015, just like the
        // guest's key.
        assertEquals("3015", code(reply(TestServer.post("/api/cmdb", guest, null, "OPERATION_NAME", "add", "INPUT_DATA", input))));
        assertEquals("3015", code(reply(TestServer.post("/api/cmdb/1001/delete", guest, null))));
        // The admin's session adds without any key and returns the new item named x.
        assertEquals("x", items(reply(TestServer.post("/api/cmdb", TestServer.newSession("userID", 1L), null, "OPERATION_NAME", "add", "INPUT_DATA", input)))
                .getJSONObject(0).getString("name"));
    }

    @Test
    void theAPIAnswersOnlyAllowedHostsWhenEnabled() throws Exception {
        String input = "<API version=\"1.0\"/>";
        try {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ALLOWED_HOSTS", "SDPAPI", "10.1.2.3, 10.1.2.4");
            assertEquals("3015", code(call("read", input)));
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ALLOWED_HOSTS", "SDPAPI", "10.1.2.3,127.0.0.1");
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ENABLE_API", "SDPAPI", "false");
            assertEquals("3017", code(call("read", input)));
        } finally {
            // Resets both settings for the other tests whether or not the assertions passed.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ALLOWED_HOSTS", "SDPAPI", "*");
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ENABLE_API", "SDPAPI", "true");
        }
    }

    @Test
    void badInputGetsItsErrorCode() throws Exception {
        // Empty input gives 3003, unparsable or unclosed XML 3004, a ci without a name or with a
        // non-numeric id 3002, an unknown operation 3006, and format html 3014.
        assertEquals("3003", code(call("add", "")));
        assertEquals("3004", code(call("add", "name=x")));
        assertEquals("3004", code(call("add", "<API version=\"1.0\"><ci>")));
        assertEquals("3002", code(call("add", "<API version=\"1.0\"><ci><type>x</type></ci></API>")));
        assertEquals("3002", code(call("update", "<API version=\"1.0\"><ci><id>one</id></ci></API>")));
        assertEquals("3006", code(call("remove", "<API version=\"1.0\"/>")));
        assertEquals("3014", code(post("/api/cmdb", "OPERATION_NAME", "read", "TECHNICIAN_KEY", adminKey, "format", "html", "INPUT_DATA", "<API version=\"1.0\"/>")));
        // Paths other than /api/cmdb, including one that only resembles it, get a plain 404 rather
        // than an API reply.
        for (String path : new String[]{"/api/assets", "/api/apicmdb/1001"}) {
            assertEquals(404, TestServer.open(path + "?TECHNICIAN_KEY=" + adminKey, null).getResponseCode(), path);
        }
    }
}
