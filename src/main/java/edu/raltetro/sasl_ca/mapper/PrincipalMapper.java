package edu.raltetro.sasl_ca.mapper;

import edu.raltetro.sasl_ca.PluggableComponent;

import java.security.Principal;

/** An interface for pluggable components that map one principal into another. */
public interface PrincipalMapper extends PluggableComponent {

    /**
     * Maps a SASL authorization name to a new name. <br/>
     * Let:
     * 
     * <code>principal1 = new X500Principal("CN=Jane Example")</code>,
     * 
     * <code>principal2 = new LocalPrincipal(company::uid=user)</code>,
     * 
     * and S1 and S2 be mappers. Then:
     * 
     * <code>S1.mapPrincipal(principal1) = principal1</code> and
     * 
     * <code>S2.mapPrincipal(principal2) = principal2</code>.<br/>
     * Let:
     * 
     * <code>principal1 = new KerberosPrincipal("user@REALM.EXAMPLE")</code>,
     * 
     * <code>principal2 = new KerberosPrincipal("jdoe/instance@REALM.EXAMPLE")</code>,
     * 
     * <code>principal3 = new KerberosPrincipal("host/server.example")</code>,
     * 
     * and S be a mapper. Then:
     * 
     * <code>S.mapPrincipal(principal1) = new LocalPrincipal("user")</code>,
     * 
     * <code>S.mapPrincipal(principal2) = new LocalPrincipal("jdoe")</code>,
     * 
     * and <code>S.mapPrincipal(principal3) = new LocalPrincipal("host")</code>. The latter is probably not what
     * you want in most cases.
     * @param saslAuthorizationID the SASL authorization name for which a new name is desire
     * 
     * @return The new name, in the form of an object that implements the Principal interface
     * 
     * @throws IllegalArgumentException thrown if a new name cannot be determined
     */
    Principal mapPrincipal(Principal saslAuthorizationID) throws IllegalArgumentException;

    /**
     * Maps a SASL authorization name to a new name. <br/>
     * Let:
     * 
     * <code>principal1 = new X500Principal("CN=Jane Example")</code>,
     * 
     * <code>principal2 = new LocalPrincipal(company::uid=user)</code>,
     * 
     * and S1 and S2 be mappers. Then:
     * 
     * <code>S1.mapPrincipal(principal1) = jane example</code> and
     * 
     * <code>S2.mapPrincipal(principal2) = user</code>.<br/>
     * Let:
     * 
     * <code>principal1 = new KerberosPrincipal("user@REALM.EXAMPLE")</code>,
     * 
     * <code>principal2 = new KerberosPrincipal("jdoe/instance@REALM.EXAMPLE")</code>,
     * 
     * <code>principal3 = new KerberosPrincipal("host/server.example")</code>,
     * 
     * and S be a mapper. Then:
     * 
     * <code>S.mapPrincipal(principal1) = "user"</code>,
     * 
     * <code>S.mapPrincipal(principal2) = "jdoe"</code>,
     * 
     * and <code>S.mapPrincipal(principal3) = "host"</code>. The latter is probably not what you want in most cases.
     * @param saslAuthorizationID the SASL authorization name for which a new name is desire
     * 
     * @return The new name, as a String
     * 
     * @throws IllegalArgumentException thrown if a new name cannot be determined
     */
    String mapPrincipal(String saslAuthorizationID) throws IllegalArgumentException;
}
