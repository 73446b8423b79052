package eldevan.connector;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import connector.common.JsonUtil;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.Partition;
import eldevan.Plan;
import eldevan.Request;

/**
 * Acts as the host for TestConnector: configures it (object type, simulateErrors), provisions a
 * plan that creates the objects given on the command line, then prints the stored objects, the
 * partitions and what iterating each yields, and the health check's outcome.
 * <p>
 * Arguments: [--objectType=TYPE] [--simulateErrors] OBJECT... where OBJECT is
 * ID[,NAME=VALUE...][,addPermissions] (a NAME without a value gets "true"); the ID is stored as
 * "username", or as "name" for the group type. The type defaults to account.
 */
public class TestConnectorExample {

	public static void main(String[] args) throws ConnectorException {
		ConnectorConfig config = new ConnectorConfig();
		Plan plan = new Plan();
		String objectType = "account";
		for (String arg : args) {
			if (arg.startsWith("--objectType=")) {
				objectType = arg.substring("--objectType=".length());
				continue;
			}
			if ("--simulateErrors".equals(arg)) {
				config.setAttribute(TestConnector.ATTR_SIMULATE_ERRORS, true);
				continue;
			}
			String[] parts = arg.split(",");
			Request req = new Request(Request.Operation.Create, parts[0]);
			req.add(new Item("group".equals(objectType) ? "name" : "username", parts[0]));
			for (int i = 1; i < parts.length; i++) {
				String[] nameValue = parts[i].split("=", 2);
				req.add(new Item(nameValue[0], nameValue.length > 1 ? nameValue[1] : "true"));
			}
			plan.add(req);
		}

		TestConnector connector = new TestConnector();
		connector.setObjectType(objectType);
		connector.configure(config);
		connector.provision(plan);

		System.out.println("Stored objects:");
		Iterator<Map<String, Object>> objects = connector.iterate((Filter) null);
		while (objects.hasNext()) {
			System.out.println("  " + JsonUtil.toJson(new TreeMap<String, Object>(objects.next())));
		}
		System.out.println("Partitions:");
		for (Partition partition : connector.getIteratorPartitions(0, null, null)) {
			System.out.println("  " + partition.toJson());
			Iterator<Map<String, Object>> yielded = connector.iterate(partition);
			while (yielded.hasNext()) {
				System.out.println("    yields " + JsonUtil.toJson(new TreeMap<String, Object>(yielded.next())));
			}
		}
		try {
			System.out.println("Health check passed, returned " + connector.doHealthCheck(null));
		} catch (ConnectorException e) {
			System.out.println("Health check failed: " + e.getMessage());
		}
	}
}
