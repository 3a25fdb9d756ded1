/*
 * Handles a custom report page request. It reads the user's report permissions and passes them,
 * with the module parameter, locale, logged-in user, form and resource bundle, to
 * ReportRequestHandler. It then maps the forward name that handler returns.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The custom report pages: the operation of the "module" parameter, done by ReportRequestHandler
 * for the logged-in user with the user's report permissions.
 */
public class CustomReportHandler {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
        SDAuthorizationUtil auth = ServiceDeskUtil.getSDAuthorizationUtil();
        // ModifyReports is read once and passed both as the modify flag and as the final argument.
        Boolean canModify = auth.isUserPermitted(req, "ModifyReports");
        String forward = new ReportRequestHandler().handleRequest(req.getParameter("module"), ResourcesUtil.getInstance().getLocale(req), ServiceDeskUtil.getInstance().getLoggedInUserID(req),
                req, res, (CustomReportHandlerForm) form, ResourcesUtil.getInstance().getResourceBundle(req), auth.isUserPermitted(req, "ViewReports"), auth.isUserPermitted(req, "CreateReports"),
                canModify, auth.isUserPermitted(req, "DeleteReports"), canModify);
        // A null forward name yields a null forward instead of a lookup.
        return forward == null ? null : mapping.findForward(forward);
    }
}
