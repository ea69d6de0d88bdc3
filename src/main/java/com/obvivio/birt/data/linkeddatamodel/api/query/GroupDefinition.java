/*
 * One grouping level of a tabular query: the grouped column, its direction, and the sorts and
 * filters attached to that group. Both lists start empty and grow through addSort and addFilter.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.ArrayList;
import java.util.List;

public class GroupDefinition implements IGroupDefinition
{
	private IColumnMeta column;
	private boolean asc;
	
	private List<ISortDefinition> sorts;
	private List<IFilterDefinition> filters;
	public GroupDefinition(IColumnMeta column)
	{
		// Ascending is the default direction.
		this( column, true );
	}
	
	public GroupDefinition(IColumnMeta column, boolean asc)
	{
		this.asc = asc;
		this.column = column;
		this.filters = new ArrayList<IFilterDefinition>();
		this.sorts = new ArrayList<ISortDefinition>();
	}
	
	public IColumnMeta getColumn( )
	{
		return this.column;
	}

	public boolean isAsc( )
	{
		return this.asc;
	}
	
	/**
	 * Returns the live list, so items added through addSort show up here, and changes made to this
	 * list change the group.
	 */
	public List<ISortDefinition> getSorts( )
	{
		return this.sorts;
	}
	
	public List<IFilterDefinition> getFilters( )
	{
		return this.filters;
	}

	public void addSort( ISortDefinition sort )
			throws LinkedDataModelException
	{
		this.sorts.add( sort );
	}

	public void addFilter( IFilterDefinition filter )
			throws LinkedDataModelException
	{
		this.filters.add( filter );
	}
	
	public void setSortDirection( boolean isAsc )
	{
		this.asc = isAsc;
	}

}
