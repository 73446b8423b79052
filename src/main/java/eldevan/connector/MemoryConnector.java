package eldevan.connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.Plan;
import eldevan.Request;
import eldevan.Result;

/**
 * A connector that keeps its objects in memory, per object type, keyed by their identifier. An
 * object is the map of the item names and values it was created or updated with.
 */
public class MemoryConnector {

	/**
	 * The settings the host configured this connector with.
	 */
	protected ConnectorConfig config;

	private String objectType;

	/**
	 * Object type to identifier to object, each type in the order its objects were created.
	 */
	private final Map<String, Map<String, Map<String, Object>>> objects = new HashMap<String, Map<String, Map<String, Object>>>();

	public void configure(ConnectorConfig config) {
		this.config = config;
	}

	/**
	 * @return the object type that requests, reads and iterations work on
	 */
	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	/**
	 * Applies each request of the plan, in order, to the stored objects of the object type and
	 * sets its result. A create goes through {@link #create(String, List)}; an update or delete
	 * of an identifier that is not stored fails.
	 */
	public void provision(Plan plan) throws ConnectorException {
		for (Request req : plan.getRequests()) {
			String id = req.getNativeIdentifier();
			Result res;
			if (req.getOperation() == Request.Operation.Create) {
				res = create(id, req.getItems());
			} else if (!getObjects().containsKey(id)) {
				res = new Result();
				res.setStatus(Result.Status.Failed);
				res.add("No " + objectType + " object '" + id + "' to " + req.getOperation());
			} else if (req.getOperation() == Request.Operation.Update) {
				res = create(id, req.getItems());
			} else {
				getObjects().remove(id);
				res = new Result();
				res.setStatus(Result.Status.Committed);
			}
			req.setResult(res);
		}
	}

	/**
	 * Stores the items under their names in the object with the identifier, making the object
	 * when it is not stored yet; items of an existing object keep their values unless named here.
	 * @return a committed result whose object is the stored object's map
	 */
	public Result create(String nativeIdentifier, List<Item> items) {
		Map<String, Object> object = getObjects().get(nativeIdentifier);
		if (object == null) {
			object = new HashMap<String, Object>();
			getObjects().put(nativeIdentifier, object);
		}
		if (items != null) {
			for (Item item : items) {
				object.put(item.getName(), item.getValue());
			}
		}
		Result res = new Result();
		res.setStatus(Result.Status.Committed);
		res.setObject(object);
		return res;
	}

	/**
	 * @return the stored object with the identifier, or null
	 */
	public Map<String, Object> read(String identifier) {
		return getObjects().get(identifier);
	}

	/**
	 * @param filter chooses the objects; null walks every object of the type
	 * @return the chosen stored objects, in the order they were created
	 */
	public Iterator<Map<String, Object>> iterate(Filter filter) {
		List<Map<String, Object>> chosen = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> object : getObjects().values()) {
			if (filter == null || filter.matches(object)) {
				chosen.add(object);
			}
		}
		return chosen.iterator();
	}

	private Map<String, Map<String, Object>> getObjects() {
		return objects.computeIfAbsent(objectType, type -> new LinkedHashMap<String, Map<String, Object>>());
	}
}
