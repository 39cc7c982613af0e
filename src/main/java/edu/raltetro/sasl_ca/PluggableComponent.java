package edu.raltetro.sasl_ca;

import java.util.Map;

/**
 * A component that the server loads by class name from its configuration: a CertDB, a
 * CertPolicy, a PrincipalMapper or a SerialNumberGenerator.
 */
public interface PluggableComponent {

    /**
     * @return the name under which the component's properties are found
     */
    String getPrefix();

    /**
     * Sets the component up from the properties found under its prefix.
     * @param prefix the prefix of the component's property names
     * @param properties the component's properties
     * @throws Exception if the component cannot be set up
     */
    void initialize(String prefix, Map<String,String> properties) throws Exception;

    /** Releases what the component holds. */
    void dispose();
}
