// Stand-in for the SAP GRC system (its RFC gateway and its access request web services), which
// cannot be had outside an SAP landscape. Data lives in a fresh in-memory H2 database per instance.
package sapgrc.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves RFC calls as JSON on {@code POST /rfc} (RFC_PING, RFC_READ_TABLE, MSS_GET_SY_DATE_TIME)
 * and the four GRC web services on {@code POST /sap/bc/srt/rfc/sap/<service>}, on the loopback
 * address. Tables are created and seeded from /sapgrc/standin/grc-seed.sql.
 */
public class GrcSystemServer {

    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final String user;
    private final String password;
    private final Connection db;
    /** Table name to its column names in order, read from the database's metadata. */
    private final Map<String, List<String>> columnsByTable = new LinkedHashMap<>();
    private final HttpServer http;

    private GrcSystemServer(int port, String user, String password) throws IOException, SQLException {
        this.user = user;
        this.password = password;
        db = DriverManager.getConnection("jdbc:h2:mem:grc" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        try (Statement statement = db.createStatement()) {
            statement.execute("RUNSCRIPT FROM 'classpath:/sapgrc/standin/grc-seed.sql'");
        }
        try (ResultSet rs = db.getMetaData().getColumns(null, "PUBLIC", null, null)) {
            while (rs.next()) {
                columnsByTable.computeIfAbsent(rs.getString("TABLE_NAME"), t -> new ArrayList<>())
                        .add(rs.getString("COLUMN_NAME"));
            }
        }
        GrcWebServices webServices = new GrcWebServices(this, user, password);
        // The default executor handles one exchange at a time, so the connection is never shared.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/rfc", this::handleRfc);
        http.createContext(GrcWebServices.PATH, webServices::handle);
        http.start();
    }

    /** Starts a server with its own freshly seeded database. */
    public static GrcSystemServer start(int port, String user, String password) throws IOException, SQLException {
        return new GrcSystemServer(port, user, password);
    }

    /** Stops serving and drops the database. */
    public void stop() {
        http.stop(0);
        try (Statement statement = db.createStatement()) {
            statement.execute("SHUTDOWN");
        } catch (SQLException e) {
            // the database is gone either way
        }
    }

    /** Args: port user password. Runs until the process is killed. */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: GrcSystemServer <port> <user> <password>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        start(port, args[1], args[2]);
        System.out.println("GRC stand-in listening on port " + port);
    }

    private void handleRfc(HttpExchange exchange) throws IOException {
        JsonObject response = new JsonObject();
        try {
            JsonObject request = JsonParser.parseString(read(exchange)).getAsJsonObject();
            // Only user and password are checked. The client and language the request carries are
            // ignored, whereas an SAP logon also fails for a wrong client.
            if (!user.equals(text(request, "user")) || !password.equals(text(request, "password"))) {
                throw new RfcError(103, "RFC_LOGON_FAILURE", "Name or password is incorrect (repeat logon)");
            }
            String function = text(request, "function");
            switch (function) {
                case "RFC_PING":
                    break;
                case "RFC_READ_TABLE":
                    response.add("tables", readTable(object(request, "imports"), object(request, "tables")));
                    break;
                case "MSS_GET_SY_DATE_TIME":
                    LocalDateTime now = LocalDateTime.now();
                    JsonObject exports = new JsonObject();
                    exports.addProperty("SAPDATE", now.format(DateTimeFormatter.BASIC_ISO_DATE));
                    exports.addProperty("SAPTIME", now.format(DateTimeFormatter.ofPattern("HHmmss")));
                    response.add("exports", exports);
                    break;
                default:
                    throw new RfcError(123, "FU_NOT_FOUND", "Function module " + function + " does not exist");
            }
        } catch (RfcError e) {
            response = error(e.group, e.key, e.getMessage());
        } catch (SQLException | RuntimeException e) {
            response = error(104, "SYSTEM_FAILURE", e.toString());
        }
        send(exchange, 200, "application/json; charset=UTF-8", response.toString());
    }

    /**
     * RFC_READ_TABLE: QUERY_TABLE, FIELDS (none: all columns), OPTIONS joined by single spaces
     * into the WHERE clause, DELIMITER between the values of a DATA row.
     */
    private JsonObject readTable(JsonObject imports, JsonObject tables) throws RfcError, SQLException {
        // ROWCOUNT, ROWSKIPS and NO_DATA are never read, so every matching row is returned. SAP's
        // RFC_READ_TABLE honours these imports.
        String table = text(imports, "QUERY_TABLE").trim().toUpperCase(Locale.ROOT);
        List<String> columns = columnsByTable.get(table);
        if (columns == null) {
            throw new RfcError(123, "TABLE_NOT_AVAILABLE", "Table " + table + " is not available");
        }
        List<String> fields = new ArrayList<>();
        for (JsonElement row : array(tables, "FIELDS")) {
            String field = text(row.getAsJsonObject(), "FIELDNAME").trim().toUpperCase(Locale.ROOT);
            if (!columns.contains(field)) {
                throw new RfcError(123, "FIELD_NOT_VALID", "Field " + field + " is not valid for table " + table);
            }
            fields.add(field);
        }
        StringJoiner options = new StringJoiner(" ");
        for (JsonElement row : array(tables, "OPTIONS")) {
            options.add(text(row.getAsJsonObject(), "TEXT"));
        }
        OptionsClause where;
        try {
            where = OptionsClause.parse(options.toString(), new HashSet<>(columns));
        } catch (IllegalArgumentException e) {
            throw new RfcError(123, "OPTION_NOT_VALID", e.getMessage());
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(quoted(fields.isEmpty() ? columns : fields))
                .append(" FROM \"").append(table).append('"');
        if (where != null) {
            sql.append(" WHERE ").append(where.sql);
        }
        // Rows are sorted by every column, while SAP's RFC_READ_TABLE promises no order.
        sql.append(" ORDER BY ").append(quoted(columns));
        String delimiter = text(imports, "DELIMITER");
        JsonArray data = new JsonArray();
        for (String[] values : query(sql.toString(), where == null ? new Object[0] : where.parameters.toArray())) {
            JsonObject row = new JsonObject();
            // Each value goes in as stored, with no length limit on the row. SAP pads each field
            // to its length and raises DATA_BUFFER_EXCEEDED when a row passes 512 characters.
            row.addProperty("WA", String.join(delimiter, values));
            data.add(row);
        }
        // The FIELDS table is not sent back, so callers get no offsets, lengths or types. SAP's
        // RFC_READ_TABLE returns FIELDS filled with them.
        JsonObject result = new JsonObject();
        result.add("DATA", data);
        return result;
    }

    /** Runs a query with ? parameters; null values come back as "". */
    List<String[]> query(String sql, Object... parameters) throws SQLException {
        try (PreparedStatement statement = prepare(sql, parameters); ResultSet rs = statement.executeQuery()) {
            List<String[]> rows = new ArrayList<>();
            int count = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                String[] row = new String[count];
                for (int i = 0; i < count; i++) {
                    row[i] = rs.getString(i + 1) == null ? "" : rs.getString(i + 1);
                }
                rows.add(row);
            }
            return rows;
        }
    }

    /** Runs an insert, update or delete with ? parameters. */
    int update(String sql, Object... parameters) throws SQLException {
        try (PreparedStatement statement = prepare(sql, parameters)) {
            return statement.executeUpdate();
        }
    }

    private PreparedStatement prepare(String sql, Object... parameters) throws SQLException {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            statement.setObject(i + 1, parameters[i]);
        }
        return statement;
    }

    private static String quoted(List<String> columns) {
        StringJoiner joiner = new StringJoiner(", ");
        columns.forEach(column -> joiner.add('"' + column + '"'));
        return joiner.toString();
    }

    private static JsonObject error(int group, String key, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("group", group);
        error.addProperty("key", key);
        error.addProperty("message", message);
        JsonObject response = new JsonObject();
        response.add("error", error);
        return response;
    }

    /** The member's text, or "" when it is absent. */
    private static String text(JsonObject object, String name) {
        return object == null || !object.has(name) || object.get(name).isJsonNull() ? ""
                : object.get(name).getAsString();
    }

    private static JsonObject object(JsonObject object, String name) {
        return object.has(name) ? object.getAsJsonObject(name) : new JsonObject();
    }

    private static JsonArray array(JsonObject object, String name) {
        return object.has(name) ? object.getAsJsonArray(name) : new JsonArray();
    }

    static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** An RFC error with SAP's error group and key. */
    private static final class RfcError extends Exception {

        private static final long serialVersionUID = 1L;
        private final int group;
        private final String key;

        RfcError(int group, String key, String message) {
            super(message);
            this.group = group;
            this.key = key;
        }
    }
}
