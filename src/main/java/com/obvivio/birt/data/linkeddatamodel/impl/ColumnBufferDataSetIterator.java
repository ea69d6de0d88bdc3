/*
 * Replays rows stored as per-column offset arrays by moving each direct-access column to its
 * stored offset on every next call.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;

public class ColumnBufferDataSetIterator implements IFlatDataSetIterator
{
	private int count = -1;
	private int[][] buffers;
	private IDirectAccessColumn[] columns;
	
	public ColumnBufferDataSetIterator( int[][] buffer, IDirectAccessColumn[] columns )
	{
		this.buffers = buffer; 
		this.columns = columns;
	}

	public boolean next( ) throws LinkedDataModelException
	{
		count++;
		
		// The row count comes from the first column, so at least one column is required.
		if( count >= buffers[0].length )
			return false;
		
		for( int i = 0; i < buffers.length; i++ )
			columns[i].moveTo( buffers[i][count] );
		
		return true;
	}
	
	public IColumn[] getColumns( ) throws LinkedDataModelException
	{
		return columns;
	}

	public void reset( )
	{
		// Going back to -1 makes the next call return row 0 again.
		this.count = -1;
	}
}
