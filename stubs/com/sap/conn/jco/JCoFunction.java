// Stand-in for SAP JCo, which cannot be shipped; written from this project's callers, not from SAP's code.
package com.sap.conn.jco;

/** A remote function with its import, export and table parameter lists. */
public class JCoFunction {

    private final String name;
    private final JCoParameterList importList = new JCoParameterList();
    private final JCoParameterList exportList = new JCoParameterList();
    private final JCoParameterList tableList = new JCoParameterList();

    JCoFunction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public JCoParameterList getImportParameterList() {
        return importList;
    }

    public JCoParameterList getExportParameterList() {
        return exportList;
    }

    public JCoParameterList getTableParameterList() {
        return tableList;
    }

    public void execute(JCoDestination destination) throws JCoException {
        destination.execute(this);
    }
}
