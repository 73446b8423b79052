// Stand-in for SAP JCo, which cannot be shipped; written from this project's callers, not from SAP's code.
package com.sap.conn.jco;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/** Named values and tables of a function; any name is accepted. */
public class JCoParameterList {

    private static final Gson GSON = new Gson();

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, JCoTable> tables = new LinkedHashMap<>();

    public void setValue(String name, Object value) {
        values.put(name, value);
    }

    /** @return the value as text, or null when it was never set */
    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    /** @return the named table, created empty on first use */
    public JCoTable getTable(String name) {
        return tables.computeIfAbsent(name, n -> new JCoTable());
    }

    JsonObject valuesToJson() {
        return GSON.toJsonTree(values).getAsJsonObject();
    }

    JsonObject tablesToJson() {
        JsonObject json = new JsonObject();
        tables.forEach((name, table) -> json.add(name, table.rowsToJson()));
        return json;
    }
}
