package branobex.connector.sapgrc;

import com.sap.conn.jco.JCoDestination;

import connector.common.logging.ConnectorLogger;

import java.util.Iterator;
import java.util.List;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.sapgrc.service.SAPGRCConnectorService;
import branobex.connector.sapgrc.service.SAPGRCRFCServiceProvider;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * A SAPGRCConnectorAccountIterator implementation to iterate between API calls.
 *
 */
@SuppressWarnings("unchecked")
public class SAPGRCConnectorAccountIterator extends AbstractObjectIterator<ResourceObject> {
    private static ConnectorLogger log = ConnectorLogger.getLogger(SAPGRCConnectorAccountIterator.class);

    /**
     * Accounts of the currently loaded bucket
     */
    private Iterator<ResourceObject> resourceObjItr;

    private SAPGRCRFCServiceProvider sapgrcUserAccountsProvider;

    /**
     * User Count
     */
    private int userCount;

    private Iterator<List<String>> userIdsBucket;

    /**
     * Constructor.
     *
     * @param schema             Schema
     * @param sapGRCConnectorService Service
     */
    public SAPGRCConnectorAccountIterator(Schema schema, SAPGRCConnectorService sapGRCConnectorService, Iterator<List<String>> userIdsBucket, JCoDestination jcoDestination) {
        super(schema);
        this.userIdsBucket = userIdsBucket;
        sapgrcUserAccountsProvider = new SAPGRCRFCServiceProvider(schema, sapGRCConnectorService, jcoDestination);
    }

    /**
     * Logs the total number of accounts fetched.
     */
    @Override
    public void close() {
        log.info(
                () -> "End of account aggregation with total number of accounts fetched from managed system : " + userCount);
    }

    @Override
    public boolean hasNext() {
        // Load the details of the next bucket of user ids once the current batch is exhausted,
        // until a bucket yields accounts or none are left
        while (null == resourceObjItr || resourceObjItr != null && !resourceObjItr.hasNext()) {
            if (userIdsBucket.hasNext()) {
                try {
                    // Each load takes exactly one bucket and fetches the details for all its user
                    // ids in one call.
                    List<ResourceObject> usersRO = sapgrcUserAccountsProvider.getUserDetails(userIdsBucket.next(), "Iterate");
                    // The running total counts loaded accounts, not returned ones, and close logs
                    // it.
                    userCount += usersRO.size();
                    resourceObjItr = usersRO.iterator();
                } catch (ConnectorException e) {
                    // hasNext cannot throw the checked ConnectorException, so it is wrapped
                    // unchecked.
                    throw new RuntimeException(e);
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object next() {
        // Only hasNext loads buckets, so each call must follow a hasNext call that returned true.
        // On the first call resourceObjItr is still null.
        return resourceObjItr.next();

    }

}
