/*
 * Base for views that visit a ColumnBuffer's rows in sorted order. init reads the buffer's
 * per-column offset arrays, sets up an identity permutation, finds each sort key's buffer column,
 * calls the subclass's sort, and then wraps each buffer column for direct access. next(), moveTo()
 * and reset() drive currentOffset, and both positioning calls end in the subclass's moveTo1().
 * populateEcode2Offsets and populateSortedList are helpers for subclasses: one gathers each row's
 * sort-key ecodes, the other orders distinct ecode chains by direction.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.QueryExecutionStatus;
import com.obvivio.birt.data.linkeddatamodel.api.query.IBaseLinkedDataModelQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.EcodeChain;

import it.uniroma3.mat.extendedset.intset.ArraySet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public abstract class BaseSortedDataSet implements ISortedDataSet 
{

	private static Logger logger = Logger.getLogger( BaseSortedDataSet.class.getName( ) );
	
	/**
	 * columnOffsets[c][r] is the buffer offset of row r in buffer column c. The row count is
	 * always read from columnOffsets[0], so the buffer must have at least one column.
	 */
	protected int[][] columnOffsets;
	/**
	 * Maps sorted position k to buffer row orderredOffset[k]. It starts as the identity 0..n-1
	 * before sort runs.
	 */
	protected int[] orderredOffset;
	
	protected IDirectAccessColumn[] columns;
	/**
	 * -1 means before the first row, so the first next() moves to 0.
	 */
	protected int currentOffset = -1;
		
	public BaseSortedDataSet( IBaseLinkedDataModelQuery query, IFlatDataSetIterator flatDataSet, IColumnMeta[] sortColumns, boolean[] sortDirection ) throws LinkedDataModelException
	{
		ColumnBuffer buffer = new ColumnBuffer( query, flatDataSet, sortColumns );
		init( query, sortColumns, sortDirection, buffer );
	}
	
	public BaseSortedDataSet( IBaseLinkedDataModelQuery query, ColumnBuffer buffer, IColumnMeta[] sortColumns, boolean[] sortDirection ) throws LinkedDataModelException
	{
		init(query, sortColumns, sortDirection, buffer );
	}
	
	/**
	 * It should be used together with getCurrentOffsetInBuffer(), this method will
	 * return the actual offset for current row in the columnbuffer we used to create
	 * the sorted dataset
	 * @return the offsets in the column buffer, in sorted order
	 */
	public int[] getActualOffsetInColumnBuffer()
	{
		return orderredOffset;
	}

	private void init( IBaseLinkedDataModelQuery query, IColumnMeta[] sortColumns, boolean[] sortDirection,  ColumnBuffer buffer ) throws LinkedDataModelException
	{
		long start = System.currentTimeMillis();
		// A null direction array means every key sorts ascending, which is true for each key in
		// Sorter.
		if (sortDirection == null) {
			sortDirection = new boolean[sortColumns.length];
			Arrays.fill(sortDirection, true);
		}	

		columnOffsets = buffer.getBuffer( );
		orderredOffset = new int[columnOffsets[0].length];
		
		for( int i=0;i<orderredOffset.length;i++)
			orderredOffset[i]=i;
		
		logger.fine( "CheckPoint A :" + ( System.currentTimeMillis( ) - start ) );

		IColumn[] bufferColumns = buffer.getColumns();		

		int[] sortKeyPosition = new int[sortColumns.length];
		IColumn[] sortKeyTargetColumns = new IColumn[sortColumns.length];

		// For each sort key, the buffer column is matched by data set identity. If several columns
		// match, the last one wins. If none matches, the position stays 0 and the key's target
		// column stays null.
		for ( int j = 0; j < sortColumns.length; j++ ) {

			for ( int i = 0; i < bufferColumns.length; i++ ) {
				if ( sortColumns[j].getDataSet( ) == bufferColumns[i].getDataSet( ) ) {
					sortKeyPosition[j] = i;
					sortKeyTargetColumns[j] = ColumnFactory.createRandomAccessColumn( sortColumns[j] );
				}

				logger.fine( "CheckPoint B :" + ( System.currentTimeMillis( ) - start ) );
			}
		}
		
		// Runs after orderredOffset and the key columns are ready, and before the columns are
		// wrapped. Iteration then reads the resulting permutation.
		this.sort( sortDirection, bufferColumns, sortKeyPosition, sortKeyTargetColumns );
		
		columns = new DirectAccessColumn[bufferColumns.length];
		for ( int i = 0; i < columns.length; i++ ) {
			columns[i] = ColumnFactory.createDirectAccessColumn( bufferColumns[i]);
		}
		
		long end  = System.currentTimeMillis( );
		
		// Status is recorded only when a query is given, and its context must be a
		// LinkedDataModelQueryContext for the cast to succeed.
		if ( query != null )
		{
			( (LinkedDataModelQueryContext) query.getContext( ) ).getStatus( ).enqueue( query.getQueryId( ), QueryExecutionStatus.ExecutionStatus.CreateSortedDataSet, System.currentTimeMillis( ) - start );
		}
	}
	
	protected abstract void sort( boolean[] sortDirection,
			IColumnMeta[] bufferColumns, int[] sortKeyPosition,
			IColumn[] sortKeyTargetColumns ) throws LinkedDataModelException;
	
	public boolean next() throws LinkedDataModelException {
		currentOffset++;
		// Once past the last row this returns false and leaves currentOffset at size(); reset() is
		// needed to iterate again.
		if ( currentOffset >= columnOffsets[0].length )
			return false;
		this.moveTo1( );
		return true;
	}
	
	/**
	 * The offset must lie in 0..size()-1. It is stored without any check before moveTo1 runs.
	 */
	public void moveTo( int offset ) throws LinkedDataModelException
	{
		this.currentOffset = offset;
		this.moveTo1( );
	}
	
	public IColumn[] getColumns() {
		return columns;				
	}
	
	public int getCurrentOffset() {
		return currentOffset;
	}
	
	/**
	 * It should be used together with getActualOffsetInColumnBuffer(), this method will
	 * return the offset for current row in the dataset
	 * @return the buffer offsets of the current row, one per column
	 */
	public int[] getCurrentOffsetInBuffer()
	{
		// Maps the current sorted position through orderredOffset to a buffer row, then reads that
		// row's offset in each column. For example, currentOffset 0 with orderredOffset[0] = 7
		// yields columnOffsets[i][7] for each column i. A prior next() or moveTo() is required.
		int[] result = new int[columnOffsets.length];
		for ( int i = 0; i < result.length; i++ )
		{
			result[i] = columnOffsets[i][orderredOffset[currentOffset]];
		}
		return result;
	}
	
	public abstract int[] getOffsetInBuffer( int colIndex );
	
	public void reset() {
		currentOffset = -1;
	}

	public int size() {
		return columnOffsets[0].length;
	}
	
	protected abstract void moveTo1( ) throws LinkedDataModelException;
	
	/**
	 * Collects, for every row in the buffer, the ecode of each sort key.
	 * 
	 * @return one ecode array per sort key, indexed by row
	 * @throws LinkedDataModelException 
	 */
	protected int[][] populateEcode2Offsets(boolean[] sortDirection,
			IColumnMeta[] bufferColumns, int[] sortKeyPosition,
			IColumn[] sortKeyTargetColumns) throws LinkedDataModelException {
		long start = System.currentTimeMillis();
		// For each buffer row i, the getter appends one ecode per sort key to that key's feeder.
		// As a result, result[k][i] is key k's ecode for row i, and each array has one entry per
		// row.
		RealEcodeGetter getter = new RealEcodeGetter(sortKeyPosition,sortKeyTargetColumns,bufferColumns,sortDirection);
		Map<Integer, ArraySet> tempBufferList = new HashMap<Integer, ArraySet>();
		ArrayFeeder[] feeders = new ArrayFeeder[sortKeyTargetColumns.length];
		for(int i=0; i< feeders.length;i++)
		{
			feeders[i] = new ArrayFeeder();
		}
		for (int i = 0; i < columnOffsets[0].length; ++i) {
			getter.getRealSortTarget(columnOffsets,i,feeders);
		}
		int[][] result= new int[sortKeyTargetColumns.length][];
		for(int i=0; i< result.length;i++)
		{
			result[i] = feeders[i].get();
		}
		
		long end = System.currentTimeMillis();
		logger.fine("Populate ecode for sort:"+(end - start));
		return result;
	}
	
	/**
	 * Sorts only the map's keys by the given directions. The mapped ArraySets are left for the
	 * caller to look up.
	 */
	protected List<EcodeChain> populateSortedList(Map<EcodeChain,ArraySet> ecode2ArraySet, boolean[] direction) throws LinkedDataModelException{
		long start = System.currentTimeMillis();
		List<EcodeChain> list = new ArrayList<EcodeChain>(ecode2ArraySet.keySet());
		Collections.sort(list, new Sorter(direction));
		long end = System.currentTimeMillis();
		logger.fine("Sort uses:"+(end - start));
		
		return list;
	}

	/**
	 * Compares ecode chains key by key, up to the length of the direction array. The first
	 * differing key decides, and the sign is negated when its direction is false. For chains [2,5]
	 * and [2,3] with directions {true,false}, key 0 ties and key 1 gives 2, negated to -2, so
	 * [2,5] sorts first.
	 */
	private class Sorter implements Comparator<EcodeChain>
	{
		private boolean[] direction;
		public Sorter(boolean[] direction)
		{
			this.direction = direction;
		}
		
		public int compare( EcodeChain arg0, EcodeChain arg1 )
		{
			try
			{
				for ( int i = 0; i < this.direction.length; i++ )
				{
					int result = arg0.getChain( )[i]
							- arg1.getChain( )[i];
					if ( result != 0 )
					{
						return this.direction[i] ? result : result * -1;
					}
				}
				return 0;
			}
			catch ( Exception e )
			{
				// Comparator cannot throw checked exceptions, so any failure, such as a chain
				// shorter than the direction array, is rethrown unchecked.
				throw new RuntimeException( e.getLocalizedMessage( ), e );
			}
		}
	}
	
	/**
	 * Precomputes each key column's position and each buffer column's data set, so the per-row
	 * loop only does array lookups.
	 */
	private class RealEcodeGetter
	{
		private int[] sortKeyPosition;
		private IColumn[] sortKeyTarget;
		private int[] sortKeyTargetPosition;
		private IDataSet[] dataSets;
		private IColumnMeta[] columns;
		
		public RealEcodeGetter( int[] sortKeyPosition,
				IColumn[] sortKeyTarget, IColumnMeta[] columns, boolean[] sortDirection ) throws LinkedDataModelException {
			this.sortKeyPosition = sortKeyPosition;
			this.sortKeyTarget = sortKeyTarget;

			this.sortKeyTargetPosition = new int[this.sortKeyTarget.length];
			for ( int i = 0; i < this.sortKeyTarget.length; i++ ) {
				this.sortKeyTargetPosition[i] = this.sortKeyTarget[i].getPosition( );
			}

			this.dataSets = new IDataSet[columns.length];
			this.columns = columns;
			for ( int i = 0; i < this.dataSets.length; i++ ) 
			{
				this.dataSets[i] = columns[i].getDataSet( );
			}
		}

		public void getRealSortTarget( int[][] offsets, int count, ArrayFeeder[] feeders )
				throws LinkedDataModelException {
			for ( int i = 0; i < sortKeyPosition.length; i++ ) {
				IDataSet dataSet = this.dataSets[sortKeyPosition[i]];
				// For key i, this takes the row's offset in the key's buffer column. It passes
				// that offset to getParentNodeOffset along with the buffer column's position and
				// the key column's position. It then appends the key column's ecode at the
				// returned offset.
				feeders[i].add(this.sortKeyTarget[i].getECodeAtOffset( dataSet.getParentNodeOffset( columns[sortKeyPosition[i]].getPosition(),sortKeyTargetPosition[i],offsets[sortKeyPosition[i]][count] ) ));				
			}
		}
	}
}
