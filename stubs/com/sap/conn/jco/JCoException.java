// Stand-in for SAP JCo, which cannot be shipped; written from this project's callers, not from SAP's code.
package com.sap.conn.jco;

/** An RFC failure of one of SAP's error groups; the message starts with the error key. */
public class JCoException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int JCO_ERROR_COMMUNICATION = 102;
    public static final int JCO_ERROR_CONFIGURATION = 106;

    public JCoException(int group, String key, String message) {
        super(key + ": " + message);
    }
}
