/* Stand-in for the Active Directory framework's domain handler: a Windows domain's details from
 * the DomainInfo table, and LDAP connections (UnboundID LDAP SDK) to its domain controller. */
package com.calvodex.ads.fw.common.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public final class ADSDomainHandler {

    private ADSDomainHandler() {
    }

    /**
     * DOMAIN_NAME, DOMAIN_CONTROLLER (ldap:// or ldaps:// URL), DEFAULT_NAMING_CONTEXT and
     * the search account BIND_DN/BIND_PASSWORD (absent = anonymous) of the domain.
     */
    public static JSONObject getDomainDetails(String domainName) throws Exception {
        Row row = ((Persistence) BeanUtil.lookup("Persistence"))
                .get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false))
                .getFirstRow("DomainInfo");
        if (row == null) {
            throw new IllegalArgumentException("No such domain: " + domainName);
        }
        return new JSONObject().put("DOMAIN_NAME", row.get("DOMAINNAME"))
                .put("DOMAIN_CONTROLLER", row.get("DOMAINCONTROLLER")).put("DEFAULT_NAMING_CONTEXT", row.get("DEFAULT_NAMING_CONTEXT"))
                .putOpt("BIND_DN", row.get("BIND_DN")).putOpt("BIND_PASSWORD", row.get("BIND_PASSWORD"));
    }

    /** A connection to the domain controller, bound as the domain's search account. */
    public static LDAPConnection getConnection(JSONObject domainDetails) throws LDAPException {
        LDAPURL url = new LDAPURL(domainDetails.getString("DOMAIN_CONTROLLER"));
        LDAPConnection con = "ldaps".equals(url.getScheme())
                ? new LDAPConnection(SSLSocketFactory.getDefault(), url.getHost(), url.getPort())
                : new LDAPConnection(url.getHost(), url.getPort());
        if (domainDetails.has("BIND_DN")) {
            try {
                con.bind(domainDetails.getString("BIND_DN"), domainDetails.getString("BIND_PASSWORD"));
            } catch (LDAPException e) {
                con.close();
                throw e;
            }
        }
        return con;
    }

    /** The user's entry (by sAMAccountName) under the domain's naming context, or null. */
    public static SearchResultEntry getUserEntry(LDAPConnection con, JSONObject domainDetails, String userName, String... attributes) throws LDAPException {
        Filter filter = Filter.createANDFilter(Filter.createEqualityFilter("objectClass", "user"), Filter.createEqualityFilter("sAMAccountName", userName));
        SearchResult result = con.search(domainDetails.getString("DEFAULT_NAMING_CONTEXT"), SearchScope.SUB, filter, attributes);
        return result.getEntryCount() == 1 ? result.getSearchEntries().get(0) : null;
    }
}
