/*
 * Stand-in for the identity-management platform's API type of the same name: the platform that
 * loads these connectors can't be had here. Only the members the connectors and the examples
 * (which do the host's part) call.
 */
package branobex.object;

/**
 * An object read from an application: identity, display name, type and attributes.
 */
public class ResourceObject {

    private String identity;
    private String displayName;
    private String objectType;
    private Attributes<String, Object> attributes = new Attributes<>();

    public ResourceObject(String identity, String displayName, String objectType) {
        this.identity = identity;
        this.displayName = displayName;
        this.objectType = objectType;
    }

    public String getIdentity() {
        return identity;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setAttributes(Attributes<String, Object> attributes) {
        this.attributes = attributes;
    }

    public Object get(String name) {
        return attributes == null ? null : attributes.get(name);
    }

    @Override
    public String toString() {
        return objectType + " " + identity + " (" + displayName + ") " + attributes;
    }
}
