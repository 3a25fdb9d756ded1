/*
 * Finds one domain user by sAMAccountName under the domain's default naming context and stores
 * that user with one add call. The user, contact, portal and login rows are gathered in a single
 * DataObject. Each child row takes its id from a row created earlier in the same object, so the
 * rows are built parent first. The value helper reads the first value of a directory attribute
 * from the Properties the query returns, where each attribute holds a list.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.unboundid.ldap.sdk.Filter;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

/**
 * Imports users of a Windows domain (Active Directory) into the program.
 */
public class ADImporter {

    private static final Logger LOGGER = Logger.getLogger(ADImporter.class.getName());
    /**
     * The attributes the query returns; value() can read only these, so any new attribute read
     * below must also be added here.
     */
    private static final String[] USER_ATTRIBUTES = {"sAMAccountName", "givenName", "sn", "mail", "distinguishedName"};
    /** The default account and password profiles. */
    private static final Long DEFAULT_PROFILE_ID = 2L;

    /**
     * Adds the domain user with this login name: the user (AaaUser, SDUser with the user's DN, a
     * portal user, the mail address) and, with addLogin, an enabled login in the domain with an account for the
     * System service, whose random local password is never told (the user logs in with the
     * domain password). Returns the login name stored: the user's sAMAccountName. The
     * organisational unit and session are not needed for a single user.
     */
    public String importSelectedUsers(String domainName, Long organizationalUnitId, String loginName, HttpSession session, boolean addLogin) throws Exception {
        String baseDN = ADSDomainHandler.getDomainDetails(domainName).getString("DEFAULT_NAMING_CONTEXT");
        // encodeValue escapes filter characters such as *, ( and ) in the login name, so the name
        // matches one account literally instead of changing the filter.
        String filter = "(&(objectClass=user)(sAMAccountName=" + Filter.encodeValue(loginName) + "))";
        List<Properties> found = ADSNativeHandler.executeADQuery(domainName, USER_ATTRIBUTES, filter, baseDN);
        // No match or several matches throw here, before any row is built or written.
        if (found.size() != 1) {
            throw new IllegalArgumentException("The domain " + domainName + " has no single user " + loginName);
        }
        Properties adUser = found.get(0);
        // The name stored for the login and returned to the caller is the directory's value, not
        // the loginName argument.
        String samAccountName = value(adUser, "sAMAccountName");
        DataAccessUtil dau = DataAccessUtil.getInstance();
        DataObject rows = dau.constructDataObject();

        Row user = new Row("AaaUser");
        // A user without givenName gets the account name as first name; LAST_NAME stays null when
        // sn is missing.
        user.set("FIRST_NAME", value(adUser, "givenName") == null ? samAccountName : value(adUser, "givenName"));
        user.set("LAST_NAME", value(adUser, "sn"));
        user.set("CREATEDTIME", System.currentTimeMillis());
        rows.addRow(user);
        Row sdUser = new Row("SDUser");
        sdUser.set("USERID", user.get("USER_ID"));
        sdUser.set("USER_DN", value(adUser, "distinguishedName"));
        rows.addRow(sdUser);
        // Contact rows are added only when the directory gives a mail address.
        if (value(adUser, "mail") != null) {
            Row contact = new Row("AaaContactInfo");
            contact.set("EMAILID", value(adUser, "mail"));
            rows.addRow(contact);
            Row userContact = new Row("AaaUserContactInfo");
            userContact.set("USER_ID", user.get("USER_ID"));
            userContact.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
            rows.addRow(userContact);
        }
        Row portalUser = new Row("PortalUsers");
        portalUser.set("USERID", user.get("USER_ID"));
        rows.addRow(portalUser);
        if (addLogin) {
            Row login = new Row("AaaLogin");
            login.set("USER_ID", user.get("USER_ID"));
            login.set("NAME", samAccountName);
            login.set("DOMAINNAME", domainName);
            rows.addRow(login);
            Row status = new Row("AaaUserStatus");
            status.set("USER_ID", user.get("USER_ID"));
            status.set("STATUS", "ACTIVE");
            status.set("UPDATEDTIME", System.currentTimeMillis());
            rows.addRow(status);
            Row account = new Row("AaaAccount");
            account.set("LOGIN_ID", login.get("LOGIN_ID"));
            // The account belongs to the service named System, looked up at import time.
            account.set("SERVICE_ID", dau.get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), "System", QueryConstants.EQUAL))
                    .getFirstValue("AaaService", "SERVICE_ID"));
            account.set("ACCOUNTPROFILE_ID", DEFAULT_PROFILE_ID);
            account.set("CREATEDTIME", System.currentTimeMillis());
            rows.addRow(account);
            Row password = new Row("AaaPassword");
            password.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
            password.set("PASSWDPROFILE_ID", DEFAULT_PROFILE_ID);
            // 24 random bytes give a 32-character Base64 password, set through AuthUtil and never
            // returned or logged.
            byte[] secret = new byte[24];
            new SecureRandom().nextBytes(secret);
            AuthUtil.setPassword(password, Base64.getEncoder().encodeToString(secret));
            rows.addRow(password);
            Row passwordStatus = new Row("AaaPasswordStatus");
            passwordStatus.set("PASSWORD_ID", password.get("PASSWORD_ID"));
            passwordStatus.set("STATUS", "ACTIVE");
            rows.addRow(passwordStatus);
        }
        // All rows of this call are stored by this one add; if an earlier step throws, nothing is
        // written.
        dau.add(rows);
        LOGGER.log(Level.INFO, "Imported the user {0} of the domain {1}", new Object[]{samAccountName, domainName});
        return samAccountName;
    }

    private static String value(Properties adUser, String attribute) {
        // Each attribute holds a list of values; an absent or empty list gives null, otherwise the
        // first element is returned as a String.
        ArrayList<?> values = (ArrayList<?>) adUser.get(attribute);
        return values == null || values.isEmpty() ? null : (String) values.get(0);
    }
}
