// Stand-in for the platform's open connector API type eldevan.Permission (the platform that
// loads connectors can't be had).
package eldevan;

/**
 * Rights on a target.
 */
public class Permission {

	private String rights;

	private String target;

	public String getRights() {
		return rights;
	}

	public void setRights(String rights) {
		this.rights = rights;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
