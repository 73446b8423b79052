package branobex.connector.sapgrc;

import com.sap.conn.jco.JCoDestination;

import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.resource.Resource;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.sapgrc.service.SAPGRCConnectorService;
import branobex.object.Application;
import branobex.object.ResourceObject;

/**
 * Iterates the roles of a group aggregation, building the role objects one bucket of searched
 * roles at a time.
 */
public class SAPGRCConnectorRoleIterator extends AbstractObjectIterator<ResourceObject> {

    private static ConnectorLogger log = ConnectorLogger.getLogger(SAPGRCConnectorRoleIterator.class);

    private SAPGRCConnectorService sapGRCConnectorService;

    private Iterator<List<Resource>> roleBuckets;

    /**
     * Role objects of the currently loaded bucket; null entries stand for filtered or
     * unidentified roles.
     */
    private Iterator<ResourceObject> bucketRoles = Collections.emptyIterator();

    /**
     * The role next returns, found by hasNext.
     */
    private ResourceObject nextRole;

    private int roleCount;

    /**
     * @param app                    the application, whose group schema is iterated
     * @param sapGRCConnectorService service building the role objects (with its own destination)
     * @param jcoDestination         the destination of the aggregation
     * @param roleBuckets            the searched roles, in buckets
     */
    public SAPGRCConnectorRoleIterator(Application app, SAPGRCConnectorService sapGRCConnectorService,
            JCoDestination jcoDestination, Iterator<List<Resource>> roleBuckets) {
        super(app.getSchema("group"));
        this.sapGRCConnectorService = sapGRCConnectorService;
        this.roleBuckets = roleBuckets;
    }

    /**
     * Loads buckets until one yields a role object or none are left.
     */
    @Override
    public boolean hasNext() {
        while (nextRole == null) {
            if (bucketRoles.hasNext()) {
                nextRole = bucketRoles.next();
            } else if (roleBuckets.hasNext()) {
                try {
                    bucketRoles = sapGRCConnectorService.getRoleDetails(roleBuckets.next()).iterator();
                } catch (ConnectorException | CloneNotSupportedException e) {
                    // hasNext cannot throw the checked exceptions, so they are wrapped unchecked.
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
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ResourceObject role = nextRole;
        nextRole = null;
        roleCount++;
        return role;
    }

    /**
     * Logs the number of roles returned.
     */
    @Override
    public void close() {
        log.info(() -> "End of group aggregation with total number of roles fetched from managed system : " + roleCount);
    }
}
