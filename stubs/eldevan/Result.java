// Stand-in for the platform's open connector API type eldevan.Result (the platform that loads
// connectors can't be had).
package eldevan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The outcome of a request: a status, messages and the object it left.
 */
public class Result {

	public enum Status {
		Committed, Failed
	}

	private Status status;

	private final List<String> messages = new ArrayList<String>();

	private Map<String, Object> object;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void add(String message) {
		messages.add(message);
	}

	public Map<String, Object> getObject() {
		return object;
	}

	public void setObject(Map<String, Object> object) {
		this.object = object;
	}
}
