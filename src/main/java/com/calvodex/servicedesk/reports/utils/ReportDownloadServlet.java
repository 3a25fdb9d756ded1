/*
 * Serves a report file from a mailed download link. The token finds a ReportDownloadLink row, and
 * the file of the same name in reports/links under the program's root is sent as an attachment.
 * Only the user the link was made for gets the file, and only before its expiry time. Every failed
 * check gives the same 404 with a localized message.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The file of a download link that a report mail holds (ReportUtilities.sendDownloadableLinkMail):
 * /reports/download?token=..., for the logged-in user it was made for, until the link expires.
 */
public class ReportDownloadServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String token = req.getParameter("token");
        try {
            // With no token the lookup is skipped and link stays null.
            Row link = token == null ? null : DataAccessUtil.getInstance()
                    .get("ReportDownloadLink", new Criteria(Column.getColumn("ReportDownloadLink", "TOKEN"), token, QueryConstants.EQUAL)).getFirstRow("ReportDownloadLink");
            // This is the folder sendDownloadableLinkMail writes to, and the file there is named
            // by the token.
            File file = link == null ? null : new File(SDDataManager.getInstance().getRootDir() + "reports" + File.separator + "links", token);
            // file is null only when link is null, so the later checks never read a null row. A
            // wrong user, a past EXPIRY_TIME (milliseconds, compared with now) and a missing file
            // all get the same answer.
            if (file == null || !link.getLong("USERID").equals(ServiceDeskUtil.getInstance().getLoggedInUserID(req)) || link.getLong("EXPIRY_TIME") < System.currentTimeMillis() || !file.isFile()) {
                res.sendError(HttpServletResponse.SC_NOT_FOUND, new SDResourceBundle(req).getString("sdp.reports.linkExpired"));
                return;
            }
            String name = link.getString("FILE_NAME");
            // The type is guessed from the stored file name's extension; an unknown one gets the
            // generic binary type.
            String type = URLConnection.guessContentTypeFromName(name);
            res.setContentType(type == null ? "application/octet-stream" : type);
            // Double quotes become underscores so the name cannot end the quoted filename value
            // early.
            res.setHeader("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "_") + "\"");
            res.setContentLengthLong(file.length());
            Files.copy(file.toPath(), res.getOutputStream());
        } catch (IOException e) {
            // I/O errors pass through unchanged; any other failure is wrapped in a
            // ServletException below.
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
