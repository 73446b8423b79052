/*
 * Stand-in for the identity-management platform's API type of the same name: the platform that
 * loads these connectors can't be had here. Only the members the connectors and the examples
 * (which do the host's part) call.
 */
package branobex.connector;

public class ConnectionFailedException extends ConnectorException {

    private static final long serialVersionUID = 1L;

    public ConnectionFailedException(Throwable cause) {
        super(cause);
    }
}
