// Stand-in for the platform's open connector API type eldevan.ConnectorServices (the platform
// that loads connectors can't be had).
package eldevan;

/**
 * Services the host hands to a connector.
 */
public interface ConnectorServices {

	/**
	 * @param encrypted a stored (encrypted) attribute value
	 * @return its clear text
	 */
	String decrypt(String encrypted);
}
