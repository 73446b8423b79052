/*
 * Stand-in for the identity-management platform's API type of the same name: the platform that
 * loads these connectors can't be had here. Only the members the connectors and the examples
 * (which do the host's part) call.
 */
package branobex.connector;

import branobex.object.Schema;
import branobex.tools.CloseableIterator;

/**
 * Base of the iterators a connector returns for aggregation; T is the type of object iterated.
 */
public abstract class AbstractObjectIterator<T> implements CloseableIterator<Object> {

    public AbstractObjectIterator(Schema schema) {
    }
}
