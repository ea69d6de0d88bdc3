/*
 * Turns each row of an iterator into detail rows. For every data set among the iterator's columns
 * it keeps the column with the highest position. On each base row it takes the range of leaf
 * offsets under that column's current offset. A CartesianProducer walks every combination of those
 * ranges and writes the offsets into the shared offsetHolder. The value getters read offsetHolder
 * to fetch column and formula values, so they always reflect the current combination. Group levels
 * and subqueries are worked out from the grouped or sorted iterator when there is one.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IGroupLocator;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.QueryExecutionStatus;
import com.obvivio.birt.data.linkeddatamodel.api.query.BaseLinkedDataModelQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IBaseLinkedDataModelQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DetailRowProducer implements ITabularCursor, IGroupInstanceFetcher
{

	private static Logger logger = Logger.getLogger( DetailRowProducer.class.getName( ) );

	/**
	 * cartesianProducer is null until the first base row is read. offsetHolder has one slot per
	 * entry of dataSetToColumn, in the same order. offset counts the rows emitted so far minus
	 * one.
	 */
	private CartesianProducer cartesianProducer;	
	private IFlatDataSetIterator baseIterator;
	private int[] offsetHolder;
	private int offset;

	private IValueGetter[]    valueGetters;
	
	/**
	 * Set to the number of groups plus one for a grouped iterator, and to 1 otherwise.
	 */
	private int detailRowGroupLevel;	
	private GroupedDataSet groupedDataSet;	
	private SortedDataSet sortedDataSet;
	private IColumnMeta[]     columnMeta;
	/**
	 * Kept as a list so the index of each data set stays fixed; getIndexInOffsetHolder and
	 * offsetHolder both rely on that index.
	 */
	private List<Map.Entry<IDataSet, IColumn>> dataSetToColumn = new ArrayList<Map.Entry<IDataSet, IColumn>>( );
	/**
	 * For each data set, the leaf-level column used to build the one-row input of detail-level
	 * subqueries.
	 */
	private IColumn[] detailColumnsForEachDataSet;
	
	private Map<String, Subquery> subqueryNameToQuery = new HashMap<String, Subquery>( );
	
	private ITabularQuery query;
	
	/**
	 * @param it
	 * @param targetColumns
	 */
	public DetailRowProducer( IFlatDataSetIterator it,
			IColumnMeta[] targetColumns ) throws LinkedDataModelException
	{
		this (it, targetColumns, null);
	}

	/**
	 * @param it
	 * @param targetColumns
	 * @param query
	 * @throws LinkedDataModelException 
	 */
	public DetailRowProducer( IFlatDataSetIterator it,
			IColumnMeta[] targetColumns, ITabularQuery query ) throws LinkedDataModelException
	{
		logger.entering( "DetailRowProducer", "DetailRowProducer" );
		
		// Once offset reaches this limit, next returns false.
		this.maxRows = query == null ? Integer.MAX_VALUE : query.getContext( ).getMaxYColumns( );
		columnMeta = targetColumns;
		this.query = query;
		
		if (this.query != null )
		{
			// Each subquery takes this query's context and is keyed by its query id. A later
			// subquery with the same id replaces an earlier one.
			for (Map.Entry<IGroupLocator, Collection<IBaseLinkedDataModelQuery>> entry : this.query.getSubqueries( ).entrySet( ))
			{
				IGroupLocator groupLocator = entry.getKey( );
				for (IBaseLinkedDataModelQuery temp : entry.getValue( ) )
				{
					BaseLinkedDataModelQuery baseQuery = (BaseLinkedDataModelQuery) temp;
					baseQuery.setContext( query.getContext( ) );
					subqueryNameToQuery.put( baseQuery.getQueryId( ), new Subquery(groupLocator, baseQuery) );
				}
			}
		}
	
		// Keep the column with the highest position for each data set
		{
			Map<IDataSet, IColumn> dataSetToColumnMap = new HashMap<IDataSet, IColumn>( ); 
			for (IColumn column : it.getColumns( ) )
			{
				// -1 stands for "none yet", so the first column of a data set is always kept. On
				// equal positions the column kept first stays.
				int position = dataSetToColumnMap.get( column.getDataSet( ) ) == null ? -1 : dataSetToColumnMap.get( column.getDataSet( ) ).getPosition( );
				if ( column.getPosition( ) > position )
					dataSetToColumnMap.put( column.getDataSet( ), column);  
			}
			// The list order follows the HashMap's iteration order. It is fixed from here on.
			for (Map.Entry<IDataSet, IColumn> entry : dataSetToColumnMap.entrySet( ) )
			{
				dataSetToColumn.add( entry );
			}
		}
		
		offsetHolder = new int[dataSetToColumn.size( )];
		detailColumnsForEachDataSet = new IColumn[dataSetToColumn.size( )];
		for (int i = 0; i < dataSetToColumn.size( ); i++)
		{
			IColumn column = dataSetToColumn.get( i ).getValue( );
			// A column that is not a leaf is replaced by a direct-access column at the data set's
			// leaf starting position, but only when that position is a valid dictionary column.
			// Otherwise the column is kept as it is.
			if (!column.isLeaf( ))
			{
				int leaf = column.getDataSet( ).leafColumnStartingPosition( );
				if ( leaf < column.getDataSet( ).getDictionary( ).getColumnCount( ) )
					column = ColumnFactory.createDirectAccessColumn( new ColumnMeta(column.getDataSet( ), 
							column.getDataSet( ).getDictionary( ).getColumnName( leaf ), column.getDataSet( ).getDictionary( ).getColumnType( leaf ) , leaf) );
			}
			detailColumnsForEachDataSet[i] = column;
		}
		
		baseIterator = it;
		
		valueGetters = new IValueGetter[targetColumns.length];
		for (int i = 0; i < targetColumns.length; i++)
		{
			// Columns with a data set read through offsetHolder. getIndexInOffsetHolder throws
			// IncorrectStatus when the data set is not among the iterator's columns, so
			// dataSetToColumn must be filled first.
			if (targetColumns[i].getDataSet( ) != null)
			{
				valueGetters[i] = new ColumnValueGetter( targetColumns[i].getDataSet( ), 
					offsetHolder, 
					getIndexInOffsetHolder( targetColumns[i].getDataSet( ) ),
					ColumnFactory.createRandomAccessColumn( targetColumns[i] ) );

				if (targetColumns[i].getDecorateType( ) == IColumnMeta.ColumnDecorator.FORMULA)
				{
					IFormula formula = ((ColumnMeta)targetColumns[i]).getFormula( );
					List<IColumnMeta> referredColumns = formula.getReferredColumn( );
					for (IColumnMeta column : referredColumns)
					{
						formula.setValueGetter( column, new ColumnValueGetter(column.getDataSet( ), 
										offsetHolder, 
										getIndexInOffsetHolder( column.getDataSet( ) ),
										ColumnFactory.createRandomAccessColumn( column ) ) );
					}
				}
			}
			else
			{
				// A column with no data set is a pure formula. Its referred columns are bound to
				// offsetHolder in the same way.
				IFormula formula = ((ColumnMeta)targetColumns[i]).getFormula( );
				List<IColumnMeta> referredColumns = formula.getReferredColumn( );
				for (IColumnMeta column : referredColumns)
				{
					formula.setValueGetter( column, new ColumnValueGetter(column.getDataSet( ), 
									offsetHolder, 
									getIndexInOffsetHolder( column.getDataSet( ) ),
									ColumnFactory.createRandomAccessColumn( column ) ) );
				}
				
				if (!formula.getReferredAggregation( ).isEmpty( ))
				{
					// Aggregations are read from the iterator itself, so the iterator must be a
					// GroupedDataSet or this cast fails.
					GroupedDataSet gds = (GroupedDataSet) it;
					for (IAggregationDefinition aggrDefn : formula.getReferredAggregation( ))
					{
						formula.setValueGetter( aggrDefn, 
								new AggregationValueGetterFromGroupedDataSet( gds, aggrDefn.getName( ) ) );
					}
				}
				
				valueGetters[i] = new FormulaValueGetter( formula );
			}
				
		}
		if (it instanceof GroupedDataSet)
		{
			groupedDataSet = (GroupedDataSet)it;
			this.detailRowGroupLevel = groupedDataSet.getNumberOfgroup( )+1;
		}
		else 
		{
			if (it instanceof SortedDataSet)
				sortedDataSet = (SortedDataSet) it;
			this.detailRowGroupLevel = 1;
		}
		// -1 means no row has been emitted yet.
		offset = -1;
		
		logger.exiting( "DetailRowProducer", "DetailRowProducer" );
	}
	
	private int getIndexInOffsetHolder(IDataSet dataSet) throws LinkedDataModelException
	{
		for (int i = 0; i < dataSetToColumn.size( ); i++)
		{
			if ( dataSetToColumn.get( i ).getKey( ).equals( dataSet ) )
				return i;
		}
		throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.IncorrectStatus);
	}

	public boolean next( ) throws LinkedDataModelException
	{
		// Remaining combinations of the current base row are used first. Each one advances offset
		// and counts against maxRows.
		if (cartesianProducer != null && cartesianProducer.next( ))
		{
			offset++;
			return offset < maxRows ? true : false;
		}
		if (!baseIterator.next( ))
		{
			cartesianProducer = null;
			return false;
		}
		
		int[][] joinUnits = new int[offsetHolder.length][];
		for (int x = 0; x < dataSetToColumn.size( ); x++)
		{
			Map.Entry<IDataSet, IColumn> entry = dataSetToColumn.get( x );
			// Builds the consecutive leaf offsets start..end under the current node. For example,
			// start 5 and end 7 give {5,6,7}.
			int start = entry.getKey( ).getLeafNodeStartingOffset(entry.getValue( ).getPosition( )
							, entry.getValue( ).getCurrentOffset( ));
			int end = entry.getKey( ).getLeafNodeEndingOffset(entry.getValue( ).getPosition( )
					, entry.getValue( ).getCurrentOffset( ));
			int[] joinUnit = new int[end - start + 1];
			for (int i = 0; i < joinUnit.length; i++)
				joinUnit[i] = start + i;
			joinUnits[x] = joinUnit;
		}
		
		// Clears the old offsets before the new producer starts filling them.
		Arrays.fill( offsetHolder, 0 );
		cartesianProducer = new CartesianProducer( joinUnits, offsetHolder );
		// Recursing lets the first branch consume the first combination. If the producer yields
		// none, the next base row is read.
		return next();
	}
	
	public Object getValue( int columnPosition ) throws LinkedDataModelException
	{
		return valueGetters[columnPosition].get( );
	}

	/**
	 * Returns 0 for the first row. On the first combination of a grouped base row it gives the
	 * group's starting level, and otherwise the detail level.
	 */
	public int getStartingGroupLevel( ) throws LinkedDataModelException
	{
		if (offset <= 0)
			return 0;
		if (cartesianProducer.isFirst( ) && groupedDataSet != null)
		{
			return groupedDataSet.getStartingGroupLevel( );
		}
		else
			return detailRowGroupLevel;
	}

	public int getEndingGroupLevel( ) throws LinkedDataModelException
	{
		// Returns 0 before the first row. The last combination of a base row takes the group's
		// ending level. For a sorted iterator on its final row it takes 0, which ends every level.
		if (offset < 0)
			return 0;
		if (cartesianProducer.isLast( ))
		{
			if (groupedDataSet != null)
				return groupedDataSet.getEndingGroupLevel( );
			else if (sortedDataSet != null && 
					sortedDataSet.getCurrentOffset( ) >= sortedDataSet.size( ) - 1)
				return 0;
		}
		return detailRowGroupLevel;
	}

	/**
	 * Reset is only supported on sorted or grouped data sets.
	 */
	public void reset( ) throws LinkedDataModelException
	{
		if ( sortedDataSet == null && groupedDataSet == null)
			throw new UnsupportedOperationException( "We do not support reset on non-sorted data set" );
		if (sortedDataSet != null)
			sortedDataSet.reset( );
		if (groupedDataSet != null)
			groupedDataSet.reset( );
		// Clearing the producer and setting offset to -1 makes the next call to next read the
		// first base row again. maxRows keeps its value.
		cartesianProducer = null;
		Arrays.fill( offsetHolder, 0 );
		offset = -1;
	}

	public IColumnMeta[] getColumnMeta( ) throws LinkedDataModelException
	{
		return columnMeta;
	}
	
	public List<IAggregationDefinition> getAggregationMeta( ) throws LinkedDataModelException
	{
		if (groupedDataSet != null)
			return groupedDataSet.getAggregationMeta( );
		else
			return new ArrayList<IAggregationDefinition>( );
	}

	public Object getAggregationValue( String aggrName ) throws LinkedDataModelException
	{
		// This check only runs when assertions are enabled. Otherwise a non-grouped iterator fails
		// with a NullPointerException.
		assert(groupedDataSet != null);
		
		return groupedDataSet.getAggregationValue( aggrName );
	}

	/**
	 * Reads the offsetHolder slot of its data set each time it is called. It maps that leaf offset
	 * to the parent node at the target column's position, then reads the value there.
	 */
	private class ColumnValueGetter implements IValueGetter
	{
		private IDataSet dataSet;
		private int[] offsetHolder;
		private int indexInOffsetHolder;
		private int targetColumnPosition;
		private IColumn targetColumn;
		
		public ColumnValueGetter(IDataSet dataSet, int[] offsetHolder, int indexInOffsetHolder, IColumn targetColumn) throws LinkedDataModelException
		{
			this.offsetHolder = offsetHolder;
			this.indexInOffsetHolder = indexInOffsetHolder;
			this.targetColumnPosition = targetColumn.getPosition( );
			this.targetColumn = targetColumn;
			this.dataSet = dataSet;
		}
		
		public Object get( ) throws LinkedDataModelException
		{
			return targetColumn.getValueAtOffset(dataSet.getParentNodeOffset(dataSet.leafColumnStartingPosition( ), targetColumnPosition, offsetHolder[indexInOffsetHolder]) );
		}
		
	}
	
	public void close( )
	{
	}
	
	

	public ILinkedDataModelCursor getSubqueryCursor( 
			String subqueryId ) throws LinkedDataModelException
	{
		Subquery subquery = subqueryNameToQuery.get( subqueryId );
		if (subquery == null)
			throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.SubqueryInExist, subqueryId );
			
		if ( groupedDataSet == null)
			throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.IncorrectStatus);
		
		QueryExecutionStatus status = ((LinkedDataModelQueryContext)query.getContext( )).getStatus( );
		ILinkedDataModelCursor result = null;
		// A locator deeper than the group count is a detail-row subquery. It is registered under
		// the current row offset and given a copy of the offsets, so later calls to next cannot
		// change its input.
		if (subquery.getGroupLocator( ).getGroupLevel() > groupedDataSet.getNumberOfgroup( ))
		{
			status.registerQueryGroupId( subquery.getQuery( ), offset );
			result = executeSubqueryForDetailRow( subquery, Arrays.copyOf(offsetHolder, offsetHolder.length) );
		}
		else
		{
			// A group-level subquery is registered under the group instance id and runs on that
			// group's sub-iterator.
			status.registerQueryGroupId( subquery.getQuery( ), groupedDataSet.getGroupInstanceId( subquery.getGroupLocator( ).getGroupLevel()) );
			IFlatDataSetIterator baseData = groupedDataSet.getSubIterator(subquery.getGroupLocator( ).getGroupLevel());
			result = LinkedDataModelQueryExecutor.executeQueryBaseOnSelectedData( subquery.getQuery( ), baseData );
		}
		
		return result;
	}
	
	protected ILinkedDataModelCursor executeSubqueryForDetailRow( 
			Subquery subquery, int[] offsets ) throws LinkedDataModelException
	{
		IDirectAccessColumn[] columns = new IDirectAccessColumn[detailColumnsForEachDataSet.length];
		for (int i = 0; i < columns.length; i++)
			columns[i] = ColumnFactory.createDirectAccessColumn(detailColumnsForEachDataSet[i]);
		
		// Each data set gets a single offset, so the subquery sees exactly one row.
		int[][] buffer = new int[offsets.length][];
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = new int[]{offsets[i]};
		return LinkedDataModelQueryExecutor.executeQueryBaseOnSelectedData( 
				subquery.getQuery( ),new ColumnBufferDataSetIterator( buffer, columns ) );	
	}

	/**
	 * Needs a grouped iterator, because groupedDataSet is read without a null check.
	 */
	public int getGroupInstanceId( int groupLevel ) throws LinkedDataModelException
	{
		// Detail row level: the row offset identifies the instance
		if (groupLevel > groupedDataSet.getNumberOfgroup( ))
		{
			return offset;
		}
		return groupedDataSet.getGroupInstanceId( groupLevel );
	}

	/**
	 * This initializer runs before the constructor body, which then replaces the value.
	 */
	private int maxRows = Integer.MAX_VALUE;
	
	/**
	 * Moves forward only. If the target is behind the current row, nothing moves and the result is
	 * false unless the two are equal. The loop also stops when the rows run out.
	 */
	public boolean moveTo( int offset ) throws LinkedDataModelException
	{
		while (this.offset < offset && next( ));
		return this.offset == offset;
	}
	
	public int[] getCurrentOffsets( )
	{
		// Returns a copy so callers cannot change the offsets the getters read.
		return Arrays.copyOf( offsetHolder, offsetHolder.length);
	}
}
