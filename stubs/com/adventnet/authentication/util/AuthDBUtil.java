/* Stand-in for the authentication framework's account lookup (util.AuthDBUtil): a login's
 * account for a service, with its user, password, profiles, password status and bad-login rows,
 * read from the Aaa* tables through the Persistence bean. */
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

public final class AuthDBUtil {

    /** base table, joined table, base column, joined column, join type (2 inner, 1 left). */
    private static final String[][] ACCOUNT_JOINS = {
        {"AaaLogin", "AaaUser", "USER_ID", "USER_ID", "2"},
        {"AaaLogin", "AaaAccount", "LOGIN_ID", "LOGIN_ID", "2"},
        {"AaaAccount", "AaaService", "SERVICE_ID", "SERVICE_ID", "2"},
        {"AaaAccount", "AaaAccAdminProfile", "ACCOUNTPROFILE_ID", "ACCOUNTPROFILE_ID", "1"},
        {"AaaAccount", "AaaPassword", "ACCOUNT_ID", "ACCOUNT_ID", "1"},
        {"AaaPassword", "AaaPasswordProfile", "PASSWDPROFILE_ID", "PASSWDPROFILE_ID", "1"},
        {"AaaPassword", "AaaPasswordStatus", "PASSWORD_ID", "PASSWORD_ID", "1"},
        {"AaaAccount", "AaaAccBadLoginStatus", "ACCOUNT_ID", "ACCOUNT_ID", "1"},
    };

    private AuthDBUtil() {
    }

    static Persistence getPersistence() throws DataAccessException {
        try {
            return (Persistence) BeanUtil.lookup("Persistence");
        } catch (Exception e) {
            throw new DataAccessException("The Persistence bean is not available", e);
        }
    }

    /**
     * The account of the login (name, and domain without regard to case; null or "-" = none) for
     * the service (null = any). Empty when there is no such account.
     */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        for (String[] j : ACCOUNT_JOINS) {
            sq.addJoin(new Join(j[0], j[1], new String[]{j[2]}, new String[]{j[3]}, Integer.parseInt(j[4])));
            sq.addSelectColumn(Column.getColumn(j[1], "*"));
        }
        Criteria cri = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName == null ? "-" : domainName, QueryConstants.EQUAL, false));
        if (serviceName != null) {
            cri = cri.and(new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, QueryConstants.EQUAL));
        }
        sq.setCriteria(cri);
        return getPersistence().get(sq);
    }
}
