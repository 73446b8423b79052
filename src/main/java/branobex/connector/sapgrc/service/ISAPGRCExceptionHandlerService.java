package branobex.connector.sapgrc.service;

import branobex.connector.ConnectorException;

/**
 * Turns a failure of a GRC operation into the connector's exception.
 */
public interface ISAPGRCExceptionHandlerService {

    /**
     * The connector operations a failure can come from.
     */
    enum ExceptionOperationTypes {
        ITERATE, CREATE, MODIFY, DISABLE, ENABLE
    }

    /**
     * @param e        the failure
     * @param identity the object the operation was for, or null
     * @param op       the operation that failed
     * @throws ConnectorException for the failure
     */
    void handleException(Exception e, String identity, ExceptionOperationTypes op) throws ConnectorException;
}
