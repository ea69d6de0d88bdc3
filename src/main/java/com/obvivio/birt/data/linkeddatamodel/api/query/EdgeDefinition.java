/*
 * Holds one axis of a multi-dimensional query: its ordered group columns, an optional drill filter
 * and a mirror start group. The columns are copied once at construction, while the filter and
 * mirror setting can be changed later through setters.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.ArrayList;
import java.util.List;

public class EdgeDefinition implements IEdgeDefinition
{
	private List<IColumnMeta> groupColumns;
	private IDrillFilterDefinition drillFilter;
	/**
	 * -1 when no mirror start group is set
	 */
	private int mirrorStartGroup = -1;
	
	public EdgeDefinition(List<IColumnMeta> groupColumns)
	{
		// Copies into a fresh list so later changes to the caller's list don't reach this edge; a
		// null argument gives an edge with no group columns.
		this.groupColumns = new ArrayList<>();
		if ( groupColumns != null )
			this.groupColumns.addAll( groupColumns );
	}
	
	public void setDrillFilter( IDrillFilterDefinition drillFilter )
	{
		this.drillFilter = drillFilter;
	}
	
	public IDrillFilterDefinition getDrillFilter( )
	{
		return this.drillFilter;
	}
	
	public List<IColumnMeta> getGroupColumns( ) throws LinkedDataModelException
	{
		return this.groupColumns;
	}

	public void setMirrorStartGroup( int start )
	{
		this.mirrorStartGroup = start;
	}

	public int getMirrorStartGroup( )
	{
		return mirrorStartGroup;
	}

}
