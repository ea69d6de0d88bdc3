/*
 * One axis of a multi-dimensional query: its group columns, a drill filter and a mirror start
 * group, the last two settable.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.List;

public interface IEdgeDefinition
{
	public List<IColumnMeta> getGroupColumns( ) throws LinkedDataModelException;
	
	public void setDrillFilter( IDrillFilterDefinition filter );

	public IDrillFilterDefinition getDrillFilter( );
	
	public void setMirrorStartGroup( int start );
	
	public int getMirrorStartGroup( );
}
