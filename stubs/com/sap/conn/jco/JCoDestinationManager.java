// Stand-in for SAP JCo, which cannot be shipped; written from this project's callers, not from SAP's code.
package com.sap.conn.jco;

import java.util.Properties;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

/** Builds destinations from the registered destination data provider. */
public final class JCoDestinationManager {

    /** @throws JCoException when no provider is registered or it does not know the name */
    public static JCoDestination getDestination(String destinationName) throws JCoException {
        DestinationDataProvider provider = Environment.getDestinationDataProvider();
        if (provider == null) {
            throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "JCO_ERROR_CONFIGURATION",
                    "No DestinationDataProvider is registered");
        }
        Properties properties = provider.getDestinationProperties(destinationName);
        if (properties == null) {
            throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "JCO_ERROR_CONFIGURATION",
                    "Destination " + destinationName + " does not exist");
        }
        return new JCoDestination(properties);
    }
}
