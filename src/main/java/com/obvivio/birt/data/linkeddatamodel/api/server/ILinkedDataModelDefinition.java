/*
 * Named linked data model made of alias data sets, links and drill paths, plus a unique id.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.Set;

public interface ILinkedDataModelDefinition extends INamedObject {
	public Set<ILinkDefinition> getLinks();

	public Set<IDrillPathDefinition> getDrillPath();

	public Set<IAliasDataSetDefinition> getDataSets();

	public String getUniqueId();
}
