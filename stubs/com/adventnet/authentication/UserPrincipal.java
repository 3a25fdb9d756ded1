/* Stand-in for the authentication framework (com.adventnet.authentication): the principal of a
 * logged-in user, named by the login name. */
package com.adventnet.authentication;

import java.security.Principal;
import java.util.Objects;

public class UserPrincipal implements Principal {

    private final String name;

    public UserPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserPrincipal && Objects.equals(name, ((UserPrincipal) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "UserPrincipal[" + name + "]";
    }
}
