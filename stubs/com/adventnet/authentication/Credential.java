/* Stand-in for the authentication framework's credential (com.adventnet.authentication): what an
 * authenticated user holds, here the names of the user's roles. */
package com.adventnet.authentication;

import java.util.ArrayList;
import java.util.List;

public class Credential {

    private List<String> roles = new ArrayList<>();

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}
