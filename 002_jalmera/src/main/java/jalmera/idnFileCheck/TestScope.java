/*
 * Builds a text label for nested test steps: each scope may link to a parent and carry a formatted
 * node name, and toString joins the ancestors' node names with ", " and appends the current action
 * if one is set.
 */
package jalmera.idnFileCheck;

public class TestScope {

	private TestScope  parentScope = null;
	private String  nodeName;
	private String  actionName;

	
	/**
	 * Recurses up the parent chain, skipping scopes whose node is null; for parent node "file" and
	 * own node "entry 3" the result is "file, entry 3".
	 */
	String toPath() {
		if (parentScope != null && nodeName != null) {
			return parentScope.toPath() + ", " + nodeName;
		}
		else if (parentScope != null) {
			return parentScope.toPath();
		}
		else if (nodeName != null) {
			return nodeName;
		}
		return "";
	}

	
	public TestScope() {
		nodeName = null;
	}
	
	public TestScope(String format, Object ... args) {
		nodeName = String.format(format, args);
	}

	public TestScope(TestScope parentScope) {
		this.parentScope = parentScope;
		this.nodeName = null;
	}

	public TestScope(TestScope parentScope, String format, Object ... args) {
		this.parentScope = parentScope;
		this.nodeName = String.format(format, args);
	}

	
	public void setNode(String format, Object ... args) { 
		if (format == null) nodeName = null;
		else nodeName = String.format(format, args);
	}

	public void setAction(String format, Object ... args) { 
		if (format == null) actionName = null;
		else actionName = String.format(format, args);
	}

	@Override
	public String toString() {
		if (actionName != null) {
			return toPath() + ", " + actionName;
		}
		return toPath();
	}
}
