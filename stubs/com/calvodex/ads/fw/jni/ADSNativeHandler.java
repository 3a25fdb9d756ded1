/* Stand-in for the Active Directory framework's native (NTLM) handler: the user's password is
 * checked by an LDAP bind to the domain controller, refused, as NTLM is, for members of the
 * "Protected Users" group; AD queries are LDAP searches there (UnboundID LDAP SDK). */
package com.calvodex.ads.fw.jni;

import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ADSNativeHandler {

    private ADSNativeHandler() {
    }

    /** IsAuthenticated ("true"/"false") and Status of the user's login to the first domain given. */
    public static Properties DomainUserADAuth(Object unused, JSONArray domains, String userName, String password, Object unusedToo) {
        Properties status = new Properties();
        status.setProperty("IsAuthenticated", "false");
        if (password == null || password.isEmpty()) {
            status.setProperty("Status", "Empty password");
            return status;
        }
        JSONObject domain = domains.getJSONObject(0);
        try (LDAPConnection con = ADSDomainHandler.getConnection(domain)) {
            SearchResultEntry user = ADSDomainHandler.getUserEntry(con, domain, userName, "memberOf");
            if (user == null) {
                status.setProperty("Status", "No such user");
                return status;
            }
            for (String group : user.getAttributeValues("memberOf") == null ? new String[0] : user.getAttributeValues("memberOf")) {
                if ("Protected Users".equalsIgnoreCase(new DN(group).getRDN().getAttributeValues()[0])) {
                    status.setProperty("Status", "NTLM is not allowed for members of Protected Users");
                    return status;
                }
            }
            con.bind(user.getDN(), password);
            status.setProperty("IsAuthenticated", "true");
            status.setProperty("Status", "Authenticated");
        } catch (LDAPException e) {
            status.setProperty("Status", e.getResultCode().getName());
        }
        return status;
    }

    /** One Properties per entry found, each asked attribute mapped to the ArrayList of its values. */
    public static ArrayList<Properties> executeADQuery(String domainName, String[] attributes, String filter, String baseDN) throws Exception {
        JSONObject domain = ADSDomainHandler.getDomainDetails(domainName);
        ArrayList<Properties> entries = new ArrayList<>();
        try (LDAPConnection con = ADSDomainHandler.getConnection(domain)) {
            for (SearchResultEntry entry : con.search(baseDN, SearchScope.SUB, filter, attributes).getSearchEntries()) {
                Properties values = new Properties();
                for (String attribute : attributes) {
                    if (entry.getAttributeValues(attribute) != null) {
                        values.put(attribute, new ArrayList<>(Arrays.asList(entry.getAttributeValues(attribute))));
                    }
                }
                entries.add(values);
            }
        }
        return entries;
    }
}
