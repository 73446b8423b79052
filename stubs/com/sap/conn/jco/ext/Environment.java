// Stand-in for SAP JCo, which cannot be shipped; written from this project's callers, not from SAP's code.
package com.sap.conn.jco.ext;

/** Holds the one destination data provider of the process. */
public final class Environment {

    private static DestinationDataProvider provider;

    /** @throws IllegalStateException when a provider is already registered */
    public static synchronized void registerDestinationDataProvider(DestinationDataProvider p) {
        if (provider != null) {
            throw new IllegalStateException("DestinationDataProvider already registered");
        }
        provider = p;
    }

    /** @return the registered provider, or null; used by JCoDestinationManager */
    public static synchronized DestinationDataProvider getDestinationDataProvider() {
        return provider;
    }
}
