/*
 * Column walked in order whose reading window can be reset to a start and end offset. With a
 * filter present, the current offset is kept when it already lies in the range; otherwise the
 * index feeder is asked to move into it, and its answer is returned. Without a filter, the offset
 * jumps straight to start and the call reports success.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.ISequencialAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import it.uniroma3.mat.extendedset.intset.IntSet;

public class SequencialAccessColumn extends BaseIteratableColumn implements
		ISequencialAccessColumn
{
	private int currentStart;
	private int currentEnd;

	public SequencialAccessColumn( IDataSet dataSet, int position,
			IntSet preSetIndex ) throws LinkedDataModelException
	{
		this( new ColumnMeta( dataSet, dataSet.getDictionary( ).getColumnName( position ),
				dataSet.getDictionary( ).getColumnType( position ), position ), preSetIndex );
	}

	public SequencialAccessColumn( IColumnMeta meta, IntSet preSetIndex )
			throws LinkedDataModelException
	{
		super( meta, preSetIndex );
	}

	@Override
	public boolean resetToTargetBoundary( int start, int end )
	{
		currentStart = start;
		currentEnd = end;
		if ( filtered( ) )
		{
			// Bounds are inclusive: with start 10 and end 20, an offset of 10 or 20 counts as
			// inside and nothing moves.
			if( offset >= currentStart && offset <= currentEnd )
			{
				return true;
			}
			return this.indexFeeder.setToRange( start, end );
		}
		else
		{
			offset = currentStart;
			return true;
		}
	}
}
