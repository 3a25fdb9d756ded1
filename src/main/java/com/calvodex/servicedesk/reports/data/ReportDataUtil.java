/*
 * Reads and changes saved reports, report folders and GlobalConfig-backed report settings through
 * DataAccessUtil and GlobalConfigUtil. Each fetched Row is copied into a RowMap keyed by column
 * name. Reports are ordered by DISPLAY_ORDER then REPORTID, and folders by FOLDERID. isVisible
 * lets a user see rows that are public or that the user owns. getReportFolderDetails first
 * collects the visible folders, then attaches each visible report to its folder's "REPORTS" list,
 * and getFolderJSON turns that map into JSON. Deleting a folder or a report also clears the
 * matching per-user "_reportId" properties in ReportUtil.
 */
package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.utils.RowMap;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The saved reports and their folders. A user sees the public folders and reports and the own
 * ones; report configuration parameters are kept in GlobalConfig.
 */
public class ReportDataUtil {

    private static ReportDataUtil reportDataUtil;

    private ReportDataUtil() {
    }

    /**
     * Creates the single shared instance lazily. The method is synchronized so that concurrent
     * first calls create only one.
     */
    public static synchronized ReportDataUtil getInstance() {
        if (reportDataUtil == null) {
            reportDataUtil = new ReportDataUtil();
        }
        return reportDataUtil;
    }

    /**
     * GlobalConfigUtil takes the parameter first and the category second, the reverse of this
     * method's argument order.
     */
    public String getReportConfigParamValue(String category, String parameter) throws DataAccessException {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }

    /**
     * Always returns true. A failure surfaces as the thrown DataAccessException instead.
     */
    public boolean updateReportConfigParamValue(String category, String parameter, String value) throws DataAccessException {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, value);
        return true;
    }

    /** Every saved report by its id: the CustomReport_Details columns (REPORT_NAME, REPORT_TITLE, MODULE_ID, REPORTTYPE_ID, ...). */
    public LinkedHashMap<Long, RowMap<String, Object>> getReports() throws DataAccessException {
        // Selects every column of every saved report, with no criteria.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
        sq.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
        // Sorts ascending by DISPLAY_ORDER and breaks ties by REPORTID, so the order is fixed from
        // one call to the next.
        sq.addSortColumn(new SortColumn(Column.getColumn("CustomReport_Details", "DISPLAY_ORDER"), true));
        sq.addSortColumn(new SortColumn(Column.getColumn("CustomReport_Details", "REPORTID"), true));
        // A LinkedHashMap keeps the query's sort order when callers iterate over the values.
        LinkedHashMap<Long, RowMap<String, Object>> reports = new LinkedHashMap<>();
        for (Iterator<Row> it = DataAccessUtil.getInstance().get(sq).getRows("CustomReport_Details"); it.hasNext(); ) {
            RowMap<String, Object> report = toRowMap(it.next());
            reports.put(report.getLong("REPORTID"), report);
        }
        return reports;
    }

    /**
     * Copies every column of the row into a new map, so callers can add keys such as "REPORTS"
     * without touching the Row.
     */
    private static RowMap<String, Object> toRowMap(Row row) {
        RowMap<String, Object> map = new RowMap<>();
        for (String column : row.getColumns()) {
            map.put(column, row.get(column));
        }
        return map;
    }

    private static boolean isVisible(RowMap<String, Object> row, Long userId) {
        // && binds tighter than ||, so the row is visible when IS_PUBLIC is exactly Boolean.TRUE,
        // or when a non-null userId equals OWNERID. A null userId therefore sees only public rows.
        return Boolean.TRUE.equals(row.get("IS_PUBLIC")) || userId != null && userId.equals(row.getLong("OWNERID"));
    }

    private List<RowMap<String, Object>> getFolders() throws DataAccessException {
        // A null criteria fetches every folder row. The rows are then sorted in memory ascending
        // by FOLDERID.
        DataObject folders = DataAccessUtil.getInstance().get("ReportFolder", null);
        folders.sortRows("ReportFolder", new SortColumn[]{new SortColumn(Column.getColumn("ReportFolder", "FOLDERID"), true)});
        List<RowMap<String, Object>> list = new ArrayList<>();
        for (Iterator<Row> it = folders.getRows("ReportFolder"); it.hasNext(); ) {
            list.add(toRowMap(it.next()));
        }
        return list;
    }

    /** The names of the folders given by id (every folder for null), by id. */
    public HashMap<String, String> getFolderNames(String[] folderIds) throws DataAccessException {
        // A null array means no filter. Otherwise each folder's FOLDERID is compared as a string
        // against the given ids.
        List<String> ids = folderIds == null ? null : java.util.Arrays.asList(folderIds);
        // Declared as HashMap but built as a LinkedHashMap, so the names keep FOLDERID order.
        HashMap<String, String> names = new LinkedHashMap<>();
        for (RowMap<String, Object> folder : getFolders()) {
            if (ids == null || ids.contains(folder.getString("FOLDERID"))) {
                names.put(folder.getString("FOLDERID"), folder.getString("FOLDERNAME"));
            }
        }
        return names;
    }

    /** The names of the folders the user sees (public and own), by id. */
    public HashMap<String, String> getFolderNames(Long userId) throws DataAccessException {
        return getFolderNames(userId, true);
    }

    /** The names of the user's own folders, and of the public ones when withPublic, by id. */
    public HashMap<String, String> getFolderNames(Long userId, boolean withPublic) throws DataAccessException {
        HashMap<String, String> names = new LinkedHashMap<>();
        for (RowMap<String, Object> folder : getFolders()) {
            // Without public folders, only folders that userId owns are kept. Here userId must be
            // non-null, because equals is called on it.
            if (withPublic ? isVisible(folder, userId) : userId.equals(folder.getLong("OWNERID"))) {
                names.put(folder.getString("FOLDERID"), folder.getString("FOLDERNAME"));
            }
        }
        return names;
    }

    /**
     * The folders the user sees (only folderId's when given), by id, each with its REPORTS: the
     * reports the user sees, of the report type of view when view is a type id.
     */
    public HashMap<Long, RowMap<String, Object>> getReportFolderDetails(String view, Long folderId, Long userId) throws DataAccessException {
        // First pass: keep the visible folders, optionally only the one matching folderId. Each
        // kept folder gets an empty REPORTS list so that reports can be appended in the second
        // pass.
        LinkedHashMap<Long, RowMap<String, Object>> folders = new LinkedHashMap<>();
        for (RowMap<String, Object> folder : getFolders()) {
            if (isVisible(folder, userId) && (folderId == null || folderId.equals(folder.getLong("FOLDERID")))) {
                folder.put("REPORTS", new ArrayList<RowMap<String, Object>>());
                folders.put(folder.getLong("FOLDERID"), folder);
            }
        }
        // Second pass over all reports in DISPLAY_ORDER/REPORTID order. A report whose folder was
        // not kept finds no entry and is skipped.
        for (RowMap<String, Object> report : getReports().values()) {
            RowMap<String, Object> folder = folders.get(report.getLong("FOLDERID"));
            // A report also needs its own visibility, so another user's private report stays
            // hidden inside a public folder. A null or non-numeric view keeps every type. A view
            // of "2" keeps only reports whose REPORTTYPE_ID string is "2".
            if (folder != null && isVisible(report, userId) && (view == null || !view.matches("\\d+") || view.equals(report.getString("REPORTTYPE_ID")))) {
                ((List<RowMap<String, Object>>) folder.get("REPORTS")).add(report);
            }
        }
        return folders;
    }

    /** The folders the user sees with their reports: {folders: [{id, name, description, reports: [{id, name, type}]}]}. */
    public JSONObject getFolderJSON(Long userId) throws DataAccessException {
        // Folders appear in FOLDERID order, and the reports inside each folder in the order
        // getReportFolderDetails appended them.
        JSONArray folders = new JSONArray();
        for (RowMap<String, Object> folder : getReportFolderDetails(null, null, userId).values()) {
            JSONArray reports = new JSONArray();
            for (RowMap<String, Object> report : (List<RowMap<String, Object>>) folder.get("REPORTS")) {
                reports.put(new JSONObject().put("id", report.get("REPORTID")).put("name", report.get("REPORT_NAME")).put("type", report.get("REPORTTYPE_ID")));
            }
            // The description is read with getString while id and name are put as their raw
            // values.
            folders.put(new JSONObject().put("id", folder.get("FOLDERID")).put("name", folder.get("FOLDERNAME"))
                    .put("description", folder.getString("DESCRIPTION")).put("reports", reports));
        }
        return new JSONObject().put("folders", folders);
    }

    /** Makes a folder of folder_name, folder_desc and ispublic; the body is "success_" and its id. */
    public void createReportFolder(HttpServletRequest req, HttpServletResponse res, Long userId) throws Exception {
        String name = req.getParameter("folder_name");
        PrintWriter pout = res.getWriter();
        // Rejects a blank name, and also a trimmed name that equals the name of any existing
        // folder, including other users' private folders. On rejection the response body is the
        // localized message instead of "success_".
        if (name == null || name.trim().isEmpty() || getFolderNames((String[]) null).containsValue(name.trim())) {
            pout.print(new SDResourceBundle(userId).getString(name == null || name.trim().isEmpty() ? "sdp.reports.folderNameNeeded" : "sdp.reports.folderExists"));
        } else {
            Row row = new Row("ReportFolder");
            row.set("FOLDERNAME", name.trim());
            row.set("DESCRIPTION", req.getParameter("folder_desc"));
            row.set("OWNERID", userId);
            // A folder is public unless ispublic is exactly "false", so a missing parameter makes
            // it public.
            row.set("IS_PUBLIC", !"false".equals(req.getParameter("ispublic")));
            DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
            dataObject.addRow(row);
            DataAccessUtil.getInstance().add(dataObject);
            // Prints whatever FOLDERID the row holds after the add.
            pout.print("success_" + row.get("FOLDERID"));
        }
        pout.close();
    }

    /** Renames the folder folderId (folder_name, folder_desc); another's folder only with canModify. */
    public void updateReportFolder(HttpServletRequest req, Long userId, Boolean canModify) throws Exception {
        // Throws before anything changes when the folder is missing or the user may not modify it.
        Row row = getOwnFolder(req, userId, canModify);
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        // A blank or missing folder_name leaves the name as it is. folder_desc, when present, is
        // stored even if empty.
        if (req.getParameter("folder_name") != null && !req.getParameter("folder_name").trim().isEmpty()) {
            row.set("FOLDERNAME", req.getParameter("folder_name").trim());
        }
        if (req.getParameter("folder_desc") != null) {
            row.set("DESCRIPTION", req.getParameter("folder_desc"));
        }
        dataObject.updateRow(row);
        DataAccessUtil.getInstance().update(dataObject);
    }

    /** Deletes the folder folderId with its reports; no user's _reportId names them then. */
    public void deleteReportFolder(HttpServletRequest req, Long userId) throws Exception {
        // Passes TRUE, so another user's public folder can be deleted as well as the user's own
        // folders.
        Row row = getOwnFolder(req, userId, Boolean.TRUE);
        // The ids of reports in this folder are gathered before the delete, so that the user
        // properties naming them can be cleared afterwards.
        List<Object> reports = new ArrayList<>();
        for (RowMap<String, Object> report : getReports().values()) {
            if (row.get("FOLDERID").equals(report.get("FOLDERID"))) {
                reports.add(report.get("REPORTID"));
            }
        }
        // Deletes the ReportFolder rows whose FOLDERID equals this folder's id.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ReportFolder", "FOLDERID"), row.get("FOLDERID"), QueryConstants.EQUAL));
        ReportUtil.getInstance().removeUserProperties("_reportId", reports);
    }

    private Row getOwnFolder(HttpServletRequest req, Long userId, Boolean canModify) throws Exception {
        // Long.valueOf throws NumberFormatException when folderId is missing or not a number.
        Row row = ReportUtil.getInstance().getFolderRow(Long.valueOf(req.getParameter("folderId")));
        // Throws when the folder does not exist, or when the user is not the owner and not both
        // canModify and IS_PUBLIC hold.
        if (row == null || !userId.equals(row.getLong("OWNERID")) && !(canModify && Boolean.TRUE.equals(row.getBoolean("IS_PUBLIC")))) {
            throw new ReportException(new SDResourceBundle(userId).getString("sdp.reports.notAllowed"), ReportException.ERRORCODE_NOT_ALLOWED_GENERATION);
        }
        return row;
    }

    /**
     * Deletes the report when ReportUtil.canDeleteOrScheduleReport allows (no user's _reportId
     * names it then); the body is "true" or "false".
     */
    public void deleteReport(PrintWriter pout, Long reportId, Long userId) throws Exception {
        // The delete and the property cleanup run only when ReportUtil allows them.
        boolean allowed = ReportUtil.getInstance().canDeleteOrScheduleReport(reportId, userId, Boolean.TRUE);
        if (allowed) {
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL));
            ReportUtil.getInstance().removeUserProperties("_reportId", List.of(reportId));
        }
        // The body is "true" or "false", matching whether the delete ran.
        pout.print(allowed);
        pout.close();
    }
}
