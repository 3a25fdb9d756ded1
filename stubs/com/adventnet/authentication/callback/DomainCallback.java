/* Stand-in for the authentication framework's callbacks: asks the callback handler for the
 * domain the login name belongs to (null when none was given). */
package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;

public class DomainCallback implements Callback {

    private String domainName;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
}
