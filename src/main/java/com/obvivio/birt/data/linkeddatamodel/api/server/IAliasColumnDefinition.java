/*
 * Column seen through an alias data set, which gives access to its original column and a qualified
 * name.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

public interface IAliasColumnDefinition extends INamedObject
{
	public IColumnDefinition getOriginal( );
	
	public IAliasDataSetDefinition getDataSet( );
	
	public String getQualifiedName( );
}
