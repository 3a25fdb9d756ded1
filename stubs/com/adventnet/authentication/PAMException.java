/* Stand-in for the authentication framework (com.adventnet.authentication): a login that the
 * account data refuses. */
package com.adventnet.authentication;

import javax.security.auth.login.LoginException;

public class PAMException extends LoginException {

    public PAMException(String message) {
        super(message);
    }
}
