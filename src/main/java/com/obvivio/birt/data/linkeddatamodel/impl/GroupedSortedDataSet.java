/*
 * Expands each group that the parent's next yields into its leaf rows, moving the sorted cursor to
 * each row in turn. Only a group's first row reports the group's starting level, and only its last
 * row reports the group's ending level; other rows report the leaf level. Aggregation values are
 * picked by the group level of their holder.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IBaseLinkedDataModelQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.List;

public class GroupedSortedDataSet extends GroupedDataSet
{

	private int leafGroupLevel;
	private int remaining;
	private int startingGroupLevel;
	private int endingGroupLevel;

	public GroupedSortedDataSet( IBaseLinkedDataModelQuery query,
			SortedDataSet sds, IColumnMeta[] groupColumns )
			throws LinkedDataModelException
	{
		this( query, sds, groupColumns, null );
	}

	public GroupedSortedDataSet( IBaseLinkedDataModelQuery query,
			SortedDataSet sds, IColumnMeta[] groupColumns, List<IAggregationDefinition> aggregates )
			throws LinkedDataModelException
	{
		this( query, sds, groupColumns, aggregates, null );
	}

	public GroupedSortedDataSet( IBaseLinkedDataModelQuery query,
			BaseSortedDataSet sds, IColumnMeta[] groupColumns,
			List<IAggregationDefinition> aggregates, LinkedDataModelQueryContext queryContext )
			throws LinkedDataModelException
	{
		super( query, sds, groupColumns, aggregates, true, queryContext );
		sorted.reset( );
		remaining = 0;
		// The leaf level is one deeper than the deepest group level; with 2 grouping columns it is
		// 3.
		leafGroupLevel = groupColumns.length + 1;
		startingGroupLevel = 0;
		endingGroupLevel = leafGroupLevel;
		populateAggrToComplexExpr( );
	}

	protected void finishInit( ) throws LinkedDataModelException
	{
		return;
	}

	public boolean next( ) throws LinkedDataModelException
	{
		if ( remaining == 0 )
		{
			if ( !super.next( ) )
				return false;
			startingGroupLevel = -1;
			// remaining counts the rows left in the group; for offsets 5 up to but not including 8
			// it is 3, and the moveTo below then visits 5, 6 and 7.
			remaining = sortedDataSetEndingOffsetOnLeaf[count]
					- sortedDataSetStartingOffsetOnLeaf[count];
		}
		
		// Flags the group's last row so that it takes the group's ending level below.
		if( remaining == 1 )
			endingGroupLevel = -1;
		
		// first row of a group takes the group's starting level, later rows are leaf rows
		if ( startingGroupLevel == -1 )
			startingGroupLevel = super.getStartingGroupLevel( );
		else
			startingGroupLevel = leafGroupLevel;
		
		if ( endingGroupLevel == -1 )
			endingGroupLevel = super.getEndingGroupLevel( );
		else
			endingGroupLevel = leafGroupLevel;
		
		sorted.moveTo( sortedDataSetEndingOffsetOnLeaf[count] - remaining );
		remaining--;
		return true;
	}

	public Object getAggregationValue( String name )
			throws LinkedDataModelException
	{
		try
		{
			AggrValueHolder avh = aggrValueHolder.get( name );
			// Group 0 reads the single value at index 0. A level past the instance-index array
			// reads at count when it is the deepest group, and at the current row offset
			// otherwise. Any other level reads that level's current instance index.
			return avh.values.get( avh.group == 0 ? 0
					: avh.group > currentGroupInstanceIndex.length ? avh.group == getNumberOfgroup( ) ? count
							: sorted.currentOffset
							: currentGroupInstanceIndex[avh.group - 1] );
		}
		catch ( NullPointerException e )
		{
			// Only a missing definition becomes the model's exception; any other null pointer is
			// rethrown.
			if ( aggrValueHolder.get( name ) == null )
				throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.InexistAggregationDefinition,
						name );
			throw e;
		}
	}

	public int getStartingGroupLevel( )
	{
		return startingGroupLevel;
	}

	public int getEndingGroupLevel( )
	{
		return endingGroupLevel;
	}
	
	public IColumn[] getColumns( )
	{
		return sorted.getColumns( );
	}

	public IColumnMeta[] getColumnMeta( ) throws LinkedDataModelException
	{
		return sorted.getColumns( );
	}
	
	public void reset( )
	{
		super.reset( );
		remaining = 0;
		sorted.reset( );
	}

	public boolean nextGroupInstance( ) throws LinkedDataModelException 
	{
		// Skips leaf rows and stops only at the first row of each group, whose starting level is
		// below the leaf level.
		while ( next( ) )
			if ( getStartingGroupLevel( ) < leafGroupLevel )
				return true;
		return false;
	}
	
	public IColumn[] getColumn4Grouping() throws LinkedDataModelException
	{
	    return super.getColumns( );
	}
}
