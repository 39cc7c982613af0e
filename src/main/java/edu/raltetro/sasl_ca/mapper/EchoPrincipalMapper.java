package edu.raltetro.sasl_ca.mapper;

import java.security.Principal;
import java.util.Map;

/**
 * Trivial principal mapper that echoes the SASL authorization name.
 * 
 */
public class EchoPrincipalMapper implements PrincipalMapper {

    /**
     * Returns the input unchanged, null included. It needs no prefix or configuration, so the
     * lifecycle methods do nothing.
     */
    public String getPrefix() {
        //empty implementation
        return null;
    }

    public void initialize(String prefix, Map<String,String> properties) {
        //empty implementation
    }

    public void dispose() {
        //empty implementation
    }

    public Principal mapPrincipal(Principal saslAuthorizationID) throws IllegalArgumentException {
        return saslAuthorizationID;
    }

    public String mapPrincipal(String saslAuthorizationID) throws IllegalArgumentException {
        return saslAuthorizationID;
    }
}
