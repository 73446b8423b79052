// Stand-in for SAP JCo, which cannot be shipped; written from this project's callers, not from SAP's code.
package com.sap.conn.jco.ext;

/** Told by a provider when a destination's properties change or go away. */
public interface DestinationDataEventListener {

    void deleted(String destinationName);

    void updated(String destinationName);
}
