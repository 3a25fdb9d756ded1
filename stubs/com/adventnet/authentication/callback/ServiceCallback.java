/* Stand-in for the authentication framework's callbacks: asks the callback handler for the
 * service (AaaService.NAME) the login is for. */
package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;

public class ServiceCallback implements Callback {

    private String serviceName;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
