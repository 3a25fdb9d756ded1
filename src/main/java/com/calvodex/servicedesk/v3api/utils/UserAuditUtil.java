package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The user audit: who did what, with which outcome (table UserAudit).
 */
public class UserAuditUtil {

    private static UserAuditUtil userAuditUtil;

    private UserAuditUtil() {
    }

    public static synchronized UserAuditUtil getInstance() {
        if (userAuditUtil == null) {
            userAuditUtil = new UserAuditUtil();
        }
        return userAuditUtil;
    }

    /**
     * Writes one entry from the record's userId (Long or its text), module, sub_module, action,
     * name (the details), status_code, userAgent and isAdminEntity; the time and the request's
     * client address are added.
     */
    public void addUserAuditLogs(JSONObject record, HttpServletRequest request) throws DataAccessException {
        Row row = new Row("UserAudit");
        Object userId = record.opt("userId");
        row.set("USERID", userId == null ? null : Long.valueOf(userId.toString()));
        row.set("MODULE", record.optString("module", null));
        row.set("SUB_MODULE", record.optString("sub_module", null));
        row.set("ACTION", record.optString("action", null));
        row.set("NAME", record.optString("name", null));
        row.set("STATUS_CODE", record.optString("status_code", null));
        row.set("USER_AGENT", record.optString("userAgent", null));
        row.set("IS_ADMIN_ENTITY", record.optBoolean("isAdminEntity"));
        row.set("CLIENT_IP", request == null ? null : request.getRemoteAddr());
        row.set("AUDITTIME", System.currentTimeMillis());
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
    }
}
