package com.obvivio.birt.data.linkeddatamodel.api.server;

/**
 * Base of the model definitions: an object identified by its class and its name.
 */
public class NamedObject implements INamedObject {
	private String name;

	public NamedObject(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		String other = ((NamedObject) o).name;
		return name == null ? other == null : name.equals(other);
	}

	public String toString() {
		return name;
	}
}
