/*
 * Named linked data model that holds the alias data sets and links passed in, plus a namespace id
 * returned as its unique id. Drill paths are set separately.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.Set;

public class LinkedDataModel extends NamedObject implements
		ILinkedDataModelDefinition {
	private Set<IAliasDataSetDefinition> dataSets;

	private Set<ILinkDefinition> links;

	/**
	 * Stays null until setDrillPath is called, because the constructor does not set it.
	 */
	private Set<IDrillPathDefinition> drillPaths;

	private String uniqueNameSpaceID;

	public LinkedDataModel(String uniqueNameSpaceID, String name,
			Set<IAliasDataSetDefinition> dataSets, Set<ILinkDefinition> links) {
		super(name);
		// Both sets are stored as given, so later changes made through the caller's references
		// show up here.
		this.dataSets = dataSets;
		this.uniqueNameSpaceID = uniqueNameSpaceID;
		this.links = links;
	}

	public Set<ILinkDefinition> getLinks() {
		return links;
	}

	public Set<IAliasDataSetDefinition> getDataSets() {
		return dataSets;
	}

	public String getUniqueId() {
		return uniqueNameSpaceID;
	}

	public void setLinks(Set<ILinkDefinition> links) {
		this.links = links;
	}

	public void setDrillPath(Set<IDrillPathDefinition> drillPaths) {
		this.drillPaths = drillPaths;
	}

	public Set<IDrillPathDefinition> getDrillPath() {
		return this.drillPaths;
	}
}
