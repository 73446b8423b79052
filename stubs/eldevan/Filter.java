// Stand-in for the platform's open connector API type eldevan.Filter (the platform that loads
// connectors can't be had).
package eldevan;

import java.util.Map;

/**
 * Chooses the objects an iteration yields.
 */
public interface Filter {

	boolean matches(Map<String, Object> object);
}
