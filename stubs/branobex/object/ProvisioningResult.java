/*
 * Stand-in for the identity-management platform's API type of the same name: the platform that
 * loads these connectors can't be had here. Only the members the connectors and the examples
 * (which do the host's part) call.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.List;

import branobex.tools.Message;

/**
 * The outcome of a provisioning request.
 */
public class ProvisioningResult {

    public static final String STATUS_QUEUED = "queued";
    public static final String STATUS_COMMITTED = "committed";
    public static final String STATUS_FAILED = "failed";

    private String status;
    private String requestID;
    private ResourceObject object;
    private List<String> errors = new ArrayList<>();
    private List<String> warnings = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public ResourceObject getObject() {
        return object;
    }

    public void setObject(ResourceObject object) {
        this.object = object;
    }

    /**
     * @param error a String, a Message or a Throwable
     */
    public void addError(Object error) {
        errors.add(text(error));
    }

    public void addWarning(Object warning) {
        warnings.add(text(warning));
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    private static String text(Object value) {
        if (value instanceof Message) {
            return ((Message) value).getLocalizedMessage();
        }
        if (value instanceof Throwable) {
            return ((Throwable) value).getLocalizedMessage();
        }
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return status + (requestID == null ? "" : " request " + requestID)
                + (errors.isEmpty() ? "" : " errors " + errors)
                + (warnings.isEmpty() ? "" : " warnings " + warnings);
    }
}
