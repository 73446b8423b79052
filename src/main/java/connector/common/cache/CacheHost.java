package connector.common.cache;

/**
 * A host taking part in a distributed cache: its name, the port of its RMI registry and,
 * optionally, the port its remote cache objects are exported on.
 */
public class CacheHost {

    private final String _hostname;
    private final int _rmiPort;
    /** null lets RMI pick a free port */
    private final Integer _remoteObjectPort;

    public CacheHost(String hostname, int rmiPort, Integer remoteObjectPort) {
        _hostname = hostname;
        _rmiPort = rmiPort;
        _remoteObjectPort = remoteObjectPort;
    }

    public String getHostname() {
        return _hostname;
    }

    public int getRmiPort() {
        return _rmiPort;
    }

    public Integer getRemoteObjectPort() {
        return _remoteObjectPort;
    }

    @Override
    public String toString() {
        return _hostname + ":" + _rmiPort + (_remoteObjectPort == null ? "" : ":" + _remoteObjectPort);
    }
}
