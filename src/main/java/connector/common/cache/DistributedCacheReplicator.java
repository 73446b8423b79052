package connector.common.cache;

import net.sf.ehcache.distribution.RMIBootstrapCacheLoader;

/**
 * Bootstrap loader of a distributed cache that has other hosts: when the cache is added to its
 * manager, it fills the cache from one of the peers over RMI. Its synchronous load,
 * {@link #doLoad(net.sf.ehcache.Ehcache)}, is what {@link DistributedCacheReplicatorSynchronizer}
 * uses to rebootstrap the cache.
 */
public class DistributedCacheReplicator extends RMIBootstrapCacheLoader {

    /**
     * @param asynchronous     whether the initial load runs in a thread of its own
     * @param maximumChunkSize the most bytes fetched from a peer in one request
     */
    public DistributedCacheReplicator(boolean asynchronous, int maximumChunkSize) {
        super(asynchronous, maximumChunkSize);
    }
}
