/*
 * Bundles an aggregation definition with a list of values and an int group. The fields are
 * package-private and have no accessors, and the list is stored by reference.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;

import java.util.List;

public class AggrValueHolder {
	List<Object> values;
	int group;
	IAggregationDefinition aggrDefn;

	public AggrValueHolder(IAggregationDefinition aggrDefn, List<Object> values, int group) {
		super( );
		this.values = values;
		this.group = group;
		this.aggrDefn = aggrDefn;
	}
}
