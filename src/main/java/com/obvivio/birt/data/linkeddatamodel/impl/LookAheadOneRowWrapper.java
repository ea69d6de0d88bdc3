/*
 * Presents a DetailRowProducer as a tabular cursor that reads one row ahead. The next row's values
 * are copied into a holder before the caller moves to it, so the cursor knows whether the current
 * row is the last. next shifts the read-ahead values into the current holder and then fetches the
 * next row. Group levels come from the offset and from whether a next row exists: 0 at the first
 * and last row, 1 elsewhere, and the group instance id is the row offset. Subqueries of the query
 * are indexed by id and run against the producer offsets saved for the current row.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IGroupLocator;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.QueryExecutionStatus;
import com.obvivio.birt.data.linkeddatamodel.api.query.BaseLinkedDataModelQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IBaseLinkedDataModelQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LookAheadOneRowWrapper implements ITabularCursor, IGroupInstanceFetcher
{
	private DetailRowProducer drp;
	private RowValueHolder currentRowValueHolder;
	private RowValueHolder nextRowValueHolder;
	private int offset;
	private ITabularQuery query;
	private Map<String, Subquery> subqueryNameToQuery = new HashMap<String, Subquery>( );
	private int[] currentOffset;

	public LookAheadOneRowWrapper( DetailRowProducer drp, ITabularQuery query ) throws LinkedDataModelException
	{
		this.drp = drp;
		this.query = query;
		if( this.query != null )
		{
			for ( Map.Entry<IGroupLocator, Collection<IBaseLinkedDataModelQuery>> entry : this.query.getSubqueries( )
					.entrySet( ) )
			{
				IGroupLocator groupLocator = entry.getKey( );
				for ( IBaseLinkedDataModelQuery temp : entry.getValue( ) )
				{
					BaseLinkedDataModelQuery baseQuery = (BaseLinkedDataModelQuery) temp;
					// Each subquery gets the outer query's context and is stored under its query
					// id. A repeated id keeps the last one.
					baseQuery.setContext( query.getContext( ) );

					this.subqueryNameToQuery.put( baseQuery.getQueryId( ),
							new Subquery( groupLocator, baseQuery ) );
				}
			}
		}
		
		this.initialize( );
	}

	private void initialize( ) throws LinkedDataModelException
	{
		// Puts the cursor before the first row. If the producer has a row, it is read into a fresh
		// next holder. A null next holder means there are no rows, so next returns false at once.
		this.currentRowValueHolder = new RowValueHolder( this.drp.getColumnMeta( ) );
		this.nextRowValueHolder = new RowValueHolder( this.drp.getColumnMeta( ) );
		this.offset = -1;
		if ( drp.next( ) )
		{
			nextRowValueHolder = new RowValueHolder( this.drp.getColumnMeta( ) );
			populateARow( this.nextRowValueHolder );
		}
		else
		{
			this.nextRowValueHolder = null;
		}
	}

	private void populateARow( RowValueHolder holder ) throws LinkedDataModelException
	{
		// Copies every column value and every named aggregation value of the producer's current
		// row.
		for ( int i = 0; i < drp.getColumnMeta( ).length; i++ )
		{
			holder.objects[i] = drp.getValue( i );
		}
		for ( IAggregationDefinition aggr : drp.getAggregationMeta( ) )
		{
			holder.aggregations.put( aggr.getName( ), drp.getAggregationValue( aggr.getName( ) ) );
		}
	}

	public ILinkedDataModelCursor getSubqueryCursor( String subqueryId ) throws LinkedDataModelException
	{
		QueryExecutionStatus status = ((LinkedDataModelQueryContext)this.query.getContext( )).getStatus( );
		ILinkedDataModelCursor result = null;
		Subquery subquery = this.subqueryNameToQuery.get( subqueryId );
		// An id that was not registered raises SubqueryInExist.
		if ( subquery == null )
		{
			throw new LinkedDataModelException(
					LinkedDataModelException.ErrorCode.SubqueryInExist, subqueryId );
		}
		
		// The group id registered is the current row offset, and the subquery runs on the offsets
		// saved when this row became current.
		status.registerQueryGroupId( subquery.getQuery( ), this.offset );
		result = drp.executeSubqueryForDetailRow( subquery, currentOffset );
		
		return result;
	}
	
	public boolean next( ) throws LinkedDataModelException
	{
		if ( nextRowValueHolder == null )
			return false;

		if ( !this.subqueryNameToQuery.isEmpty( ) )
		{
			// The offsets must be read before drp.next moves the producer, because they belong to
			// the row that is becoming current. They are only taken when there are subqueries,
			// since only getSubqueryCursor reads them.
			this.currentOffset = this.drp.getCurrentOffsets( );
		}
		// The values are copied, not the holder swapped. nextRowValueHolder is then filled again
		// with the following row.
		currentRowValueHolder.copy( nextRowValueHolder );
		offset++;
		if ( drp.next( ) )
		{
			populateARow( nextRowValueHolder );
		}
		else
		{
			this.nextRowValueHolder = null;
		}
		return true;
	}

	public Object getValue( int columnPosition ) throws LinkedDataModelException
	{
		return currentRowValueHolder.objects[columnPosition];
	}

	public Object getAggregationValue( String aggrName ) throws LinkedDataModelException
	{
		return this.currentRowValueHolder.aggregations.get( aggrName );
	}

	public int getStartingGroupLevel( ) throws LinkedDataModelException
	{
		// Only the first row starts at group level 0.
		if ( offset == 0 )
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

	public int getEndingGroupLevel( ) throws LinkedDataModelException
	{
		// Only the last row, with nothing read ahead, ends at group level 0.
		if ( nextRowValueHolder == null )
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

	public IColumnMeta[] getColumnMeta( ) throws LinkedDataModelException
	{
		return drp.getColumnMeta( );
	}

	public List<IAggregationDefinition> getAggregationMeta( ) throws LinkedDataModelException
	{
		return drp.getAggregationMeta( );
	}

	public void reset( ) throws LinkedDataModelException
	{
		drp.reset( );
		// initialize runs after the producer is rewound, so the offset goes back to -1 and the
		// first row is read again.
		initialize( );
	}

	public boolean moveTo( int offset ) throws LinkedDataModelException
	{
		// Only moves forward. For example, at offset 2, moveTo(5) calls next three times, but with
		// four rows (offsets 0 to 3) it stops at 3 and returns false. A target at or below the
		// current offset just checks for equality.
		while(this.offset< offset && next())
		{		
		}
		return this.offset == offset;
	}
	
	private class RowValueHolder
	{
		private Object[] objects;
		private Map<String, Object> aggregations;

		public RowValueHolder( IColumnMeta[] columnMeta )
		{
			objects = new Object[columnMeta.length];
			aggregations = new HashMap<String, Object>( );
		}

		public void copy( RowValueHolder another )
		{
			// Both holders are built from the same column meta, so the arrays have equal length.
			for ( int i = 0; i < another.objects.length; i++ )
			{
				objects[i] = another.objects[i];
			}
			aggregations.clear( );
			aggregations.putAll( another.aggregations );
		}
	}

	public void close( ) throws LinkedDataModelException
	{
		drp.close( );
	}

	public int getGroupInstanceId( int groupLevel ) throws LinkedDataModelException
	{
		return offset;
	}
}
