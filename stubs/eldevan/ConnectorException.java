// Stand-in for the platform's open connector API type eldevan.ConnectorException (the platform
// that loads connectors can't be had).
package eldevan;

/**
 * Checked failure of a connector operation.
 */
public class ConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectorException(String message) {
		super(message);
	}

	public ConnectorException(String message, Throwable cause) {
		super(message, cause);
	}
}
