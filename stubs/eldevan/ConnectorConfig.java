// Stand-in for the platform's open connector API type eldevan.ConnectorConfig (the platform
// that loads connectors can't be had).
package eldevan;

import java.util.HashMap;
import java.util.Map;

/**
 * The named settings the host configures a connector with.
 */
public class ConnectorConfig {

	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/**
	 * @return true for a Boolean true or the string "true" (any case), false otherwise or when unset
	 */
	public boolean getBoolean(String name) {
		Object value = attributes.get(name);
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
	}
}
