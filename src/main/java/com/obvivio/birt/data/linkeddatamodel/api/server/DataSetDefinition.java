/*
 * Names a data set and records whether it should persist. The constructor that takes only a name
 * sets persistence to true.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

public class DataSetDefinition extends NamedObject implements IDataSetDefinition {
	private boolean persist;

	public DataSetDefinition(String name, boolean persist) {
		super(name);
		this.persist = persist;
	}

	public DataSetDefinition(String name) {
		super(name);
		this.persist = true;
	}

	public boolean persist() {
		return persist;
	}
}
