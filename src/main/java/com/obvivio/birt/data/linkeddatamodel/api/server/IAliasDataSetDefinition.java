/*
 * Alias over an original data set definition, holding a list of alias columns that can be added
 * to.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.List;

public interface IAliasDataSetDefinition extends INamedObject
{
	public IDataSetDefinition getOriginal( ) throws LinkedDataModelException;
	
	public void addColumn(IAliasColumnDefinition column) throws LinkedDataModelException;
	
	public List<IAliasColumnDefinition> getColumns( ) throws LinkedDataModelException;

}
