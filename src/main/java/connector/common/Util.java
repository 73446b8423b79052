package connector.common;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Small helpers shared by the connectors.
 */
public class Util {

    /**
     * Environment variable that is true when the connector runs in the platform's cloud edition.
     */
    private static final String ENV_CLOUD_EDITION = "CONNECTOR_CLOUD_EDITION";

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * True for null, empty or blank strings.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotNullOrEmpty(String value) {
        return !isNullOrEmpty(value);
    }

    /**
     * Lets a for loop run over a collection that may be null.
     */
    public static <T> Iterable<T> safeIterable(Collection<T> collection) {
        return collection == null ? Collections.<T>emptyList() : collection;
    }

    /**
     * @return the name of this machine, or "localhost" when it can't be read
     */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public static boolean isIdentityNow() {
        return Boolean.parseBoolean(System.getenv(ENV_CLOUD_EDITION));
    }

    /**
     * Splits a list into consecutive lists of at most size elements; the last may be shorter.
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        List<List<T>> partitions = new ArrayList<>();
        if (list != null) {
            for (int start = 0; start < list.size(); start += size) {
                partitions.add(new ArrayList<>(list.subList(start, Math.min(start + size, list.size()))));
            }
        }
        return partitions;
    }

    /**
     * @return null for null, the strings of a collection, or a one-element list
     */
    public static List<String> asList(Object value) {
        if (value == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                list.add(element == null ? null : element.toString());
            }
        } else {
            list.add(value.toString());
        }
        return list;
    }
}
