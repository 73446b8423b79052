package connector.sdk.webservices;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A web service call: where it goes, what it sends, with which credentials, and how the response
 * is turned into records (the XPath of the record elements and, per attribute, the path of the
 * child element holding its value). After the call it also holds the raw response.
 */
public class EndpointConfig implements Cloneable {

    private String url;
    private String body;
    private String user;
    private String password;
    private String recordsXPath;
    private Map<String, String> attributePaths = new LinkedHashMap<>();
    private RawResponse rawResponse;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRecordsXPath() {
        return recordsXPath;
    }

    public void setRecordsXPath(String recordsXPath) {
        this.recordsXPath = recordsXPath;
    }

    /**
     * @return attribute name to the path, relative to a record, of the element holding its value
     */
    public Map<String, String> getAttributePaths() {
        return attributePaths;
    }

    public void addAttributePath(String attribute, String path) {
        attributePaths.put(attribute, path);
    }

    /**
     * @return the response of the last call, or null before
     */
    public RawResponse getRawResponse() {
        return rawResponse;
    }

    public void setRawResponse(RawResponse rawResponse) {
        this.rawResponse = rawResponse;
    }

    /**
     * @return a copy with its own attribute mapping
     */
    @Override
    public EndpointConfig clone() throws CloneNotSupportedException {
        EndpointConfig copy = (EndpointConfig) super.clone();
        copy.attributePaths = new LinkedHashMap<>(attributePaths);
        return copy;
    }

    /**
     * The body of a web service response as received.
     */
    public static class RawResponse {

        private final String response;

        public RawResponse(String response) {
            this.response = response;
        }

        public String getResponse() {
            return response;
        }
    }
}
