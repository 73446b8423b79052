package connector.sdk.webservices.resource;

import java.util.HashMap;

/**
 * One record of a web service response: attribute name to value.
 */
public class Resource extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
