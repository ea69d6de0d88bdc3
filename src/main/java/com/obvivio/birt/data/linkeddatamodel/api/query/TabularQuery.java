/*
 * A row-producing query: output columns and links go to the base query, and this class adds a list
 * of group definitions plus a summary flag.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import java.util.ArrayList;
import java.util.List;

/**
 * For filter, column, this class just reference to container class
 *  <code>com.obvivio.birt.data.linkeddatamodel.api.query.BaseLinkedDataModelQuery</code>
 */
public class TabularQuery extends BaseLinkedDataModelQuery implements ITabularQuery
{
	/**
	 * Starts empty and grows only through addGroupColumn; the getter returns this same list.
	 */
	private List<IGroupDefinition> groupColumns = new ArrayList<IGroupDefinition>();
	
	private boolean isSummary;
	
	public TabularQuery(String queryId, List<IColumnMeta> outputColumns, List<ILink> links, boolean isSummary)
	{
		super(queryId, links, outputColumns);
		
		this.isSummary = isSummary;
	}
	
	public TabularQuery( List<IColumnMeta> outputColumns, List<ILink> links, boolean isSummary )
	{
		this( null, outputColumns, links, isSummary );
	}
	
	@Override
	public List<IGroupDefinition> getGroupColumns( )
	{
		return this.groupColumns;
	}
	
	public void addGroupColumn(List<IGroupDefinition> group)
	{
		// Appends in the given order; a null list throws NullPointerException.
		this.groupColumns.addAll(group);
	}

	@Override
	public boolean isSummary( )
	{
		return this.isSummary;
	}
	
}
