/*
 * Named drill path given as a list of column names.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.List;

public interface IDrillPathDefinition extends INamedObject
{
	public List<String> getColumns( );
}
