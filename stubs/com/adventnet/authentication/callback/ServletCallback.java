/* Stand-in for the authentication framework's callbacks: asks the callback handler for the HTTP
 * request that carries the login. */
package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

public class ServletCallback implements Callback {

    private HttpServletRequest request;

    public HttpServletRequest getHttpServletRequest() {
        return request;
    }

    public void setHttpServletRequest(HttpServletRequest request) {
        this.request = request;
    }
}
