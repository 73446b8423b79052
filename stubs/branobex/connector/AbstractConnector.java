/*
 * Stand-in for the identity-management platform's API type of the same name: the platform that
 * loads these connectors can't be had here. Only the members the connectors and the examples
 * (which do the host's part) call.
 */
package branobex.connector;

import java.util.Map;

import eldevan.ConnectorServices;

import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * The platform's connector base: holds the application the connector serves.
 */
public class AbstractConnector {

    private Application application;
    private ConnectorServices connectorServices;

    public AbstractConnector(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    public Schema getSchema(String objectType) {
        return application.getSchema(objectType);
    }

    public String getStringAttribute(String name) {
        return application.getStringAttributeValue(name);
    }

    /**
     * @return the stored value decrypted by the connector services, or as stored when there are
     *         none
     */
    public String getEncryptedAttribute(String name) {
        String value = application.getStringAttributeValue(name);
        return value == null || connectorServices == null ? value : connectorServices.decrypt(value);
    }

    public void setConnectorServices(ConnectorServices connectorServices) {
        this.connectorServices = connectorServices;
    }

    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        throw new UnsupportedOperationException("provision");
    }

    /**
     * Builds an object of the schema's type from a map, taking identity and display name from the
     * schema's identity and display attributes.
     */
    public static ResourceObject defaultTransformObject(Schema schema, Map<String, Object> map) {
        Object identity = map.get(schema.getIdentityAttribute());
        Object display = map.get(schema.getDisplayAttribute());
        ResourceObject object = new ResourceObject(identity == null ? null : identity.toString(),
                display == null ? null : display.toString(), schema.getObjectType());
        object.setAttributes(new Attributes<>(map));
        return object;
    }
}
