/*
 * Sizeable cache that prepares a linked data set from a model definition, a set of alias columns
 * and a loader creator.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.Set;

public interface ILinkedDataModelCache extends ISizeable {
	public IPreparedLinkedDataSet prepare( ILinkedDataModelDefinition definition,
			Set<IAliasColumnDefinition> columns, IColumnLoaderCreator creator )
			throws LinkedDataModelException;
}
