/*
 * Anything that can report a name.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

public interface INamedObject {
	public String getName();
}
