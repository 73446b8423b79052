/*
 * Exercises TestConnector through provision, read, iterate, doHealthCheck, create and
 * getIteratorPartitions. Each test builds a fresh connector with connector(), which fixes the
 * object type and the simulate-errors flag before configure runs. Plans come from request(), whose
 * requests carry username and email items. Outcomes are checked two ways: through what the
 * connector then returns from read and iterate, and through the Result that provision sets on each
 * request of the plan.
 */
package eldevan.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.Partition;
import eldevan.Permission;
import eldevan.Plan;
import eldevan.Request;
import eldevan.Result;

class TestConnectorTest {

	/**
	 * The error flag reaches the connector only through the ConnectorConfig handed to configure,
	 * after the object type is set.
	 */
	private static TestConnector connector(String objectType, boolean simulateErrors) {
		ConnectorConfig config = new ConnectorConfig();
		config.setAttribute(TestConnector.ATTR_SIMULATE_ERRORS, simulateErrors);
		TestConnector connector = new TestConnector();
		connector.setObjectType(objectType);
		connector.configure(config);
		return connector;
	}

	/**
	 * The username serves both as the request's identity and as an item, so read by identity and
	 * the stored username attribute agree.
	 */
	private static Request request(Request.Operation operation, String username, String email) {
		Request req = new Request(operation, username);
		req.add(new Item("username", username));
		req.add(new Item("email", email));
		return req;
	}

	/**
	 * Each call returns a new plan, since provision sets a result on every request it holds.
	 */
	private static Plan createAliceAndBob() {
		Plan plan = new Plan();
		plan.add(request(Request.Operation.Create, "alice", "alice@example.com"));
		plan.add(request(Request.Operation.Create, "bob", "bob@example.com"));
		return plan;
	}

	@Test
	void provisionStoresTheAccountsUnlessErrorsAreSimulated() throws Exception {
		TestConnector connector = connector("account", false);
		Plan plan = createAliceAndBob();
		connector.provision(plan);
		assertEquals("alice@example.com", connector.read("alice").get("email"));
		assertEquals("bob@example.com", connector.read("bob").get("email"));
		// Index 1 is bob, the last request, so Committed there shows provision got past the first
		// request.
		assertEquals(Result.Status.Committed, plan.getRequests().get(1).getResult().getStatus());

		TestConnector failing = connector("account", true);
		Plan failed = createAliceAndBob();
		failing.provision(failed);
		// The null is cast to Filter to pick that iterate overload; with errors simulated nothing
		// was stored, so the iterator is empty at once.
		assertFalse(failing.iterate((Filter) null).hasNext());
		assertEquals(Result.Status.Failed, failed.getRequests().get(1).getResult().getStatus());
	}

	@Test
	void provisionUpdatesAndDeletesStoredAccountsOnly() throws Exception {
		TestConnector connector = connector("account", false);
		connector.provision(createAliceAndBob());
		Plan plan = new Plan();
		plan.add(request(Request.Operation.Update, "alice", "a@example.com"));
		plan.add(new Request(Request.Operation.Delete, "bob"));
		// carol was never created, so this update has nothing to change and gets the Failed result
		// checked below.
		plan.add(request(Request.Operation.Update, "carol", "c@example.com"));
		plan.add(request(Request.Operation.Create, "alice", "alice@example.com"));
		connector.provision(plan);

		assertNull(connector.read("bob"));
		assertNull(connector.read("carol"));
		assertEquals(Result.Status.Failed, plan.getRequests().get(2).getResult().getStatus());
		assertEquals("alice@example.com", connector.read("alice").get("email"));
		// Exactly one object remains: bob was deleted and the failed update for carol stored
		// nothing.
		Iterator<Map<String, Object>> all = connector.iterate((Filter) null);
		all.next();
		assertFalse(all.hasNext());
	}

	@Test
	void healthCheckThrowsOnlyWhenErrorsAreSimulated() throws Exception {
		// A healthy connector returns null here rather than a status object.
		assertNull(connector("account", false).doHealthCheck(null));
		assertThrows(ConnectorException.class, () -> connector("account", true).doHealthCheck(null));
	}

	@Test
	@SuppressWarnings("unchecked")
	void createWithAddPermissionsStoresTwoPermissionsBesideTheItems() {
		TestConnector connector = connector("account", false);
		// The string "true" under addPermissions makes create add a permission list under the key
		// "*permissions*" next to the plain items.
		Map<String, Object> object = connector.create("alice",
				List.of(new Item("username", "alice"), new Item("addPermissions", "true"))).getObject();

		// assertSame shows the result holds the very map the connector stores.
		assertSame(connector.read("alice"), object);
		assertEquals("alice", object.get("username"));
		List<Permission> perms = (List<Permission>) object.get("*permissions*");
		assertEquals(2, perms.size());
		assertEquals("read, write UnittestTarget", perms.get(0).getRights() + " " + perms.get(0).getTarget());
		assertEquals("read UnittestTarget2", perms.get(1).getRights() + " " + perms.get(1).getTarget());
	}

	@Test
	void eachStoredObjectGetsAPartitionThatYieldsIt() throws Exception {
		TestConnector connector = connector("account", false);
		connector.provision(createAliceAndBob());
		// The first argument is 1, yet two partitions come back, one per stored object, in
		// creation order.
		List<Partition> partitions = connector.getIteratorPartitions(1, null, null);
		assertEquals(2, partitions.size());
		for (String username : List.of("alice", "bob")) {
			Iterator<Map<String, Object>> objects = connector.iterate(partitions.remove(0));
			assertEquals(username, objects.next().get("username"));
			assertFalse(objects.hasNext());
		}

		TestConnector groups = connector("group", false);
		groups.create("admins", List.of(new Item("name", "admins")));
		Partition partition = groups.getIteratorPartitions(1, null, null).get(0);
		// For the group type, the partition's identifier attribute holds the identity passed to
		// create.
		assertEquals("admins", partition.getAttribute(TestConnector.ATTR_OBJECT_IDENTIFIER));
		assertEquals("admins", groups.iterate(partition).next().get("name"));
	}

	@Test
	void iterateThrowsForANullPartitionAMissingOrAnUnknownIdentifier() throws Exception {
		TestConnector connector = connector("account", false);
		// This object has no username item, and the partition built for it carries no identifier.
		connector.create("x", List.of(new Item("email", "x@example.com")));
		assertThrows(ConnectorException.class, () -> connector.iterate((Partition) null));

		Partition withoutId = connector.getIteratorPartitions(1, null, null).get(0);
		ConnectorException e = assertThrows(ConnectorException.class, () -> connector.iterate(withoutId));
		// The exception message includes the partition's JSON, so the failing partition can be
		// found from the log.
		assertTrue(e.getMessage().contains(withoutId.toJson()));

		// A hand-built partition naming an identity that was never stored.
		Partition unknown = new Partition();
		unknown.setAttribute(TestConnector.ATTR_OBJECT_IDENTIFIER, "nobody");
		assertThrows(ConnectorException.class, () -> connector.iterate(unknown));
	}
}
