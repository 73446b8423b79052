package connector.common.cache;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import net.sf.ehcache.CacheManager;

/**
 * Opens a distributed cache on this host and runs commands typed on standard input against it:
 * put K V, get K, remove K, keys, complete, replicated, replicate, destroy.
 * <p>
 * Arguments: cache name, local RMI port, hosts as host:rmiPort[:remoteObjectPort] separated by
 * commas, and optionally "new" to create the cache with newInstance instead of joining it with
 * existingInstance. Run one process per host, each with the same host list.
 */
public class DistributedCacheExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: DistributedCacheExample cacheName rmiPort host:rmiPort[:remoteObjectPort],... [new]");
            System.exit(1);
        }
        String cacheName = args[0];
        int rmiPort = Integer.parseInt(args[1]);
        // DistributedCache takes the hosts as a List of CacheHost.
        ArrayList<CacheHost> hosts = new ArrayList<>();
        for (String host : args[2].split(",")) {
            String[] parts = host.trim().split(":");
            hosts.add(new CacheHost(parts[0], Integer.parseInt(parts[1]),
                    parts.length > 2 ? Integer.valueOf(parts[2]) : null));
        }
        // -1: ehcache's default socket timeout. The remote object port is read from the host list.
        DistributedCache cache = args.length > 3 && "new".equals(args[3])
                ? DistributedCache.newInstance(-1, cacheName, hosts, rmiPort, 0)
                : DistributedCache.existingInstance(-1, cacheName, hosts, rmiPort, 0);
        System.out.println("Opened " + cacheName + " with " + cache.getCache().getSize() + " elements");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty()) {
                continue;
            }
            try {
                // A destroy, here or on a peer, leaves this instance without a cache.
                if (cache.getCache() == null) {
                    cache = DistributedCache.newInstance(-1, cacheName, hosts, rmiPort, 0);
                    System.out.println("The cache was destroyed; created a new instance");
                }
                switch (words[0]) {
                case "put":
                    cache.put(words[1], words[2]);
                    System.out.println("ok");
                    break;
                case "get":
                    System.out.println(cache.get(words[1]));
                    break;
                case "remove":
                    cache.remove(words[1]);
                    System.out.println("ok");
                    break;
                case "keys":
                    System.out.println(cache.getKeys());
                    break;
                case "complete":
                    cache.putCompletionKey();
                    System.out.println("completion key = " + cache.get("Cache.TotalSizeKey"));
                    break;
                case "replicated":
                    System.out.println(cache.isReplicated());
                    break;
                case "replicate":
                    cache.replicate();
                    System.out.println("rebootstrapped, " + cache.getCache().getSize() + " elements");
                    break;
                case "destroy":
                    DistributedCache.destroyInstance(cacheName);
                    System.out.println("destroyed");
                    break;
                default:
                    System.out.println("unknown command: " + words[0]);
                }
            } catch (Exception e) {
                // e.g. a missing argument, or a cache being torn down by a peer's destroy
                System.out.println("failed: " + e);
            }
        }
        // Leave the peers' copies alone: only this host's manager and its RMI listener stop.
        CacheManager manager = DistributedCache.getCacheManager(cacheName);
        if (manager != null) {
            manager.shutdown();
        }
    }
}
