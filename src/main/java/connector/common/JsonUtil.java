/*
 * Converts maps to JSON text and back through one Gson instance that every call shares.
 */
package connector.common;

import java.lang.reflect.Type;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * JSON conversion of maps.
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();
    /**
     * The anonymous TypeToken subclass keeps the generic map type at runtime, so fromJson can
     * build a Map<String, Object>.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

    public static String toJson(Map<?, ?> map) {
        return GSON.toJson(map);
    }

    public static Map<String, Object> toMap(String json) {
        return GSON.fromJson(json, MAP_TYPE);
    }
}
