// Stand-in for the platform's open connector API type eldevan.Log (the platform that loads
// connectors can't be had).
package eldevan;

/**
 * The log the host hands to a connector.
 */
public interface Log {

	boolean isDebugEnabled();

	void debug(String message);
}
