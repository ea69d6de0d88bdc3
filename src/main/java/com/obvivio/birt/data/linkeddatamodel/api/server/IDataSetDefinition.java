/*
 * Data set description made of a name and a flag for whether it persists.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

public interface IDataSetDefinition {
	public String getName();

	public boolean persist();
}
