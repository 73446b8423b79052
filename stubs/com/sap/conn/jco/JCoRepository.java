// Stand-in for SAP JCo, which cannot be shipped; written from this project's callers, not from SAP's code.
package com.sap.conn.jco;

/** Hands out functions. No metadata is looked up: the server decides whether a function exists. */
public class JCoRepository {

    public JCoFunction getFunction(String functionName) throws JCoException {
        return new JCoFunction(functionName);
    }
}
