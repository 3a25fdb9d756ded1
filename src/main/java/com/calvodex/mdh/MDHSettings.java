package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's help desks (HelpDesk): a multi-desk (MDH) setup has more than one, and a user may
 * use those that HelpDeskUsers maps them to.
 */
public class MDHSettings {

    private static final Logger LOGGER = Logger.getLogger(MDHSettings.class.getName());
    private static MDHSettings mdhSettings;

    private MDHSettings() {
    }

    public static synchronized MDHSettings getInstance() {
        if (mdhSettings == null) {
            mdhSettings = new MDHSettings();
        }
        return mdhSettings;
    }

    private DataObject getHelpdesks(Criteria criteria) throws DataAccessException {
        return DataAccessUtil.getInstance().get("HelpDesk", criteria);
    }

    /** True when more than one help desk is set up. */
    public boolean isMDHSetup() {
        try {
            return getHelpdesks(null).size("HelpDesk") > 1;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Cannot read the help desks", e);
            return false;
        }
    }

    /** The help desk marked default, or null. */
    public Long getDefaultHelpdeskId() {
        try {
            Row row = getHelpdesks(new Criteria(Column.getColumn("HelpDesk", "IS_DEFAULT"), Boolean.TRUE, QueryConstants.EQUAL)).getFirstRow("HelpDesk");
            return row == null ? null : row.getLong("HELPDESKID");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Cannot read the default help desk", e);
            return null;
        }
    }

    public boolean isDefaultHelpdesk(Long helpdeskId) {
        return helpdeskId != null && helpdeskId.equals(getDefaultHelpdeskId());
    }

    /** True when the current help desk is an IT help desk. */
    public boolean isITHelpdesk() throws DataAccessException {
        Long helpdeskId = MDHThreadLocal.getHelpdesk() == null ? getDefaultHelpdeskId() : MDHThreadLocal.getHelpdesk();
        Row row = getHelpdesks(new Criteria(Column.getColumn("HelpDesk", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL)).getFirstRow("HelpDesk");
        return row != null && "IT".equals(row.getString("HELPDESK_TYPE"));
    }

    /** True when the current user may use the current help desk (the default one when none is bound). */
    public boolean isUserAuthorizedForPortal() {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Long helpdeskId = MDHThreadLocal.getHelpdesk() == null ? getDefaultHelpdeskId() : MDHThreadLocal.getHelpdesk();
        if (userId == null || helpdeskId == null) {
            return false;
        }
        try {
            Criteria cri = new Criteria(Column.getColumn("HelpDeskUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("HelpDeskUsers", "USERID"), userId, QueryConstants.EQUAL));
            return DataAccessUtil.getInstance().get("HelpDeskUsers", cri).containsTable("HelpDeskUsers");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Cannot read the help desk users", e);
            return false;
        }
    }

    public boolean isAssetBuild() {
        return ServiceDeskUtil.getInstance().isAssetBuild();
    }

    /** The rows of every help desk that the query selects. */
    public DataObject getAllHelpdeskData(SelectQuery query) throws DataAccessException {
        return DataAccessUtil.getInstance().get(query);
    }

    /** The rows of every help desk that match the criteria. */
    public DataObject getAllHelpdeskData(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccessUtil.getInstance().get(tableName, criteria);
    }

    /** Adds rows as they are, whichever help desk they name. */
    public DataObject addAllHelpdeskData(DataObject dataObject) throws DataAccessException {
        return DataAccessUtil.getInstance().add(dataObject);
    }
}
