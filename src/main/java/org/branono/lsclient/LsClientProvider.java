package org.branono.lsclient;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Holds a single instance and loads LsClient implementations through the service-provider
 * mechanism.
 */
public class LsClientProvider {

    private static final LsClientProvider instance = new LsClientProvider();

    protected static LsClientProvider getInstance() {
        return instance;
    }

    private LsClientProvider() {
    }

    /** Get a {@link LsClient} implementiation from any jar on the classpath. If none is found a {@link ImplementationNotFoundException} is thrown */
    public static LsClient getClient() throws ImplementationNotFoundException {
        return instance.getImplementation(LsClient.class);
    }

    @SuppressWarnings("unchecked")
    private <Interface> Interface getImplementation(Class<Interface> clazz) {
        // Only the first provider found is returned, so when several jars supply an
        // implementation, classpath order decides which one is used.
        Iterator<Interface> providers = ServiceLoader.load(clazz).iterator();
        
        if(providers.hasNext()) {
            return providers.next();
        } else {
            throw new ImplementationNotFoundException("Unable to find the implementation make sure there's a jar on the classpath containing a implementation");
        }
    }

}
