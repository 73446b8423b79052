/*
 * Stand-in for the identity-management platform's API type of the same name: the platform that
 * loads these connectors can't be had here. Only the members the connectors and the examples
 * (which do the host's part) call.
 */
package branobex.connector;

import branobex.tools.GeneralException;
import branobex.tools.Message;

public class ConnectorException extends GeneralException {

    private static final long serialVersionUID = 1L;

    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(Message message) {
        super(message.getLocalizedMessage());
    }

    public ConnectorException(Throwable cause) {
        super(cause);
    }

    public ConnectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
