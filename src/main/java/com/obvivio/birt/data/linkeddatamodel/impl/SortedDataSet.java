/*
 * Sorted view over a flat data set iterator or a column buffer, built on BaseSortedDataSet;
 * constructors without a query pass null. sort gathers sort key codes with populateEcode2Offsets
 * and hands them with orderredOffset and the directions to Sorter.sort, logging elapsed time at
 * FINE. Afterwards row n of the view is buffer row orderredOffset[n]; moveTo1 and
 * getOffsetInBuffer both translate that through columnOffsets to each column's own position, since
 * columns can sit at different positions for the same row.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;
import com.obvivio.birt.data.linkeddatamodel.api.query.IBaseLinkedDataModelQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.logging.Logger;

public class SortedDataSet extends BaseSortedDataSet implements IFlatDataSetIterator
{
	private static Logger logger = Logger.getLogger( SortedDataSet.class.getName( ) );
    public SortedDataSet( IBaseLinkedDataModelQuery query,
    		IFlatDataSetIterator flatDataSet,
            IColumnMeta[] sortColumns, boolean[] sortDirection )
            throws LinkedDataModelException
    {
        super( query, flatDataSet, sortColumns, sortDirection );
    }

    public SortedDataSet( IFlatDataSetIterator flatDataSet,
            IColumnMeta[] sortColumns, boolean[] sortDirection )
            throws LinkedDataModelException
    {
        super( null, flatDataSet, sortColumns, sortDirection );
    }
    
    public SortedDataSet( IBaseLinkedDataModelQuery query,
    		ColumnBuffer buffer,
            IColumnMeta[] sortColumns, boolean[] sortDirection )
            throws LinkedDataModelException
    {
        super( query, buffer, sortColumns, sortDirection );
    }

    public SortedDataSet( ColumnBuffer buffer,
            IColumnMeta[] sortColumns, boolean[] sortDirection )
            throws LinkedDataModelException
    {
        super( null, buffer, sortColumns, sortDirection );
    }
    
	protected void sort( boolean[] sortDirection,
			IColumnMeta[] bufferColumns, int[] sortKeyPosition,
			IColumn[] sortKeyTargetColumns ) throws LinkedDataModelException
	{
		int[][] ecodes = populateEcode2Offsets( sortDirection,
				bufferColumns, sortKeyPosition,
				sortKeyTargetColumns );
		
		// Wall-clock timing only feeds the FINE log line and does not affect the sort.
		long start = System.currentTimeMillis( );
		// The sorted order is read back from orderredOffset by moveTo1 and getOffsetInBuffer, so
		// this call must finish before either is used.
		com.obvivio.birt.data.linkeddatamodel.impl.Sorter.sort( ecodes, orderredOffset, sortDirection );
		long end = System.currentTimeMillis( );
		logger.fine( "Sort the sorted dataset uses:"+(end-start) );
	}
	
	@Override
	protected void moveTo1( ) throws LinkedDataModelException
	{
		for ( int i = 0; i < columns.length; i++ )
		{
			// Two-step lookup: with orderredOffset[currentOffset] = 3 and columnOffsets[i][3] = 7,
			// column i moves to 7.
			columns[i].moveTo( columnOffsets[i][orderredOffset[currentOffset]] );
		}
	}
	
	@Override
	public int[] getOffsetInBuffer( int targetOffset )
	{
		// Same mapping as moveTo1 but for any targetOffset and without moving any column; a new
		// array is built on each call.
		int[] result = new int[columns.length];
		for ( int i = 0; i < result.length; i++ )
		{
			result[i] = columnOffsets[i][orderredOffset[targetOffset]];
		}
		return result;
	}
}
