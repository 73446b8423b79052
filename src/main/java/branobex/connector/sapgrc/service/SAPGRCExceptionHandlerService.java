package branobex.connector.sapgrc.service;

import connector.common.logging.ConnectorLogger;

import branobex.connector.ConnectorException;

/**
 * Throws every failure on as a ConnectorException naming the operation and the object.
 */
public class SAPGRCExceptionHandlerService implements ISAPGRCExceptionHandlerService {

    private static ConnectorLogger log = ConnectorLogger.getLogger(SAPGRCExceptionHandlerService.class);

    /**
     * Always throws: the message names the operation and the identity and keeps the failure's
     * message (e.g. SAP's NOT_AUTHORIZED), and the failure is kept as the cause.
     */
    @Override
    public void handleException(Exception e, String identity, ExceptionOperationTypes op) throws ConnectorException {
        String message = "SAP GRC " + op + " operation failed" + (identity == null ? "" : " for " + identity) + ": "
                + e.getMessage();
        log.debug(() -> message, e);
        throw new ConnectorException(message, e);
    }
}
