// Stand-in for SAP JCo, which cannot be shipped; written from this project's callers, not from SAP's code.
package com.sap.conn.jco;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sap.conn.jco.ext.DestinationDataProvider;

/**
 * A logon to one SAP system. Calls go as JSON over HTTP to
 * {@code http://<ashost>:<3300 + sysnr>/rfc} (SAP's gateway port rule 33NN).
 */
public class JCoDestination {

    private final Properties properties;

    JCoDestination(Properties properties) {
        this.properties = (Properties) properties.clone();
    }

    /** Calls RFC_PING; a logon failure throws. */
    public void ping() throws JCoException {
        execute(new JCoFunction("RFC_PING"));
    }

    public JCoRepository getRepository() throws JCoException {
        return new JCoRepository();
    }

    /** Sends the imports and tables; writes back the returned exports and tables or throws the error. */
    void execute(JCoFunction function) throws JCoException {
        JsonObject request = new JsonObject();
        request.addProperty("function", function.getName());
        request.addProperty("client", properties.getProperty(DestinationDataProvider.JCO_CLIENT));
        request.addProperty("user", properties.getProperty(DestinationDataProvider.JCO_USER));
        request.addProperty("password", properties.getProperty(DestinationDataProvider.JCO_PASSWD));
        request.addProperty("language", properties.getProperty(DestinationDataProvider.JCO_LANG));
        request.add("imports", function.getImportParameterList().valuesToJson());
        request.add("tables", function.getTableParameterList().tablesToJson());
        JsonObject response = post(request.toString());
        if (response.has("error")) {
            JsonObject error = response.getAsJsonObject("error");
            // The group is passed here, but this stub's JCoException keeps only the key and
            // message in its text. JCo's exception also gives the group and key back through
            // getGroup and getKey.
            throw new JCoException(error.get("group").getAsInt(), error.get("key").getAsString(),
                    error.get("message").getAsString());
        }
        if (response.has("exports")) {
            for (Map.Entry<String, JsonElement> e : response.getAsJsonObject("exports").entrySet()) {
                // Export values are stored as text, whereas JCo keeps each parameter's type from
                // the function's metadata.
                function.getExportParameterList().setValue(e.getKey(), e.getValue().getAsString());
            }
        }
        if (response.has("tables")) {
            for (Map.Entry<String, JsonElement> e : response.getAsJsonObject("tables").entrySet()) {
                function.getTableParameterList().getTable(e.getKey()).replaceRows(e.getValue().getAsJsonArray());
            }
        }
    }

    private JsonObject post(String body) throws JCoException {
        String host = properties.getProperty(DestinationDataProvider.JCO_ASHOST);
        String sysnr = properties.getProperty(DestinationDataProvider.JCO_SYSNR, "");
        int port;
        try {
            port = 3300 + Integer.parseInt(sysnr.trim());
        } catch (NumberFormatException e) {
            throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "JCO_ERROR_CONFIGURATION",
                    "Invalid system number " + sysnr);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, "/rfc").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION",
                    "Connection to " + host + ":" + port + " failed: " + e);
        }
    }
}
