/*
 * Implements the tabular cursor and group-instance interfaces with fixed results. The constructor
 * keeps none of its arguments. next and moveTo return false; value, metadata and subquery lookups
 * return null; group levels and instance ids return 0; reset and close do nothing.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IAggregationFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.IGroupInstanceFetcher;

import java.util.List;

public class FilteredTabularCursor implements ITabularCursor, IGroupInstanceFetcher{

	/**
	 * None of the arguments are stored, so the source field stays null.
	 */
	public FilteredTabularCursor(ITabularCursor source,
			List<ISelectorFilterDefinition> selectorFilters,
			List<IAggregationFilterDefinition> aggrFilters,
			int totalGroup)throws LinkedDataModelException
	{
		
	}
	
	private ITabularCursor source;
	public ILinkedDataModelCursor getSubqueryCursor( String subqueryId )
			throws LinkedDataModelException
	{
		return null;
	}

	/**
	 * Always false, so a caller looping on next sees zero rows.
	 */
	public boolean next( ) throws LinkedDataModelException
	{
		return false;
	}

	/**
	 * Returns null for every position, including out-of-range ones.
	 */
	public Object getValue( int columnPosition )
			throws LinkedDataModelException
	{
		return null;
	}

	public Object getAggregationValue( String aggrName )
			throws LinkedDataModelException
	{
		return null;
	}

	public int getStartingGroupLevel( ) throws LinkedDataModelException
	{
		return 0;
	}

	public int getEndingGroupLevel( ) throws LinkedDataModelException
	{
		return 0;
	}

	/**
	 * Callers that iterate the returned metadata receive null, not an empty array.
	 */
	public IColumnMeta[] getColumnMeta( ) throws LinkedDataModelException
	{
		return null;
	}

	public List<IAggregationDefinition> getAggregationMeta( )
			throws LinkedDataModelException
	{
		return null;
	}

	public void reset( ) throws LinkedDataModelException
	{
	}

	public boolean moveTo( int offset ) throws LinkedDataModelException
	{
		return false;
	}

	public void close( ) throws LinkedDataModelException
	{
	}

	/**
	 * Returns 0 for every group level.
	 */
	public int getGroupInstanceId( int groupLevel )
			throws LinkedDataModelException
	{
		return 0;
	}

}
