// Stand-in for the platform's open connector API type eldevan.Item (the platform that loads
// connectors can't be had).
package eldevan;

/**
 * One named value of a request.
 */
public class Item {

	private final String name;

	private final Object value;

	public Item(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
