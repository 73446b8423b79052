/*
 * Stand-in for the identity-management platform's API type of the same name: the platform that
 * loads these connectors can't be had here. Only the members the connectors and the examples
 * (which do the host's part) call.
 */
package branobex.object;

public class AttributeDefinition {

    private String name;

    public AttributeDefinition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
