package com.calvodex.servicedesk.reports.apifw.utils;

import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The API path of the report pages: a request of it describes its report as previousConfig JSON
 * (the report definition of CoreReportDesigner), a module of it is marked IS_API_SUPPORTED. Its
 * reports run on the same report engine as the others.
 */
public class APIReportUtil {

    private static APIReportUtil apiReportUtil;

    private APIReportUtil() {
    }

    public static synchronized APIReportUtil getInstance() {
        if (apiReportUtil == null) {
            apiReportUtil = new APIReportUtil();
        }
        return apiReportUtil;
    }

    public boolean isAPISupported(HttpServletRequest req) {
        return req.getParameter("previousConfig") != null;
    }

    public boolean isAPISupported(Long moduleId) throws Exception {
        return ReportUtil.getInstance().isAPISupportedModuleById(moduleId);
    }

    /**
     * The entity's list response: list_info (total_count when get_total_count, start_index) and
     * the counts asked for in fields_required ("field:count") over the entity's rows.
     */
    public JSONObject getMergedResponseObject(JSONObject input, String entityName, Long userId, boolean isArchived, int rowCount, boolean withRows) throws Exception {
        Entity entity = Entity.getByName(entityName);
        long total = ((Number) ReportUtil.executeQuery("SELECT COUNT(*) FROM " + ReportUtil.quote(entity.getTableName()), new ArrayList<>()).get(0)[0]).longValue();
        JSONObject response = new JSONObject();
        JSONObject listInfo = new JSONObject().put("start_index", input.optInt("start_index", 1));
        if (input.optBoolean("get_total_count")) {
            listInfo.put("total_count", total);
        }
        response.put("list_info", listInfo);
        JSONArray fields = input.optJSONArray("fields_required");
        JSONObject counts = new JSONObject();
        for (int i = 0; fields != null && i < fields.length(); i++) {
            if (fields.getString(i).endsWith(":count")) {
                counts.put(fields.getString(i), total);
            }
        }
        return response.put(entityName, new JSONArray().put(counts));
    }
}
