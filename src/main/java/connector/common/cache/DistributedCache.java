/*
 * Wraps an Ehcache Cache as a GenericCache and replicates it over RMI to the peer hosts given as
 * CacheHost objects. A static map holds one CacheManager per cache name. The manager is built on
 * first use, with manual peer discovery of the remote hosts and an RMI listener on the local host.
 * Each constructor then fetches or creates the named cache, attaching an asynchronous replicator
 * and bootstrap loader when more than one host is listed, plus an inner CacheListener.
 * putCompletionKey records the cache size so isReplicated can compare it with the current size,
 * and existingInstance calls replicate to rebootstrap when they differ. destroy empties the peers
 * and the local cache; the listener reacts to removeAll by clearing the cache, shutting its
 * manager down and dropping it from the map.
 */
package connector.common.cache;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.reflection.LibraryVersionDetector;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.bootstrap.BootstrapCacheLoader;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;
import net.sf.ehcache.config.FactoryConfiguration;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;
import net.sf.ehcache.distribution.CachePeer;
import net.sf.ehcache.distribution.RMIAsynchronousCacheReplicator;
import net.sf.ehcache.distribution.RMICacheManagerPeerListenerFactory;
import net.sf.ehcache.distribution.RMICacheManagerPeerProviderFactory;
import net.sf.ehcache.event.CacheEventListener;

/**
 * Instances share state only through the static manager map; everything else, including _cache and
 * the notification flag, belongs to one instance.
 */
public class DistributedCache implements GenericCache {

    /** Logger */
    private static ConnectorLogger _log = ConnectorLogger.getLogger(DistributedCache.class);

    /**
     * Set by the full constructor, or looked up lazily by destroy; the owning instance's
     * CacheListener sets it back to null after handling removeAll.
     */
    private Cache _cache = null;
    /**
     * Shared by every instance and keyed by cache name, so all instances for one name use the same
     * manager. Entries are added, removed and looked up only under the class lock.
     */
    private static Map<String, CacheManager> _cacheManagers = null;
    /**
     * Serves as the Ehcache cache name, the key into the manager map, the configuration name when
     * supported and the path part of each peer RMI URL.
     */
    private String _cacheName = null;
    /** List of cache hosts */
    protected List<CacheHost> _cacheHosts;
    /**
     * Read by CacheListener.notifyRemoveAll; the base constructor turns it on and replicate turns
     * it off only while rebootstrapping.
     */
    private boolean _notificationsEnabled;

    /**
     * Either a listener created here or one found already registered on an existing cache;
     * replicate unregisters it for the rebootstrap and then registers it again.
     */
    private CacheListener _eventListener;

    /**
     * A maxElementsInMemory of -1 means an unbounded memory store and no disk store tier.
     */
    public static DistributedCache newInstance(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort) throws Exception {
        return newInstance(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, -1);
    }
    
    /**
     * Passes isInitialCreation as true, so construction fails if the manager already holds this
     * cache with elements in its memory store.
     */
    public static DistributedCache newInstance(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort, int maxElementsInMemory) throws Exception {
        return new DistributedCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, maxElementsInMemory, true);
    }
    
    /**
     * isReplicated is false both when the completion key is absent and when sizes differ, so a
     * cache without the key is always rebootstrapped here.
     */
    public static DistributedCache existingInstance(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort) throws Exception {
        DistributedCache instance = new DistributedCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, -1, false);
        if (!instance.isReplicated()) {
            instance.replicate();
        }
        return instance;
    }
    
    /**
     * Acts only when a manager is mapped to the name; the name-only constructor leaves _cache
     * null, so destroy fetches the cache from that manager.
     */
    public static void destroyInstance(String cacheName) throws Exception {
        if (getCacheManager(cacheName)!=null) {
            DistributedCache instance = new DistributedCache(cacheName);
            instance.destroy();
        }
    }

    /**
     * Returns null both when the map was never created or is empty and when the name has no entry.
     */
    public static CacheManager getCacheManager(String cacheName) {
        synchronized (DistributedCache.class) {
            if (!Util.isEmpty(_cacheManagers)) {
                return _cacheManagers.get(cacheName);
            }
        }
        return null;
    }

    /**
     * Does nothing when the map is null or empty; it does not shut the removed manager down.
     */
    public static void removeCacheManager(final String cacheName) {
        synchronized (DistributedCache.class) {
            if (!Util.isEmpty(_cacheManagers)) {
                _log.info(()->"Removing cache manager for " + cacheName + " from map");
                _cacheManagers.remove(cacheName);
            }
        }
    }

    /**
     * Creates the map on first use; a second call for the same name replaces the mapped manager.
     */
    public static void addCacheManager(final CacheManager cacheManager,
                                       final String cacheName) {
        synchronized (DistributedCache.class) {
            if (_cacheManagers == null) {
                _cacheManagers = new HashMap<>();
            }
            _cacheManagers.put(cacheName, cacheManager);
            _log.info(()->"Cache manager for " + cacheName + " added to map");
        }
    }

    /**
     * Sets only the name and the notification flag; used by destroyInstance and as the first step
     * of the full constructor.
     */
    protected DistributedCache(String cacheName) throws Exception {
        _cacheName = cacheName;
        enableNotifications();
    }

    public DistributedCache (int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort) throws Exception {
        this(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, -1, false);
    }
    
    public DistributedCache (int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort, int maxElementsInMemory, boolean isInitialCreation) throws Exception {
        this(cacheName);
        // Also fills _cacheHosts, which the replication check below depends on.
        CacheManager manager = getCacheManager(_cacheName, cacheHosts, rmiPort, remoteObjectPort, maxElementsInMemory, isInitialCreation, socketTimeoutMillis);
        if (null == manager) {
            _log.error(() -> "Failed to create Cache Manager");
            throw new Exception("Could not create cache manager");
        }
        // The class lock makes the lookup and the later addCache one step with respect to other
        // constructors in this JVM.
        synchronized (DistributedCache.class) {
            _cache = manager.getCache(_cacheName); 
                
            if (null != _cache) {
                _log.info(()->"Got cache " + _cacheName + " having " + _cache.getSize() +
                        " elements from cache manager");
                // The cache exists. Reuse an already registered listener, if any
                Set<CacheEventListener> cacheEventListeners = _cache.getCacheEventNotificationService().getCacheEventListeners();
                // A listener found here belongs to the instance that registered it, so its
                // removeAll handling reads that instance's notification flag and clears that
                // instance's _cache.
                for (CacheEventListener listener : Util.safeIterable(cacheEventListeners)) {
                    if (listener instanceof CacheListener) {
                        _eventListener = (CacheListener) listener;
                        _log.info(()->"Got cache listener, for  " + cacheName);
                        break;
                    }
                }
            } else {
                if (maxElementsInMemory == -1) {
                	// Uses the Ehcache constructor (name, maxElementsInMemory, overflowToDisk,
                	// eternal, timeToLive, timeToIdle): unbounded, no overflow to disk, eternal.
                	_cache = new Cache(_cacheName, Integer.MAX_VALUE, false, true, Long.MAX_VALUE, Long.MAX_VALUE);
                	_log.info(()->"[Default] Created Cache with maxElementsInMemory as " + Integer.MAX_VALUE);
                } else {
                	// Overflow to disk is on here, matching the disk store that the manager
                	// configures whenever a limit is given.
                	_cache = new Cache(_cacheName, maxElementsInMemory, true, true, Long.MAX_VALUE, Long.MAX_VALUE);
                	_log.info(()->"Created Cache with maxElementsInMemory as " + maxElementsInMemory);
                }
                
                // Register replication and bootstrapping manually when there are other hosts
                if (_cacheHosts!=null && _cacheHosts.size()>1) {
                    RMIAsynchronousCacheReplicator replicator = null;
                    try {
                        replicator = getRMIAsynchronousCacheReplicator();
                    } catch (InstantiationException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
                        throw new Exception("Failed to create instance of RMIAsynchronousCacheReplicator " + e);
                    }
                    _cache.getCacheEventNotificationService().registerListener(replicator);
                    BootstrapCacheLoader bootstrapLoader =
                            new DistributedCacheReplicator(true, 500 * 10000 );
                    _cache.setBootstrapCacheLoader(bootstrapLoader);
                }

                _eventListener = new CacheListener();
                _cache.getCacheEventNotificationService().registerListener(_eventListener);

                // Checked again before adding; if the manager already has this name, its cache is
                // kept and the cache built above, with its listeners, goes unused.
                Cache found = manager.getCache(_cacheName);
                if (null == found) {
                    manager.addCache(_cache);
                    _log.info(()->"New Cache " + _cacheName + " was added to the manager");
                }else { _log.warn(()->"Found cache when not expecting it - using the configured cache.");
                _cache = found;}
            }
        }
    }
    
    /**
     * Asks LibraryVersionDetector for a constructor matching either parameter list, then picks the
     * arguments by which signature came back.
     */
    private RMIAsynchronousCacheReplicator getRMIAsynchronousCacheReplicator ( ) throws Exception, InstantiationException, IllegalAccessException, InvocationTargetException, ClassNotFoundException {
        Constructor constructor;
        /* Try to find the constructor with 7 arguments first */
        Class[] paramClasses = {Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE,
            Boolean.TYPE, Integer.TYPE, Integer.TYPE};
        Class[] alternateParamClasses = {Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Integer.TYPE};
        Class clazz = Class.forName("net.sf.ehcache.distribution.RMIAsynchronousCacheReplicator");
        try {
            constructor = LibraryVersionDetector.getConstructor(clazz, paramClasses, alternateParamClasses);
        } catch (NoSuchMethodException e) {
            throw new Exception ("Failed to get constructor for class RMIAsynchronousCacheReplicator " + e);
        }
        Class[] types = constructor.getParameterTypes();
        // An exact match on the 7-argument types gets the extended arguments; any other
        // constructor returned is called with the 5-argument form. All boolean flags are true in
        // both.
        if (Arrays.equals(types,paramClasses))
            return (RMIAsynchronousCacheReplicator) constructor.newInstance(
                    true, true, true, true, true, 500, 5000);
        // Fall back to the 5-argument constructor
        return (RMIAsynchronousCacheReplicator) constructor.newInstance(
                true, true, true, true, 500);
    }
    
    /**
     * Wraps the checked encoding exception in a plain Exception; for example "my cache" becomes
     * "my+cache".
     */
    private String encodeCacheName(String cacheName) throws Exception {
        try {
            cacheName = URLEncoder.encode(cacheName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new Exception(e);
        }
        return cacheName;
    }
    
    /**
     * Builds and maps a new manager only when none exists for the name; otherwise the existing one
     * is reused and all configuration arguments are ignored.
     */
    private CacheManager getCacheManager(String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort, int maxElementsInMemory, boolean isInitialCreation, int socketTimeoutMillis) throws Exception {
        // Runs outside the lock and replaces this instance's host list on every call.
        _cacheHosts = toCacheHost(cacheHosts, rmiPort, remoteObjectPort);
        synchronized (DistributedCache.class) {
            if (null == getCacheManager(cacheName)) {

                Configuration config = new Configuration();
                //No configuration setName available in ehcache-1.6.0-beta3.jar
                //net.sf.ehcache.config.Configuration.setName(java.lang.String)
                Class[] paramClasses = {String.class};
                Method method = null;
                try {
                    // Looked up reflectively so that a library without Configuration.setName still
                    // works; the manager is then left unnamed.
                    method = LibraryVersionDetector.getJarMethod(Configuration.class,
                            "setName", paramClasses, null);
                } catch (NoSuchMethodException e) {
                    _log.info(()->"setName method is not available. IIQ is using ehcache-1.6.0-beta3.jar");
                }
                if (null != method) {
                    try {
                        method.invoke(config, cacheName);
                    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                        throw new Exception("Failed to set cache manager name"+ e);
                    }
                }

                FactoryConfiguration peerProviderConfig = new FactoryConfiguration();
                peerProviderConfig.setClass
                        (RMICacheManagerPeerProviderFactory.class.getName());
                
                // Get the cache hosts, who are not the local host
                List<CacheHost> remoteHosts = getRemoteCacheHosts();
                // With no remote hosts, neither a peer provider nor a peer listener is configured.
                if (!Util.isEmpty(remoteHosts)) {
                    String rmiUrls = "";
                    String separator = "";
                    for (CacheHost remoteHost : remoteHosts) {
                        // Each host's own RMI port is used, not rmiPort; hosts a and b on 40001
                        // with name c give "//a:40001/c|//b:40001/c".
                        rmiUrls = rmiUrls + separator + createRmiUrl(remoteHost, cacheName);
                        separator = "|";
                    }
                    peerProviderConfig.setProperties("peerDiscovery=manual, rmiUrls="+ rmiUrls);
                    config.addCacheManagerPeerProviderFactory(peerProviderConfig);

                    // Set rmiPort to differentiate actual RMI listener port, 
                    // apart from the locally hosted server URLs port
                    String peerListenerProps = "port=" + rmiPort;
                    // Throws IllegalArgumentException unless exactly one configured host matches
                    // the local hostname; this is reached only when remote hosts exist.
                    CacheHost localCacheHost = getLocalCacheHost();
                    // In case some ports has different remoteObjectPort assigned, set it and configure it
                    if (null != localCacheHost.getRemoteObjectPort())
                        peerListenerProps = peerListenerProps + ", " +
                                "remoteObjectPort=" + localCacheHost.getRemoteObjectPort();
                    // -1 leaves the library default; otherwise the properties read like
                    // "port=40001, remoteObjectPort=40002, socketTimeoutMillis=2000".
                    if (socketTimeoutMillis!= -1) {
                        peerListenerProps = peerListenerProps + ", " + "socketTimeoutMillis=" + socketTimeoutMillis;
                    }
                    FactoryConfiguration peerListenerConfig = new FactoryConfiguration();
                    peerListenerConfig.setClass
                            (RMICacheManagerPeerListenerFactory.class.getName());
                    peerListenerConfig.setProperties(peerListenerProps);
                    config.addCacheManagerPeerListenerFactory(peerListenerConfig);
                }
                
                CacheConfiguration defaultCacheConfig = new CacheConfiguration();
                config.addDefaultCache(defaultCacheConfig);
                
                // Any memory limit adds a disk store under java.io.tmpdir, which the bounded cache
                // above overflows into.
                if (maxElementsInMemory!=-1) {
                	// With a memory limit, the disk store is used as an extension of the memory store.
                	_log.warn(() -> " Enabling Cache Disk Store Tier ");
                	DiskStoreConfiguration cacheDiskStoreConfig = new DiskStoreConfiguration();
                	cacheDiskStoreConfig.setPath(System.getProperty("java.io.tmpdir"));
                	config.addDiskStore(cacheDiskStoreConfig);
                	_log.warn(()->" Cache Disk Store Tier would be maintained at [" +System.getProperty("java.io.tmpdir")+"\\"+cacheName +".data ]");
                }

                // Creating the manager inside the lock means concurrent constructors for one name
                // cannot build two managers.
                addCacheManager(new CacheManager(config), cacheName);
            } else {
                _log.info(() -> "Found cacheManager in map");
            }
        }
        // Do this outside of the synchronized block in case the cache manager was just created
        if (isInitialCreation && getCacheManager(cacheName)!=null) {
            Cache cache = getCacheManager(cacheName).getCache(cacheName);
            if (null != cache && cache.getMemoryStoreSize() > 0) {
                throw new Exception("Cache already exists with data for '" + cacheName + "'");
            }
        }
        return getCacheManager(cacheName);
    }
    
    private String createRmiUrl(CacheHost host, String cacheName) {
        return "//" + host.getHostname() + ":" + host.getRmiPort() + "/" + cacheName;
    }

    /**
     * Return all CacheHosts that have the name that match the local server name
     * @param local Whether we want local or remote hosts
     * @return List of CacheHosts that have the same name as local server or remote
     */
    private List<CacheHost> getCacheHosts(boolean local) {
        // Stays null when no hosts are configured, so callers get null rather than an empty list.
        List<CacheHost> hosts = null;
        String localHost = Util.getHostName();

        if(!Util.isEmpty(_cacheHosts)) {

            hosts = new ArrayList<CacheHost>();

            for(CacheHost host : _cacheHosts) {
                final String hostName = host.getHostname();
                _log.debug(()-> "Checking host: " + hostName);
                // A host is kept when its match with the local name equals the requested flag:
                // local=true keeps matches, local=false keeps the rest.
                boolean add = local == localHost.toUpperCase().equals(host.getHostname().toUpperCase());
                if(add) {
                    _log.debug(()->"Adding: " + hostName);
                    hosts.add(host);
                }
                else {
                    _log.debug(()->"Not adding: " + host);
                }
            }
        }

        return hosts;
    }

    /**
     * Convert cacheHost to a List.
     * If passed in value is already the correct type just pass it through,
     * otherwise an empty list is returned.
     */
    protected List<CacheHost> toCacheHost(Object servers, int rmiPort, int remoteObjectPort) {
        ArrayList<CacheHost> cacheHosts = new ArrayList<CacheHost>();
        // Only the first element is type-checked. The given list is copied.
        // Anything else, including null or an empty list, yields an empty list. rmiPort and
        // remoteObjectPort are not used here.
        if(servers instanceof List && !Util.isEmpty((List)servers) && (((List)servers).get(0) instanceof CacheHost)) {
            cacheHosts = new ArrayList<CacheHost>((List)servers);
        }
        return cacheHosts;
    }
    
    @Override
    public void put(String keyName, Object value) {
        // Stored as an Element; a registered replicator copies the put to peers.
        _cache.put(new Element(keyName, value));
    }

    @Override
    public void put(Object keyName, Object value) {
        _cache.put(new Element(keyName, value));
    }

    @Override
    public Object get(String keyName) {
        Element element = _cache.get(keyName);
        // Returns null both for a missing key and for a key stored with a null value.
        return null != element?element.getObjectValue():null;
    }

    @Override
    public Object get(Object keyName) {
        Element element = _cache.get(keyName);
        return null != element?element.getObjectValue():null;
    }

    @Override
    public void remove(String keyName) {
        _cache.remove(keyName);
    }

    @Override
    public void remove(Object keyName) {
        _cache.remove(keyName);
    }

    @Override
    public List<String> getKeys() {
        // The list includes "Cache.TotalSizeKey" once putCompletionKey has run.
        return _cache.getKeys();
    }

    @Override
    public boolean isReplicated() {
        boolean isReplicated = false;

        // The size stored under this key already counts the key itself, so a fully replicated
        // cache has exactly that size.
        Element cacheTotalSizeElement = _cache.get("Cache.TotalSizeKey");

        if(null != cacheTotalSizeElement) {
            long totalCacheSize = _cache.getSize();
            // The value is the long autoboxed by putCompletionKey.
            long size = (Long) cacheTotalSizeElement.getValue();
            isReplicated = size == totalCacheSize;
            _log.debug(() -> "Cache.TotalSizeKey = " + size + " and cache current size = " + totalCacheSize);
        } else {
            _log.debug(() -> "cacheTotalSizeElement is null - cache size = " + _cache.getSize());
        }

        return isReplicated;
    }

    @Override
    public void replicate() throws Exception {
        // The listener is detached and notifications disabled so that removeAll events raised
        // while rebootstrapping do not tear the cache down.
        try {
            if (null!= getCacheEventListener())
                getCache().getCacheEventNotificationService().unregisterListener(getCacheEventListener());

            // keep removeAll notifications from being acted on while rebootstrapping
            disableNotifications();

            Set<CacheEventListener> cacheListeners = getCache().getCacheEventNotificationService().getCacheEventListeners();
            _log.info(()->"The count of listeners for cache is : " + (cacheListeners != null
                    ? cacheListeners.size()
                    : 0));
            for (CacheEventListener eventListener : Util.safeIterable(cacheListeners)) {
                _log.info(() -> "Listener type is " + eventListener.getClass().toString());
            }

            // DistributedCacheReplicatorSynchronizer performs the rebootstrap on this instance.
            new DistributedCacheReplicatorSynchronizer(this).rebootstrap();

        } finally {
            // Runs even if rebootstrap throws, so the listener and notifications are always
            // restored.
            if (null!= getCacheEventListener())
                getCache().getCacheEventNotificationService().registerListener(getCacheEventListener());

            enableNotifications();
        }
    }

    @Override
    public void destroy() {
        // Does nothing when no manager is mapped to the name.
        if (null != getCacheManager(_cacheName)) {
        	if (null == _cache) {
        		_cache = getCacheManager(_cacheName).getCache(_cacheName);
        	}
        	if (null!=_cache) {
        		
        		// Peers are found through the manager's provider registered as "RMI"; with no
        		// provider, only the local cache is cleared.
        		CacheManagerPeerProvider cachePeerProvider = getCacheManager(_cacheName).getCacheManagerPeerProvider("RMI");
                if (cachePeerProvider != null) {
                    List<CachePeer> cachePeers = cachePeerProvider.listRemoteCachePeers(getCacheManager(_cacheName).getCache(_cacheName));
                    for (CachePeer cachePeer : Util.safeIterable(cachePeers)) {
                        try {
                            String peerUrl = cachePeer.getUrl();
                            _log.info(()->"Trying to remove keys from peer " + peerUrl);
                            // Each peer's failure is logged and skipped, so one unreachable peer
                            // does not stop the others or the local clear.
                            cachePeer.removeAll();
                        } catch (Exception e) {
                            _log.error(()->"Exception while removing keys from peer " + e);
                        }
                    }
                }
                _log.info(()->"Destroyed Peers, Now destroying myself (" + Util.getHostName() + ") ");
                // Ehcache's removeAll(true) asks not to notify cache replicators, since the peers
                // were already cleared above.
                if (_cache != null) _cache.removeAll(true);
        	}          
        }
    }

    @Override
    public void putCompletionKey() {
        // Two puts make the stored size count the key: with 10 entries, the first put stores 10
        // and grows the cache to 11, and the second overwrites the key with 11.
        long beforeTotalSize = _cache.getSize();
        Element cacheSizeElement = new Element("Cache.TotalSizeKey", beforeTotalSize);
        _cache.put(cacheSizeElement);
        long totalSize = _cache.getSize();
        cacheSizeElement = new Element("Cache.TotalSizeKey", totalSize);
        _cache.put(cacheSizeElement);
        _log.info(()->"Total current size of the cache " + totalSize + ", before size update it was " + beforeTotalSize);
    }

    public Cache getCache() {
        return _cache;
    }
    
    public List<CacheHost> getRemoteCacheHosts() {
        return getCacheHosts(false);
    }
    
    /**
     * Throws IllegalArgumentException when no configured host, or more than one, matches the local
     * hostname.
     */
    public CacheHost getLocalCacheHost() {
        List<CacheHost> hosts = getCacheHosts(true);
        if (1!=hosts.size())
            throw new IllegalArgumentException("Expected a single local cache host.  Found: " + hosts);
        return hosts.get(0);
    }
    
    public void disableNotifications() {
        this._notificationsEnabled=false;
    }

    public void enableNotifications() {
        this._notificationsEnabled=true;
    }
    
    public CacheListener getCacheEventListener() {
        return this._eventListener;
    }
    
    /**
     * Cache listener: reacts to a removeAll event by clearing the local cache
     * and releasing its cache manager.
     */
    class CacheListener implements CacheEventListener {
        /**
         * {@inheritDoc}
         * Unless notifications are off or the cache is being rebootstrapped, clears the cache,
         * removes it from its manager and shuts the manager down.
         */
        @Override
        public void notifyRemoveAll(Ehcache ehcache) {
            // The name is taken from the event's cache, and the manager is looked up again for
            // each step rather than held in a variable.
            final String cacheName = ehcache.getName();
            // Ignored while DistributedCacheReplicatorSynchronizer reports a rebootstrap of this
            // name, or while this listener's owner has notifications off.
            if (!DistributedCacheReplicatorSynchronizer.isRebootstrapping(cacheName) && _notificationsEnabled) {
                _log.info(()->"notifyRemoveAll on " + Util.getHostName() +
                        " called, input = " + cacheName);
                if (null !=getCacheManager(cacheName) &&
                        null != getCacheManager(cacheName).getCache(cacheName)) {
                    try {
                        _log.info(()->"notifyRemoveAll: " + Util.getHostName() +
                                " Cache size is " + getCacheManager(cacheName).getCache(cacheName).getSize());

                        // Unregistered first so that the removeAll below does not call back into
                        // this listener.
                        if (null != _eventListener)
                            getCacheManager(cacheName).getCache(cacheName).getCacheEventNotificationService().unregisterListener(_eventListener);
                        getCacheManager(cacheName).getCache(cacheName).removeAll(true);
                        _log.info(()->"notifyRemoveAll: " + Util.getHostName() +
                                " Cache size is now " + getCacheManager(cacheName).getCache(cacheName).getSize());
                        // The cache is removed from its manager before the manager is shut down.
                        removeCache(cacheName);
                        shutdownCacheManager(cacheName);

                    } catch (Exception e) {
                        _log.error(()->"Failed in notifyRemoveAll: " + e);
                    } finally {
                        // Runs even after a failure, so the map no longer hands out this manager
                        // and the owning instance loses its cache reference.
                        if (null !=getCacheManager(cacheName)) {
                            removeCacheManager(cacheName);
                        }
                        _cache = null;
                    }
                }
            } else {
                _log.info(()->"notifyRemoveAll on " + Util.getHostName() +
                        " called. Not responding since" +
                        (DistributedCacheReplicatorSynchronizer.isRebootstrapping(cacheName) ?
                                " cache is being rebootstrapped" : "notifications are off"));
            } 
        }

        /**
         * Only removeAll is handled; every other event is ignored.
         */
        @Override
        public void dispose() {};
        @Override
        public void notifyElementEvicted ( Ehcache arg0, Element arg1 ) {};
        @Override
        public void notifyElementExpired ( Ehcache arg0, Element arg1 ) {};
        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        };

        @Override
        public void notifyElementPut(Ehcache arg0, Element arg1) throws CacheException {}

        @Override
        public void notifyElementRemoved(Ehcache arg0, Element arg1) throws CacheException {}

        @Override
        public void notifyElementUpdated(Ehcache arg0, Element arg1) throws CacheException {}

        /**
         * Remove the cache from CacheManager list of caches.
         * This would release the cache lock, so that cache could be re-created.
         * @param cacheName name of the cache to remove
         */
        private void removeCache(String cacheName) {
            // Errors are logged and swallowed so that notifyRemoveAll still goes on to shut the
            // manager down.
            try {
                if (null != getCacheManager(cacheName) &&
                    null != getCacheManager(cacheName).getCache(cacheName)) {
                    _log.info(()->"Removing cache " + cacheName + " from cache manager");
                    // Removal goes through the cache's own manager reference.
                    getCacheManager(cacheName).getCache(cacheName).getCacheManager().removeCache(cacheName);
                }
            } catch (Exception e) {_log.error(()->"Failed to remove cache: " + e.getMessage());}

        }

        /**
         * Shutdown cache manager specified by the given cacheName.
         * This would release the cache lock, so that a new cache manager could be re-created on the same host.
         * @param cacheName cache name, which cache manager needs to shutdown
         */
        private void shutdownCacheManager(String cacheName) {
            // shutdown cache-manager, otherwise it's lock won't be released,
            // that prevents cache manager further re-creation.
            try {
                // Errors are logged only; the caller's finally block still removes the map entry.
                if (null != getCacheManager(cacheName)) {
                    _log.info(()->"Shutting down cache manager");
                    getCacheManager(cacheName).shutdown();
                }
            } catch (Exception e) {_log.error(()->"Failed to shutdown cache manager: " + e.getMessage());}


        }

    }
}
