package connector.common.cache;

import connector.common.logging.ConnectorLogger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.bootstrap.BootstrapCacheLoader;
import net.sf.ehcache.distribution.RMIBootstrapCacheLoader;

/**
 * Loads a distributed cache again from its peers.
 */
public class DistributedCacheReplicatorSynchronizer {

    /** Logger */
    private static ConnectorLogger _log = ConnectorLogger.getLogger(DistributedCacheReplicatorSynchronizer.class);

    /** Names of the caches being rebootstrapped in this JVM */
    private static final Set<String> _rebootstrapping = ConcurrentHashMap.newKeySet();

    private final DistributedCache _distributedCache;

    public DistributedCacheReplicatorSynchronizer(DistributedCache distributedCache) {
        _distributedCache = distributedCache;
    }

    /**
     * @return true while the cache of that name is being rebootstrapped
     */
    public static boolean isRebootstrapping(String cacheName) {
        return _rebootstrapping.contains(cacheName);
    }

    /**
     * Empties the local cache, without telling the peers, and loads it again from a peer through
     * the cache's bootstrap loader, waiting until the load is done. A cache without an RMI
     * bootstrap loader has no peers to load from, so its entries are kept as they are.
     */
    public void rebootstrap() {
        final Cache cache = _distributedCache.getCache();
        BootstrapCacheLoader loader = cache.getBootstrapCacheLoader();
        if (!(loader instanceof RMIBootstrapCacheLoader)) {
            _log.info(() -> "Cache " + cache.getName() + " has no peers to bootstrap from; keeping its "
                    + cache.getSize() + " elements");
            return;
        }
        String cacheName = cache.getName();
        _rebootstrapping.add(cacheName);
        try {
            _log.info(() -> "Rebootstrapping cache " + cacheName + " having " + cache.getSize() + " elements");
            cache.removeAll(true);
            ((RMIBootstrapCacheLoader) loader).doLoad(cache);
            _log.info(() -> "Rebootstrapped cache " + cacheName + ", now having " + cache.getSize() + " elements");
        } finally {
            _rebootstrapping.remove(cacheName);
        }
    }
}
