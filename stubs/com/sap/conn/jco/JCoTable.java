// Stand-in for SAP JCo, which cannot be shipped; written from this project's callers, not from SAP's code.
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/** Rows of named columns with a current row that setValue and getString work on. */
public class JCoTable {

    private static final Gson GSON = new Gson();

    private final List<Map<String, Object>> rows = new ArrayList<>();
    private int current = -1;

    /** Adds an empty row and makes it the current one. */
    public void appendRow() {
        rows.add(new LinkedHashMap<>());
        current = rows.size() - 1;
    }

    public void setValue(String column, Object value) {
        rows.get(current).put(column, value);
    }

    public int getNumRows() {
        return rows.size();
    }

    public void setRow(int row) {
        current = row;
    }

    /** @return the current row's value as text, or null when the column is not set */
    public String getString(String column) {
        Object value = rows.get(current).get(column);
        return value == null ? null : value.toString();
    }

    JsonArray rowsToJson() {
        return GSON.toJsonTree(rows).getAsJsonArray();
    }

    void replaceRows(JsonArray json) {
        rows.clear();
        for (JsonElement element : json) {
            Map<String, Object> row = new LinkedHashMap<>();
            element.getAsJsonObject().entrySet().forEach(e -> row.put(e.getKey(), e.getValue().getAsString()));
            rows.add(row);
        }
        current = rows.isEmpty() ? -1 : 0;
    }
}
