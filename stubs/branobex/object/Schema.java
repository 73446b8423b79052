/*
 * Stand-in for the identity-management platform's API type of the same name: the platform that
 * loads these connectors can't be had here. Only the members the connectors and the examples
 * (which do the host's part) call.
 */
package branobex.object;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attributes an application defines for one object type.
 */
public class Schema {

    private String objectType;
    private String identityAttribute;
    private String displayAttribute;
    private Map<String, AttributeDefinition> attributes = new LinkedHashMap<>();

    public Schema(String objectType, String identityAttribute, String displayAttribute) {
        this.objectType = objectType;
        this.identityAttribute = identityAttribute;
        this.displayAttribute = displayAttribute;
    }

    public void addAttributeDefinition(AttributeDefinition definition) {
        attributes.put(definition.getName(), definition);
    }

    /**
     * @return the definition, or null when the schema lacks the attribute
     */
    public AttributeDefinition getAttributeDefinition(String name) {
        return attributes.get(name);
    }

    public String getObjectType() {
        return objectType;
    }

    public String getIdentityAttribute() {
        return identityAttribute;
    }

    public String getDisplayAttribute() {
        return displayAttribute;
    }
}
