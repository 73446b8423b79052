// Stand-in for SAP JCo, which cannot be shipped; written from this project's callers, not from SAP's code.
package com.sap.conn.jco;

/** An RFC failure with SAP's error group and key; the message starts with the key. */
public class JCoException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int JCO_ERROR_COMMUNICATION = 102;
    public static final int JCO_ERROR_LOGON_FAILURE = 103;
    public static final int JCO_ERROR_CONFIGURATION = 106;
    public static final int JCO_ERROR_ABAP_EXCEPTION = 123;

    private final int group;
    private final String key;

    public JCoException(int group, String key, String message) {
        super(key + ": " + message);
        this.group = group;
        this.key = key;
    }

    public int getGroup() {
        return group;
    }

    public String getKey() {
        return key;
    }
}
