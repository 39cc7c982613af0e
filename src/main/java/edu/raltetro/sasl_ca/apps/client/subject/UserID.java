package edu.raltetro.sasl_ca.apps.client.subject;

import java.security.Principal;

/**
 * A user name as a Principal; two UserIDs are equal when their names are.
 */
public class UserID implements Principal {
    private final String name;

    public UserID(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A null name makes equals and hashCode throw NullPointerException.
     */
    public boolean equals(Object o) {
        return o instanceof UserID && name.equals(((UserID) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
