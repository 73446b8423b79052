package eldevan.connector.peoplesoft;

import java.util.HashMap;
import java.util.Map;

import eldevan.ConnectorException;
import eldevan.Log;

/**
 * Gives JavaReflection a log at debug level and calls setPropertyByName by reflection on a small
 * object, printing the log and the result.
 * <p>
 * Arguments: NAME VALUE
 */
public class JavaReflectionExample {

	/**
	 * A small object whose properties are set by name.
	 */
	public static class Record {

		private final Map<String, String> properties = new HashMap<String, String>();

		/**
		 * @return the names of the properties set so far
		 */
		public String setPropertyByName(String name, String value) {
			properties.put(name, value);
			return "properties set: " + properties.keySet();
		}
	}

	public static void main(String[] args) throws ConnectorException {
		if (args.length != 2) {
			System.err.println("Arguments: NAME VALUE");
			System.exit(2);
		}
		JavaReflection reflection = new JavaReflection();
		reflection.setLog(new Log() {
			public boolean isDebugEnabled() {
				return true;
			}

			public void debug(String message) {
				System.out.println("DEBUG " + message);
			}
		});
		Object result = reflection.types(String.class, String.class).args(args[0], args[1])
				.invoke("setPropertyByName", new Record());
		System.out.println("Result: " + result);
	}
}
