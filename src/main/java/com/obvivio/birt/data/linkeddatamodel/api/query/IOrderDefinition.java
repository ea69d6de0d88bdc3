/*
 * A column together with its ascending or descending direction.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

public interface IOrderDefinition
{
	public IColumnMeta getColumn( );
	
	public boolean isAsc( );
}
