/*
 * Stand-in for the identity-management platform's API type of the same name: the platform that
 * loads these connectors can't be had here. Only the members the connectors and the examples
 * (which do the host's part) call.
 */
package branobex.object;

import java.util.HashMap;
import java.util.Map;

public class Attributes<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public Attributes() {
        super();
    }

    public Attributes(Map<? extends K, ? extends V> map) {
        super(map);
    }

    /**
     * @return the value as a boolean (a Boolean, or a string such as "true"), or the default when
     *         the attribute is absent
     */
    public boolean getBoolean(String name, boolean defaultValue) {
        Object value = get(name);
        if (value == null) {
            return defaultValue;
        }
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString());
    }
}
