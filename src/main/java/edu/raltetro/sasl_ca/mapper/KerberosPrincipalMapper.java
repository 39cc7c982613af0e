package edu.raltetro.sasl_ca.mapper;

import edu.internet2.middleware.shibboleth.common.LocalPrincipal;

import java.security.Principal;
import java.util.Map;

/**
 * This is a simple Kerberos principal mapper. Given a Kerberos principal, it locates the first occurrence of either
 * '/' or '@' (whichever comes first) and returns everything before it.
 * 
 */
public class KerberosPrincipalMapper implements PrincipalMapper {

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

    /**
     * Finds the first occurrence of either '/' or '@' (whichever comes first) in the given <code>principal</code> and
     * returns everything before it.
     * 
     * @param principal the Kerberos principal to strip
     * 
     * @return the modified principal string
     * 
     * @throws IllegalArgumentException thrown if <code>principal</code> is null or if an '@' (realm delimiter) can't be found in
     *             <code>principal</code>
     */
    private static String stripPrincipal(String principal) throws IllegalArgumentException {
        if (principal == null) {
            throw new IllegalArgumentException("principal is null.");
        }
        int realmIndex = principal.indexOf('@');
        // no realm delimiter means it's not a principal
        if (realmIndex == -1) {
            throw new IllegalArgumentException("Malformed input: Unable to find realm delimiter ('@') in Kerberos principal");
        }
        //if a '/' is present before the '@' then that's where the stripping starts
        int offset;
        int instanceIndex = principal.indexOf('/');
        // A '/' at index 0 is ignored, so "/x@R" yields "/x". A '/' after the '@', as in
        // "user@REALM/x", loses to the '@' through Math.min.
        if (instanceIndex > 0) {
            offset = Math.min(instanceIndex, realmIndex);
        } else {
            offset = realmIndex;
        }
        return principal.substring(0, offset);
    }

    public Principal mapPrincipal(Principal saslAuthorizationID) throws IllegalArgumentException {
        // The result is always a LocalPrincipal, whatever the type of the input principal.
        return new LocalPrincipal(stripPrincipal(saslAuthorizationID.getName()));
    }

    public String mapPrincipal(String saslAuthorizationID) throws IllegalArgumentException {
        return stripPrincipal(saslAuthorizationID);
    }

}
