// Stand-in for the platform's open connector API type eldevan.Request (the platform that loads
// connectors can't be had).
package eldevan;

import java.util.ArrayList;
import java.util.List;

/**
 * One operation on one object of a plan, with the result the connector gives it.
 */
public class Request {

	public enum Operation {
		Create, Update, Delete
	}

	private final Operation operation;

	private final String nativeIdentifier;

	private final List<Item> items = new ArrayList<Item>();

	private Result result;

	public Request(Operation operation, String nativeIdentifier) {
		this.operation = operation;
		this.nativeIdentifier = nativeIdentifier;
	}

	public Operation getOperation() {
		return operation;
	}

	public String getNativeIdentifier() {
		return nativeIdentifier;
	}

	public void add(Item item) {
		items.add(item);
	}

	public List<Item> getItems() {
		return items;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}
}
