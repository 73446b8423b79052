// Stand-in for the platform's open connector API type eldevan.Partition (the platform that
// loads connectors can't be had).
package eldevan;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import connector.common.JsonUtil;

/**
 * A part of an object type's objects that the host can iterate on its own.
 */
public class Partition {

	private String name;

	private int size;

	private String objectType;

	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * @return name, size, objectType and attributes as a JSON object
	 */
	public String toJson() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("name", name);
		map.put("size", size);
		map.put("objectType", objectType);
		map.put("attributes", attributes);
		return JsonUtil.toJson(map);
	}
}
