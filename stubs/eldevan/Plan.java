// Stand-in for the platform's open connector API type eldevan.Plan (the platform that loads
// connectors can't be had).
package eldevan;

import java.util.ArrayList;
import java.util.List;

/**
 * The requests the host asks a connector to carry out, in order.
 */
public class Plan {

	private final List<Request> requests = new ArrayList<Request>();

	public void add(Request request) {
		requests.add(request);
	}

	public List<Request> getRequests() {
		return requests;
	}
}
