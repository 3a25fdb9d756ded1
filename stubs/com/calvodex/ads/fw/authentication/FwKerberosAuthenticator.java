/* Stand-in for the Active Directory framework's Kerberos login: instead of asking the domain's
 * KDC for a ticket, the user's password is checked by an LDAP bind to the domain controller
 * (UnboundID LDAP SDK). */
package com.calvodex.ads.fw.authentication;

import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResultEntry;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.json.JSONObject;

public final class FwKerberosAuthenticator {

    private FwKerberosAuthenticator() {
    }

    /** Returns when the password is right; throws LoginException otherwise. */
    public static void doKerberosAuthentication(String domainName, String userName, String password) throws LoginException {
        if (password == null || password.isEmpty()) {
            throw new FailedLoginException("Empty password");
        }
        try {
            JSONObject domain = ADSDomainHandler.getDomainDetails(domainName);
            try (LDAPConnection con = ADSDomainHandler.getConnection(domain)) {
                SearchResultEntry user = ADSDomainHandler.getUserEntry(con, domain, userName);
                if (user == null) {
                    throw new FailedLoginException("No such user");
                }
                con.bind(user.getDN(), password);
            }
        } catch (LoginException e) {
            throw e;
        } catch (Exception e) {
            throw (LoginException) new FailedLoginException("Kerberos authentication failed: " + e.getMessage()).initCause(e);
        }
    }
}
