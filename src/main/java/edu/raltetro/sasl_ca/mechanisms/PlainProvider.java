/*
 * Security provider that maps the SaslServerFactory.PLAIN service to PlainSaslServerFactory by
 * class name, so a SASL server lookup for PLAIN finds that factory once the provider is
 * registered. The name, info and version overrides return the same literals given to the
 * constructor.
 */
package edu.raltetro.sasl_ca.mechanisms;

import java.security.Provider;

/**
 * Represents a security provider that provides the SASL Plain mechanism.
 * 
 */
public class PlainProvider extends Provider {
    
    public PlainProvider() {
        super("SASL-CA Provider", 0.1, "provides a server mechanism for SASL PLAIN");
        
        put("SaslServerFactory.PLAIN", "edu.raltetro.sasl_ca.mechanisms.PlainSaslServerFactory");
    }
    
    @Override
    public String getName() {
        return "SASL-CA Provider";
    }
    
    @Override
    public String getInfo() {
        return "provides a server mechanism for SASL PLAIN";
    }
    
    @Override
    public double getVersion() {
        return 0.1;
    }
}
