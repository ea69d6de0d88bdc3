package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IGroupLocator;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.query.BaseLinkedDataModelQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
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

/**
 * Cursor of a summary query: one row per instance of the deepest group level, in the grouped data
 * set's order. Without group columns the whole input is one row, or none when it is empty.
 */
public class SummaryRowProducer implements ITabularCursor, IGroupInstanceFetcher
{
	private GroupedDataSet gds;
	private ITabularQuery query;
	private IColumnMeta[] columnMeta;
	private IValueGetter[] valueGetters;
	private Map<String, Subquery> subqueryNameToQuery = new HashMap<String, Subquery>( );
	private int maxRows;
	/**
	 * The starting group level of each group instance, in visit order.
	 */
	private int[] startingGroupLevels;
	/**
	 * Index of the current row; -1 before the first row.
	 */
	private int offset;
	/**
	 * Buffer offsets, one per column of the sorted data set, of the current group's first row.
	 * Kept because getSubIterator moves the sorted data set.
	 */
	private int[] firstRowOffsets;

	public SummaryRowProducer( GroupedDataSet gds, ITabularQuery query ) throws LinkedDataModelException
	{
		this.gds = gds;
		this.query = query;
		this.columnMeta = query.getColumns( ).toArray( new IColumnMeta[0] );
		this.maxRows = query.getContext( ).getMaxYColumns( );

		for ( Map.Entry<IGroupLocator, Collection<IBaseLinkedDataModelQuery>> entry : query.getSubqueries( ).entrySet( ) )
		{
			for ( IBaseLinkedDataModelQuery temp : entry.getValue( ) )
			{
				BaseLinkedDataModelQuery baseQuery = (BaseLinkedDataModelQuery) temp;
				baseQuery.setContext( query.getContext( ) );
				subqueryNameToQuery.put( baseQuery.getQueryId( ), new Subquery( entry.getKey( ), baseQuery ) );
			}
		}

		valueGetters = new IValueGetter[columnMeta.length];
		for ( int i = 0; i < columnMeta.length; i++ )
		{
			if ( columnMeta[i].getDataSet( ) == null && groupIndex( columnMeta[i] ) == -1 )
			{
				IFormula formula = ( (ColumnMeta) columnMeta[i] ).getFormula( );
				for ( IColumnMeta column : formula.getReferredColumn( ) )
				{
					formula.setValueGetter( column, createValueGetter( column ) );
				}
				for ( IAggregationDefinition aggr : formula.getReferredAggregation( ) )
				{
					formula.setValueGetter( aggr, new AggregationValueGetterFromGroupedDataSet( gds, aggr.getName( ) ) );
				}
				valueGetters[i] = new FormulaValueGetter( formula );
			}
			else
			{
				valueGetters[i] = createValueGetter( columnMeta[i] );
			}
		}

		// Ending levels are the next instance's starting level, so all of them are read up front.
		ArrayFeeder levels = new ArrayFeeder( );
		while ( gds.nextGroupInstance( ) )
		{
			levels.add( gds.getStartingGroupLevel( ) );
		}
		startingGroupLevels = levels.get( );
		gds.reset( );
		offset = -1;
	}

	/**
	 * The index of the first group whose column equals the given one, or -1.
	 */
	private int groupIndex( IColumnMeta column )
	{
		for ( int i = 0; i < query.getGroupColumns( ).size( ); i++ )
		{
			if ( query.getGroupColumns( ).get( i ).getColumn( ).equals( column ) )
				return i;
		}
		return -1;
	}

	/**
	 * A group key column reads the group's key; any other column reads its value on the group's
	 * first row through a buffered column of the same data set, or null when there is none.
	 */
	private IValueGetter createValueGetter( IColumnMeta column ) throws LinkedDataModelException
	{
		final int group = groupIndex( column );
		if ( group != -1 )
		{
			return new IValueGetter( ) {

				public Object get( ) throws LinkedDataModelException
				{
					return gds.getValue( group );
				}
			};
		}
		IColumn[] bufferColumns = gds.getSortedDataSet( ).getColumns( );
		int source = -1;
		for ( int i = 0; i < bufferColumns.length; i++ )
		{
			if ( bufferColumns[i].getDataSet( ) == column.getDataSet( )
					&& ( source == -1 || bufferColumns[i].getPosition( ) > bufferColumns[source].getPosition( ) ) )
				source = i;
		}
		if ( source == -1 )
		{
			return new IValueGetter( ) {

				public Object get( )
				{
					return null;
				}
			};
		}
		return new FirstRowValueGetter( column, source, bufferColumns[source].getPosition( ) );
	}

	private class FirstRowValueGetter implements IValueGetter
	{
		private IDataSet dataSet;
		private IColumn target;
		private int source;
		private int sourcePosition;

		public FirstRowValueGetter( IColumnMeta column, int source, int sourcePosition ) throws LinkedDataModelException
		{
			this.dataSet = column.getDataSet( );
			this.target = ColumnFactory.createRandomAccessColumn( column );
			this.source = source;
			this.sourcePosition = sourcePosition;
		}

		/**
		 * Climbs to the target column's level, or, when the buffered column lies above it (a
		 * summary buffers node levels only), goes down to the node's first descendant there.
		 */
		public Object get( ) throws LinkedDataModelException
		{
			int offset = dataSet.getParentNodeOffset( sourcePosition, target.getPosition( ), firstRowOffsets[source] );
			return target.getValueAtOffset( dataSet.getChildNodeStartingOffset( target.getPosition( ),
					sourcePosition,
					offset ) );
		}
	}

	public boolean next( ) throws LinkedDataModelException
	{
		if ( offset + 1 >= maxRows || !gds.nextGroupInstance( ) )
			return false;
		offset++;
		firstRowOffsets = gds.getSortedDataSet( ).getOffsetInBuffer( gds.getSortedDataSetStartingOffsetOnLeaf( ) );
		return true;
	}

	public Object getValue( int index ) throws LinkedDataModelException
	{
		return valueGetters[index].get( );
	}

	public Object getAggregationValue( String name ) throws LinkedDataModelException
	{
		// An empty result has no group instance, so only overall aggregations have a value.
		if ( startingGroupLevels.length == 0 )
		{
			for ( IAggregationDefinition aggr : query.getAggregations( ) )
			{
				if ( aggr.getName( ).equals( name )
						&& GroupedDataSet.getAggregationValueTargetGroupLevel( aggr, gds.getNumberOfgroup( ) ) > 0 )
					return null;
			}
		}
		return gds.getAggregationValue( name );
	}

	public int getStartingGroupLevel( ) throws LinkedDataModelException
	{
		return offset < 0 ? 0 : startingGroupLevels[offset];
	}

	public int getEndingGroupLevel( ) throws LinkedDataModelException
	{
		return offset + 1 < startingGroupLevels.length && offset + 1 < maxRows ? startingGroupLevels[offset + 1] : 0;
	}

	public IColumnMeta[] getColumnMeta( ) throws LinkedDataModelException
	{
		return columnMeta;
	}

	public List<IAggregationDefinition> getAggregationMeta( ) throws LinkedDataModelException
	{
		return query.getAggregations( );
	}

	public void reset( ) throws LinkedDataModelException
	{
		gds.reset( );
		offset = -1;
	}

	/**
	 * Moves forward only; returns false if the target is already passed or the rows run out.
	 */
	public boolean moveTo( int offset ) throws LinkedDataModelException
	{
		while ( this.offset < offset && next( ) );
		return this.offset == offset;
	}

	public void close( ) throws LinkedDataModelException
	{
		gds.close( );
	}

	public int getGroupInstanceId( int level ) throws LinkedDataModelException
	{
		return gds.getGroupInstanceId( level );
	}

	public ILinkedDataModelCursor getSubqueryCursor( String subqueryId ) throws LinkedDataModelException
	{
		Subquery subquery = subqueryNameToQuery.get( subqueryId );
		if ( subquery == null )
			throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.SubqueryInExist, subqueryId );
		if ( offset < 0 )
			throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus );

		int level = subquery.getGroupLocator( ).getGroupLevel( );
		( (LinkedDataModelQueryContext) query.getContext( ) ).getStatus( )
				.registerQueryGroupId( subquery.getQuery( ), getGroupInstanceId( level ) );
		return LinkedDataModelQueryExecutor.executeQueryBaseOnSelectedData( subquery.getQuery( ),
				gds.getSubIterator( level ) );
	}
}
