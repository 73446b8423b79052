/*
 * Stand-in for the identity-management platform's API type of the same name: the platform that
 * loads these connectors can't be had here. Only the members the connectors and the examples
 * (which do the host's part) call.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.List;

/**
 * A configured application: its attributes, owner and schemas.
 */
public class Application {

    private Attributes<String, Object> attributes = new Attributes<>();
    private List<Schema> schemas = new ArrayList<>();
    private Identity owner;

    public Application(String name) {
    }

    public Attributes<String, Object> getAttributes() {
        return attributes;
    }

    public Object getAttributeValue(String name) {
        return attributes.get(name);
    }

    public String getStringAttributeValue(String name) {
        Object value = attributes.get(name);
        return value == null ? null : value.toString();
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void addSchema(Schema schema) {
        schemas.add(schema);
    }

    /**
     * @return the schema of the object type, or null
     */
    public Schema getSchema(String objectType) {
        for (Schema schema : schemas) {
            if (schema.getObjectType().equals(objectType)) {
                return schema;
            }
        }
        return null;
    }

    public Identity getOwner() {
        return owner;
    }

    public void setOwner(Identity owner) {
        this.owner = owner;
    }
}
