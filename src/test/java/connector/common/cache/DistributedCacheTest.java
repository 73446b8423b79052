package connector.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import connector.common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Single-host jobs of DistributedCache and the rules they rest on. With the local host as the only
 * cache host, no RMI is set up, so the ports given are never opened.
 */
class DistributedCacheTest {

    private static final int RMI_PORT = 40101;

    private final List<String> _names = new ArrayList<>();

    @AfterEach
    void destroyCaches() throws Exception {
        for (String name : _names) {
            DistributedCache.destroyInstance(name);
        }
    }

    private String uniqueName() {
        String name = "test-" + UUID.randomUUID();
        _names.add(name);
        return name;
    }

    private static ArrayList<CacheHost> hosts(String... names) {
        ArrayList<CacheHost> hosts = new ArrayList<>();
        int port = RMI_PORT;
        for (String name : names) {
            hosts.add(new CacheHost(name, port++, null));
        }
        return hosts;
    }

    private static DistributedCache newLocal(String name) throws Exception {
        return DistributedCache.newInstance(-1, name, hosts(Util.getHostName()), RMI_PORT, 0);
    }

    @Test
    void oneHostStoresReadsAndRemovesEntries() throws Exception {
        DistributedCache cache = newLocal(uniqueName());
        cache.put("a", "1");
        cache.put((Object) 7, "seven");
        assertEquals("1", cache.get("a"));
        assertEquals("seven", cache.get((Object) 7));
        cache.remove("a");
        assertNull(cache.get("a"));
        assertEquals(List.of(7), new ArrayList<Object>(cache.getKeys()));
        cache.putCompletionKey();
        assertTrue(cache.isReplicated());
    }

    @Test
    void memoryLimitOverflowsToDisk() throws Exception {
        DistributedCache cache = DistributedCache.newInstance(-1, uniqueName(), hosts(Util.getHostName()),
                RMI_PORT, 0, 2);
        for (int i = 0; i < 10; i++) {
            cache.put("k" + i, "v" + i);
        }
        assertEquals(10, cache.getCache().getSize());
        assertTrue(cache.getCache().getMemoryStoreSize() <= 2);
        // The disk store is written in the background.
        long deadline = System.currentTimeMillis() + 10000;
        while (cache.getCache().getDiskStoreSize() < 10 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(10, cache.getCache().getDiskStoreSize());
        assertEquals("v0", cache.get("k0"));
    }

    @Test
    void destroyTearsTheManagerDownAndAllowsANewInstance() throws Exception {
        String name = uniqueName();
        DistributedCache cache = newLocal(name);
        cache.put("a", "1");
        CacheManager manager = DistributedCache.getCacheManager(name);

        DistributedCache.destroyInstance(name);

        assertNull(DistributedCache.getCacheManager(name));
        assertEquals(Status.STATUS_SHUTDOWN, manager.getStatus());
        assertNull(cache.getCache());
        DistributedCache again = newLocal(name);
        assertEquals(0, again.getCache().getSize());
    }

    @Test
    void completionKeyCountsItselfAndGoesStaleOnAnyChange() throws Exception {
        DistributedCache cache = newLocal(uniqueName());
        cache.put("a", "1");
        cache.put("b", "2");
        assertFalse(cache.isReplicated());

        cache.putCompletionKey();
        assertEquals(3L, cache.get("Cache.TotalSizeKey"));
        assertTrue(cache.isReplicated());

        cache.put("c", "3");
        assertFalse(cache.isReplicated());
    }

    @Test
    void newInstanceRefusesACacheHoldingDataButSharesAnEmptyOne() throws Exception {
        String name = uniqueName();
        DistributedCache first = newLocal(name);
        DistributedCache second = newLocal(name);
        assertSame(first.getCache(), second.getCache());

        first.put("a", "1");
        Exception e = assertThrows(Exception.class, () -> newLocal(name));
        assertTrue(e.getMessage().startsWith("Cache already exists with data"), e.getMessage());
    }

    @Test
    void loneHostKeepsItsEntriesWhenAnIncompleteCacheIsOpenedAgain() throws Exception {
        String name = uniqueName();
        newLocal(name).put("a", "1");

        DistributedCache existing = DistributedCache.existingInstance(-1, name, hosts(Util.getHostName()), RMI_PORT, 0);

        assertEquals("1", existing.get("a"));
        assertNotNull(DistributedCache.getCacheManager(name));
    }

    @Test
    void listenerTearsDownOnlyWhileNotificationsAreOn() throws Exception {
        String name = uniqueName();
        DistributedCache cache = newLocal(name);
        cache.put("a", "1");

        cache.disableNotifications();
        cache.getCache().removeAll();
        assertEquals(Status.STATUS_ALIVE, DistributedCache.getCacheManager(name).getStatus());

        cache.enableNotifications();
        CacheManager manager = DistributedCache.getCacheManager(name);
        cache.getCache().removeAll();
        assertNull(DistributedCache.getCacheManager(name));
        assertEquals(Status.STATUS_SHUTDOWN, manager.getStatus());
    }

    @Test
    void otherHostsNeedExactlyOneLocalHost() {
        String local = Util.getHostName();
        for (ArrayList<CacheHost> hosts : Arrays.asList(hosts("other.invalid"),
                hosts(local, local.toUpperCase(), "other.invalid"))) {
            String name = uniqueName();
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> DistributedCache.newInstance(-1, name, hosts, RMI_PORT, 0));
            assertTrue(e.getMessage().startsWith("Expected a single local cache host"), e.getMessage());
            assertNull(DistributedCache.getCacheManager(name));
        }
    }
}
