package com.calvodex.servicedesk.v3api.utils;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Replies of the v3 API.
 */
public final class SDPAPIUtil {

    private SDPAPIUtil() {
    }

    /**
     * Writes the reply of a failed v3 call: HTTP 400 with the JSON body
     * {"response_status":{"status":"failed","status_code":code,"message":message, ...details}}.
     */
    public static void writeFailureResponse(HttpServletResponse response, int statusCode, String message, JSONObject details) throws IOException {
        JSONObject status = details == null ? new JSONObject() : new JSONObject(details.toString());
        status.put("status", "failed");
        status.put("status_code", statusCode);
        status.put("message", message);
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(new JSONObject().put("response_status", status).toString());
    }
}
