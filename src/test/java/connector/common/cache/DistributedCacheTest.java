/*
 * Exercises DistributedCache's static registry of caches by name: creating, reopening, sharing and
 * destroying instances, the completion key, disk overflow and host validation. Each test takes a
 * random cache name recorded in _names, so the after-each step destroys that cache even when the
 * test fails. Most tests use a single host named like this machine. The replication test starts
 * DistributedCacheExample in a second JVM, sends it one command per line on its standard input and
 * reads its answers line by line through _peerOut.
 */
package connector.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import connector.common.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs of DistributedCache and the rules they rest on. With the local host as the only cache host,
 * no RMI is set up, so the ports given are never opened; replication runs against a second JVM.
 */
class DistributedCacheTest {

    /**
     * The first host gets this port and each following host the next one, so hosts(a, b) places a
     * at 40101 and b at 40102.
     */
    private static final int RMI_PORT = 40101;

    /**
     * Every name handed out by uniqueName, including those whose creation then failed, is
     * destroyed after the test.
     */
    private final List<String> _names = new ArrayList<>();

    /**
     * Set only by the replication test; its input writer and the queue of its output lines belong
     * to the same process.
     */
    private Process _peer;
    private PrintWriter _peerIn;
    private final BlockingQueue<String> _peerOut = new LinkedBlockingQueue<>();

    @AfterEach
    void destroyCaches() throws Exception {
        // Kills the peer JVM first, so it never outlives the test that started it.
        if (_peer != null) {
            _peer.destroyForcibly();
        }
        for (String name : _names) {
            DistributedCache.destroyInstance(name);
        }
    }

    private String uniqueName() {
        // A random name keeps tests from sharing a cache in the registry or on disk.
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
        // The cast gives the Integer key the static type Object, so the Object-keyed overloads are
        // called; a later get must find it through the same cast.
        cache.put((Object) 7, "seven");
        assertEquals("1", cache.get("a"));
        assertEquals("seven", cache.get((Object) 7));
        cache.remove("a");
        assertNull(cache.get("a"));
        // After "a" is removed, only the Integer key 7 is left.
        assertEquals(List.of(7), new ArrayList<Object>(cache.getKeys()));
    }

    @Test
    void memoryLimitOverflowsToDisk() throws Exception {
        // The last argument caps the memory store: with a cap of 2, at most 2 of the 10 entries
        // stay in memory and the rest go to disk.
        DistributedCache cache = DistributedCache.newInstance(-1, uniqueName(), hosts(Util.getHostName()),
                RMI_PORT, 0, 2);
        for (int i = 0; i < 10; i++) {
            cache.put("k" + i, "v" + i);
        }
        assertEquals(10, cache.getCache().getSize());
        assertTrue(cache.getCache().getMemoryStoreSize() <= 2);
        // The disk store is written in the background.
        await(10, () -> cache.getCache().getDiskStoreSize());
        // k0, the first entry put, is still readable after the overflow.
        assertEquals("v0", cache.get("k0"));
    }

    @Test
    void destroyTearsTheManagerDownAndAllowsANewInstance() throws Exception {
        String name = uniqueName();
        DistributedCache cache = newLocal(name);
        cache.put("a", "1");
        // The manager is captured before the destroy, so its status can still be checked
        // afterwards.
        CacheManager manager = DistributedCache.getCacheManager(name);

        DistributedCache.destroyInstance(name);

        assertNull(DistributedCache.getCacheManager(name));
        assertEquals(Status.STATUS_SHUTDOWN, manager.getStatus());
        // The old handle no longer reaches any cache, and a new instance under the same name
        // starts empty.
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

        // With two entries, the completion key holds 3 as a Long, counting itself as well.
        cache.putCompletionKey();
        assertEquals(3L, cache.get("Cache.TotalSizeKey"));
        assertTrue(cache.isReplicated());

        // Any later put makes the completion key stale, so isReplicated turns false.
        cache.put("c", "3");
        assertFalse(cache.isReplicated());
    }

    @Test
    void newInstanceRefusesACacheHoldingDataButSharesAnEmptyOne() throws Exception {
        String name = uniqueName();
        DistributedCache first = newLocal(name);
        DistributedCache second = newLocal(name);
        // While the cache is empty, a second newInstance under the same name shares the same Cache
        // object.
        assertSame(first.getCache(), second.getCache());

        first.put("a", "1");
        // Once the cache holds an entry, a third newInstance under that name throws.
        Exception e = assertThrows(Exception.class, () -> newLocal(name));
        assertTrue(e.getMessage().startsWith("Cache already exists with data"), e.getMessage());
    }

    @Test
    void loneHostKeepsItsEntriesWhenAnIncompleteCacheIsOpenedAgain() throws Exception {
        String name = uniqueName();
        // The cache holds data but no completion key when it is opened again below.
        newLocal(name).put("a", "1");

        DistributedCache existing = DistributedCache.existingInstance(-1, name, hosts(Util.getHostName()), RMI_PORT, 0);

        assertEquals("1", existing.get("a"));
        assertNotNull(DistributedCache.getCacheManager(name));
    }

    @Test
    void listenerKeepsTheManagerWhileNotificationsAreOff() throws Exception {
        String name = uniqueName();
        DistributedCache cache = newLocal(name);
        cache.put("a", "1");

        // With notifications off, emptying the cache must leave its manager alive.
        cache.disableNotifications();
        cache.getCache().removeAll();
        assertEquals(Status.STATUS_ALIVE, DistributedCache.getCacheManager(name).getStatus());
    }

    @Test
    void otherHostsNeedExactlyOneLocalHost() {
        String local = Util.getHostName();
        String name = uniqueName();
        // The upper-cased copy still names this machine, so the list holds two local hosts and
        // newInstance rejects it.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> DistributedCache
                .newInstance(-1, name, hosts(local, local.toUpperCase(), "other.invalid"), RMI_PORT, 0));
        assertTrue(e.getMessage().startsWith("Expected a single local cache host"), e.getMessage());
        // A rejected host list leaves no manager registered under the name.
        assertNull(DistributedCache.getCacheManager(name));
    }

    /**
     * The other host is the example in a JVM of its own, fed commands on its standard input. Each
     * process needs exactly one host named like this machine, so it lists the other as localhost.
     */
    @Test
    void aLaterHostLoadsTheEntriesAndPutsAndDestroyReachTheOtherHost() throws Exception {
        String name = uniqueName();
        String local = Util.getHostName();
        int port, peerPort;
        // Both sockets bind to free ports and are closed at once, so only their port numbers are
        // used.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            port = a.getLocalPort();
            peerPort = b.getLocalPort();
        }
        // Lists this JVM under its own host name and the peer as localhost; the peer gets the same
        // pair swapped, so each process sees exactly one local host.
        DistributedCache cache = DistributedCache.newInstance(-1, name,
                List.of(new CacheHost(local, port, null), new CacheHost("localhost", peerPort, null)),
                port, 0);
        cache.put("a", "1");
        cache.putCompletionKey();

        // Passes the cache name, the peer's port and its host list as arguments; the peer's error
        // output is discarded.
        _peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), DistributedCacheExample.class.getName(), name,
                String.valueOf(peerPort), local + ":" + peerPort + ",localhost:" + port)
                .redirectError(Redirect.DISCARD).start();
        // Queues each line the peer prints; the thread is a daemon, so it does not keep the JVM
        // alive once the test ends.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(_peer.getInputStream()))
                .lines().forEach(_peerOut::add));
        reader.setDaemon(true);
        reader.start();
        // Auto-flush is on, so each command reaches the peer as soon as it is printed.
        _peerIn = new PrintWriter(_peer.getOutputStream(), true);

        // The peer opens with existingInstance and loads both entries, the completion key with them.
        assertEquals("Opened " + name + " with 2 elements", answer());
        assertEquals("1", ask("get a"));
        cache.put("b", "2");
        // Replication runs in the background, so the peer is asked again until it returns the new
        // value.
        await("2", () -> ask("get b"));
        assertEquals("ok", ask("put c 3"));
        // Replication in the other direction: the peer's put must reach this JVM.
        await("3", () -> cache.get("c"));

        // A destroy here empties the peer and tears its cache down; its next command opens a new one.
        DistributedCache.destroyInstance(name);
        // After the destroy, the peer's next command first reports a new instance, and the keys of
        // that new, empty cache follow on the next line.
        assertEquals("The cache was destroyed; created a new instance", ask("keys"));
        assertEquals("[]", answer());
        // Closing its input ends the peer's command stream; the test waits up to 10 seconds for
        // the peer to exit.
        _peerIn.close();
        _peer.waitFor(10, TimeUnit.SECONDS);
    }

    private String answer() throws InterruptedException {
        // Returns null after 10 seconds without a line, which the assertion below turns into a
        // test failure.
        String line = _peerOut.poll(10, TimeUnit.SECONDS);
        assertNotNull(line, "The peer did not answer");
        return line;
    }

    private String ask(String command) throws InterruptedException {
        _peerIn.println(command);
        return answer();
    }

    /**
     * For work done in the background: reads the value until it is the one expected, for up to 10 s.
     */
    private static void await(Object expected, Callable<Object> value) throws Exception {
        // The value is read once before the loop, so a value that is already right costs no sleep;
        // the final assertion reports the last value read.
        long deadline = System.currentTimeMillis() + 10000;
        Object actual = value.call();
        while (!expected.equals(actual) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            actual = value.call();
        }
        assertEquals(expected, actual);
    }
}
