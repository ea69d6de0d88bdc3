/*
 * Materialises a flat data set as a matrix of column offsets, columnOffset[column][row], so rows
 * can be filtered and replayed later. The constructor first projects the input down to one column
 * per data set, then reads every row once. applyFilter compacts the matrix to a chosen row subset.
 * getIterator replays the current matrix through direct-access columns.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.FlatDataSetProjecionUtil;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.QueryExecutionStatus;
import com.obvivio.birt.data.linkeddatamodel.api.query.IBaseLinkedDataModelQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ColumnBuffer
{
	private static Logger logger = Logger.getLogger( BaseQueryExecutor.class.getName( ) );
	
	private int[][] columnOffset;
	private IColumn[] columns;

	public ColumnBuffer( IBaseLinkedDataModelQuery query, IFlatDataSetIterator flatDataSet, IColumnMeta[] targetColumns )
			throws LinkedDataModelException
	{
		long start = System.currentTimeMillis( );
		
		// The columns passed on are in HashMap iteration order, not in the order of targetColumns,
		// so callers should take column order from getColumns.
		IFlatDataSetIterator projectedDataSet = FlatDataSetProjecionUtil.project2LowerColumns( flatDataSet,
				getDataSetToLowestColumnMap( targetColumns ).values( )
						.toArray( new IColumnMeta[0] ) );

		this.columns = projectedDataSet.getColumns( );
		populateDataSetOffsets( projectedDataSet, columns );
		
		long end = System.currentTimeMillis( );
		
		// Timing is reported only when a query is supplied; the two-argument constructor passes
		// null and skips it.
		if( query != null)
			( (LinkedDataModelQueryContext) query.getContext( ) ).getStatus( )
					.enqueue( query.getQueryId( ),
							QueryExecutionStatus.ExecutionStatus.PopulateBufferForSortAndGroup,
							end - start );
	}

	public ColumnBuffer( IFlatDataSetIterator flatDataSet, IColumnMeta[] targetColumns )
			throws LinkedDataModelException
	{
		this( null, flatDataSet, targetColumns );
	}

	/**
	 * Records the current offset of every column for each row of the data set.
	 * 
	 * @param flatDataSet
	 * @param columns
	 * @throws LinkedDataModelException
	 */
	private void populateDataSetOffsets( IFlatDataSetIterator flatDataSet,
			IColumn[] columns ) throws LinkedDataModelException
	{
		long start = System.currentTimeMillis( );
		ArrayFeeder[] feeders = new ArrayFeeder[columns.length];
		for( int i = 0; i < feeders.length; i++ )
			feeders[i] = new ArrayFeeder( );

		// Each row appends one offset per column, so all inner arrays end up with the same length,
		// equal to the row count.
		while( flatDataSet.next( ) )
		{
			for( int i = 0; i < columns.length; i++ )
			{
				feeders[i].add( columns[i].getCurrentOffset( ) );
			}
		}
		columnOffset = new int[columns.length][];
		for( int i = 0; i < feeders.length; i++ )
			columnOffset[i] = feeders[i].get( );
		long end = System.currentTimeMillis( );
	}

	private Map<IDataSet, IColumnMeta> getDataSetToLowestColumnMap(
			IColumnMeta[] sortColumns ) throws LinkedDataModelException
	{
		Map<IDataSet, IColumnMeta> dataSetAndLowestColumn = new HashMap<IDataSet, IColumnMeta>( );
		for( IColumnMeta column : sortColumns )
		{
			IColumnMeta current = dataSetAndLowestColumn.get( column.getDataSet( ) );
			// For each data set, the column with the largest position wins; a later column with an
			// equal position does not replace the earlier one.
			if( current == null
					|| current.getPosition( ) < column.getPosition( ) )
			{
				dataSetAndLowestColumn.put( column.getDataSet( ),
						column );
			}
		}
		return dataSetAndLowestColumn;
	}

	public int[][] getBuffer( ) throws LinkedDataModelException
	{
		return columnOffset;
	}
	
	public IColumn[] getColumns( ) throws LinkedDataModelException
	{
		return columns;
	}
	
	/**
	 * Rows are kept in the iteration order of validRows and renumbered from 0. With 5 rows and
	 * validRows {1,3}, old row 3 becomes row 1, so a second filter must use the new numbering; an
	 * empty set leaves every column with no rows.
	 */
	public void applyFilter( IntSet validRows) throws LinkedDataModelException
	{
		ArrayFeeder[] feeders = new ArrayFeeder[columns.length];
		for( int i = 0; i < feeders.length; i++ )
			feeders[i] = new ArrayFeeder( );
		
		IntSet.IntIterator iterator = validRows.iterator( );
		while( iterator.hasNext( ) )
		{
			int row = iterator.next( );
			for( int i = 0; i < columnOffset.length; i++ )
			{
				feeders[i].add( columnOffset[i][row] );
			}
		}
		// The field is replaced rather than modified, so an iterator obtained earlier keeps
		// reading the old matrix.
		columnOffset = new int[columnOffset.length][];
		for( int i = 0; i < columnOffset.length; i++ )
			columnOffset[i] = feeders[i].get( );
	}
	
	public IFlatDataSetIterator getIterator( ) throws LinkedDataModelException
	{
		IDirectAccessColumn[] columns = new DirectAccessColumn[getColumns( ).length];
		for( int i = 0; i < getColumns( ).length; i++ )
			columns[i] = ColumnFactory.createDirectAccessColumn( getColumns( )[i] );
		
		// The iterator shares this buffer's arrays.
		return new ColumnBufferDataSetIterator( getBuffer( ),
				columns );
	}
}
