/*
 * Stand-in for the CDC JCA provider's cdc.standard.CDCStandardProvider, which no package registry
 * serves. The code only registers it; the algorithms it was registered for (RSA key pairs and
 * signatures) come from the JDK's own providers, so this provider offers none.
 */
package cdc.standard;

import java.security.Provider;

public class CDCStandardProvider extends Provider {
    public CDCStandardProvider() {
        super("CDCStandard", "1.0", "stand-in for the CDC provider; offers no algorithms of its own");
    }
}
