package connector.common.cache;

import java.util.List;

/**
 * A named cache of key/value pairs that can be shared between hosts.
 */
public interface GenericCache {

    void put(String keyName, Object value);

    void put(Object keyName, Object value);

    /**
     * @return the value stored under the key, or null when the key is absent
     */
    Object get(String keyName);

    Object get(Object keyName);

    void remove(String keyName);

    void remove(Object keyName);

    List<String> getKeys();

    /**
     * @return true when the cache holds everything its completion key says it should
     */
    boolean isReplicated();

    /**
     * Loads the cache again from the other hosts.
     */
    void replicate() throws Exception;

    /**
     * Empties the cache on every host.
     */
    void destroy();

    /**
     * Records the current size of the cache, so that a host can tell whether its copy is complete.
     */
    void putCompletionKey();
}
