package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import branobex.object.Application;
import branobex.tools.Message;

/**
 * Base of the connectors that reach an SAP system over RFC with SAP JCo: opens the destination
 * described by the application's attributes and reads SAP tables with RFC_READ_TABLE.
 */
public class SAPInternalConnector extends AbstractConnector {

    private static ConnectorLogger log = ConnectorLogger.getLogger(SAPInternalConnector.class);

    /**
     * JCo takes one destination data provider per JVM, so all connectors share this one.
     */
    private static final SAPDestinationDataProvider DESTINATION_PROVIDER = new SAPDestinationDataProvider();

    private static boolean providerRegistered;

    /**
     * When true, connect logs on with _authUser and _authPasswd instead of the application's user
     * and password.
     */
    protected boolean _isAuthReq;

    protected String _authUser;

    protected String _authPasswd;

    /**
     * Server date (yyyyMMdd) read by getServerDateTime, null before.
     */
    private String serverDateTS;

    public SAPInternalConnector(Application application) {
        super(application);
    }

    /**
     * Opens the JCo destination described by the application attributes ApplicationServerHost,
     * SystemNumber, Client, Language, user and password, as they are now.
     *
     * @return the destination, or null when none can be had
     */
    public JCoDestination connect() {
        String host = getStringAttribute("ApplicationServerHost");
        if (Util.isNullOrEmpty(host)) {
            log.warn(() -> "No SAP application server host is configured.");
            return null;
        }
        Properties properties = new Properties();
        setProperty(properties, DestinationDataProvider.JCO_ASHOST, host);
        setProperty(properties, DestinationDataProvider.JCO_SYSNR, getStringAttribute("SystemNumber"));
        setProperty(properties, DestinationDataProvider.JCO_CLIENT, getStringAttribute("Client"));
        setProperty(properties, DestinationDataProvider.JCO_LANG, getStringAttribute("Language"));
        setProperty(properties, DestinationDataProvider.JCO_USER, _isAuthReq ? _authUser : getStringAttribute("user"));
        setProperty(properties, DestinationDataProvider.JCO_PASSWD, _isAuthReq ? _authPasswd : getStringAttribute("password"));
        // The name is derived from the settings, so changed settings (another user, another
        // application) get a destination of their own instead of one JCo has cached.
        String destinationName = destinationName(properties);
        try {
            registerDestinationProvider();
            DESTINATION_PROVIDER.put(destinationName, properties);
            return JCoDestinationManager.getDestination(destinationName);
        } catch (JCoException | IllegalStateException e) {
            log.error(() -> "Failed to get the SAP destination for host " + host + ".", e);
            return null;
        }
    }

    /**
     * @return the function of the destination's repository
     * @throws ConnectorException if there is no destination (connect gave none), or the repository
     *                            can't be read or lacks the function
     */
    public JCoFunction getFunction(JCoDestination destination, String name) throws ConnectorException {
        if (destination == null) {
            throw new ConnectorException(new Message("error_message_sap_destination_get_failed"));
        }
        JCoFunction function;
        try {
            function = destination.getRepository().getFunction(name);
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage(), e);
        }
        if (function == null) {
            throw new ConnectorException("Function " + name + " not found in the SAP repository.");
        }
        return function;
    }

    /**
     * Runs the function on the destination.
     *
     * @throws ConnectorException carrying SAP's message (e.g. NOT_AUTHORIZED) when the call fails
     */
    public void executeFunction(JCoDestination destination, JCoFunction function) throws ConnectorException {
        try {
            function.execute(destination);
        } catch (JCoException e) {
            throw new ConnectorException(e.getMessage(), e);
        }
    }

    /**
     * @return the values of one column of a table parameter, row by row
     */
    public List<String> getColumnValues(JCoFunction function, String tableName, String columnName) {
        JCoTable table = function.getTableParameterList().getTable(tableName);
        List<String> values = new ArrayList<>();
        for (int row = 0; row < table.getNumRows(); row++) {
            table.setRow(row);
            values.add(table.getString(columnName));
        }
        return values;
    }

    /**
     * Reads rows of an SAP table with RFC_READ_TABLE. The first condition is the WHERE clause;
     * each later one is joined to it: an IN condition with OR, any other "FIELD = value" condition
     * with AND.
     *
     * @return the rows' fields joined by the delimiter, read from the result table's WA column
     */
    public List<String> querySAPTable(JCoDestination destination, String tableName, List<String> conditions,
            List<String> fields, String resultName, String delimiter) throws ConnectorException {
        return readTable(destination, tableName, joinConditions(conditions), fields, resultName, delimiter);
    }

    /**
     * The same as querySAPTable.
     */
    public List<String> querySAPTableForLicense(JCoDestination destination, String tableName, List<String> conditions,
            List<String> fields, String resultName, String delimiter) throws ConnectorException {
        return querySAPTable(destination, tableName, conditions, fields, resultName, delimiter);
    }

    /**
     * Reads rows of an SAP table with RFC_READ_TABLE, the conditions being the WHERE clause's
     * lines as they are.
     *
     * @return the rows' fields joined by the delimiter
     */
    public List<String> querySAPTableUsingConditionList(JCoDestination destination, String tableName,
            List<String> conditions, List<String> fields, String delimiter) throws ConnectorException {
        return readTable(destination, tableName, conditions, fields, "DATA", delimiter);
    }

    /**
     * Reads the SAP server's date and keeps it for getServerDateTS.
     *
     * @return the server date as yyyyMMdd
     */
    public String getServerDateTime(JCoDestination destination) throws ConnectorException {
        JCoFunction function = getFunction(destination, "MSS_GET_SY_DATE_TIME");
        executeFunction(destination, function);
        serverDateTS = function.getExportParameterList().getString("SAPDATE");
        return serverDateTS;
    }

    /**
     * @return the server date (yyyyMMdd) read by getServerDateTime, or null before
     */
    public String getServerDateTS() {
        return serverDateTS;
    }

    private List<String> readTable(JCoDestination destination, String tableName, List<String> options,
            List<String> fields, String resultName, String delimiter) throws ConnectorException {
        JCoFunction readTable = getFunction(destination, "RFC_READ_TABLE");
        readTable.getImportParameterList().setValue("QUERY_TABLE", tableName);
        if (Util.isNotNullOrEmpty(delimiter)) {
            readTable.getImportParameterList().setValue("DELIMITER", delimiter);
        }
        JCoTable optionsTable = readTable.getTableParameterList().getTable("OPTIONS");
        for (String option : Util.safeIterable(options)) {
            optionsTable.appendRow();
            optionsTable.setValue("TEXT", option);
        }
        JCoTable fieldsTable = readTable.getTableParameterList().getTable("FIELDS");
        for (String field : Util.safeIterable(fields)) {
            fieldsTable.appendRow();
            fieldsTable.setValue("FIELDNAME", field);
        }
        executeFunction(destination, readTable);
        return getColumnValues(readTable, resultName, "WA");
    }

    /**
     * Writes whole conditions as OPTIONS lines: the first as it is; a later IN condition as
     * " OR ROLE_NAME IN" and " ('R1')", any other as " AND ROLE_NAME" and " = 'R1'".
     */
    private static List<String> joinConditions(List<String> conditions) {
        List<String> options = new ArrayList<>();
        for (String condition : Util.safeIterable(conditions)) {
            if (options.isEmpty()) {
                options.add(condition);
            } else if (condition.contains(" IN ")) {
                int lastSpace = condition.lastIndexOf(' ');
                options.add(" OR " + condition.substring(0, lastSpace));
                options.add(condition.substring(lastSpace));
            } else {
                int equals = condition.indexOf(" = ");
                options.add(" AND " + condition.substring(0, equals));
                options.add(condition.substring(equals));
            }
        }
        return options;
    }

    private static void setProperty(Properties properties, String name, String value) {
        if (value != null) {
            properties.setProperty(name, value);
        }
    }

    private static String destinationName(Properties properties) {
        StringBuilder settings = new StringBuilder();
        for (String name : new String[] {DestinationDataProvider.JCO_ASHOST, DestinationDataProvider.JCO_SYSNR,
                DestinationDataProvider.JCO_CLIENT, DestinationDataProvider.JCO_LANG, DestinationDataProvider.JCO_USER,
                DestinationDataProvider.JCO_PASSWD}) {
            settings.append(properties.getProperty(name, "")).append('\u0000');
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(settings.toString().getBytes(StandardCharsets.UTF_8));
            return "SAPGRC_" + HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @throws IllegalStateException when another destination data provider holds JCo's one place
     */
    private static synchronized void registerDestinationProvider() {
        if (!providerRegistered) {
            Environment.registerDestinationDataProvider(DESTINATION_PROVIDER);
            providerRegistered = true;
        }
    }

    /**
     * Hands JCo the logon properties of the destinations connect has opened, by name.
     */
    private static class SAPDestinationDataProvider implements DestinationDataProvider {

        private final Map<String, Properties> destinations = new ConcurrentHashMap<>();

        void put(String destinationName, Properties properties) {
            destinations.put(destinationName, properties);
        }

        @Override
        public Properties getDestinationProperties(String destinationName) {
            return destinations.get(destinationName);
        }
    }
}
