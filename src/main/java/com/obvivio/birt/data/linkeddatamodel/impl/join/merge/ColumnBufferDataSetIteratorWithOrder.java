/*
 * Walks the rows of joined offset buffers in a given order, moving each column to its offset for
 * the current row so callers read values through getColumns.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.join.merge;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;
import com.obvivio.birt.data.linkeddatamodel.impl.IDirectAccessColumn;

public class ColumnBufferDataSetIteratorWithOrder implements IFlatDataSetIterator
{
	/**
	 * Stays -1 before the first next, so the first call reads row 0; reset returns here to replay
	 * the rows.
	 */
	private int count = -1;

	private int[][] buffers;

	private IDirectAccessColumn[] columns;
	
	private int[] order;

	public ColumnBufferDataSetIteratorWithOrder(int[][] buffer, IDirectAccessColumn[] columns, int[] order )
	{
		this.buffers = buffer;
		this.columns = columns;
		this.order = order;
	}

	@Override
	public boolean next( ) throws LinkedDataModelException
	{
		count++;
		// The row count comes from buffers[0]; each buffer and order must be at least that long,
		// and column i reads buffers[i].
		if ( count >= buffers[0].length )
			return false;

		for ( int i = 0; i < buffers.length; i++ )
		{
			// order[count] picks the buffer row, so rows are visited in the sequence order holds
			// rather than buffer order.
			columns[i].moveTo( buffers[i][order[count]] );
		}
		return true;
	}

	/**
	 * Get all columns in current row
	 */
	@Override
	public IColumn[] getColumns( ) throws LinkedDataModelException
	{
		return columns;
	}

	public void reset( )
	{
		this.count = -1;
	}
}
