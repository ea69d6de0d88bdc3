/*
 * Moves over the rows of an edge data set and reports every position change to one DimensionCursor
 * per dictionary column. count holds the position: -1 before the first row and totalCount after
 * the last, and relative and setPosition clamp to that range through adjustPosition. In subquery
 * mode, first keeps a position already reached. calculateSubQueryTotalCount shrinks totalCount to
 * the end of the leaf group holding the current row, and reSetToGroupStart moves back to that
 * group's first row, both using the data set's leafDirectParent array.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.ICursorMoveListener;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IDimensionCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.IEdgeDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.DataSet;

import java.util.ArrayList;
import java.util.List;

public class EdgeCursor implements IEdgeCursor
{
	/**
	 * Used only for its length, which fixes leafPosition as the last column.
	 */
	private int[] offsets;
	private IDataSet dataSet;
	private int leafPosition;
	private int totalCount;
	private int count;

	private List<ICursorMoveListener> moveListeners;
	private List<IDimensionCursor> dimensionCursors;
	private boolean isSubQuery = false;

	public EdgeCursor( IDataSet dataSet, IEdgeDefinition edge )
			throws LinkedDataModelException
	{
		this.dataSet = dataSet;
		offsets = new int[dataSet.getDictionary( ).getColumnCount( )];
		this.leafPosition = offsets.length - 1;
		// Rows are counted from the leaf column's data length.
		totalCount = this.dataSet.getColumnData( leafPosition ).length;
		count = -1;

		moveListeners = new ArrayList<ICursorMoveListener>( );
		dimensionCursors = new ArrayList<IDimensionCursor>( );
		for ( int i = 0; i <= leafPosition; i++ )
		{
			// Each dimension cursor gets the edge's group column with the same index, so the edge
			// needs at least as many group columns as the dictionary has columns.
			DimensionCursor dim = new DimensionCursor( dataSet,
					i,
					this,
					edge.getGroupColumns( )
							.get( i ) );
			moveListeners.add( dim );
			dimensionCursors.add( dim );
		}
	}

	public List<IDimensionCursor> getDimensionCursors( )
			throws LinkedDataModelException
	{
		return dimensionCursors;
	}

	public boolean next( ) throws LinkedDataModelException
	{
		// Listeners are told even when the move passes the end, and repeated calls keep
		// incrementing past totalCount.
		count++;
		notifyMove( );
		if ( count >= totalCount )
		{
			return false;
		}
		return true;
	}

	public void close( ) throws LinkedDataModelException
	{
	}

	public void beforeFirst( ) throws LinkedDataModelException
	{
		count = -1;
		notifyMove( );
	}

	public void afterLast( ) throws LinkedDataModelException
	{
		count = totalCount;
		notifyMove( );
	}

	public boolean first( ) throws LinkedDataModelException
	{
		if ( totalCount <= 0 )
			return false;
		// In a subquery, an existing position inside the group is kept instead of being rewound to
		// row 0.
		if (isSubQuery){
			if ( count < 0 )
				count = 0;
		}else{
			count = 0;
		}

		notifyMove( );
		return true;
	}

	public boolean isAfterLast( ) throws LinkedDataModelException
	{
		return count >= totalCount;
	}

	public boolean isBeforeFirst( ) throws LinkedDataModelException
	{
		return count < 0;
	}

	public boolean isFirst( ) throws LinkedDataModelException
	{
		return count == 0;
	}

	public boolean isLast( ) throws LinkedDataModelException
	{
		return count == totalCount - 1;
	}

	public boolean last( ) throws LinkedDataModelException
	{
		// With no rows this sets -1 and returns false.
		count = totalCount - 1;
		notifyMove( );
		return !isBeforeFirst( );
	}

	public boolean previous( ) throws LinkedDataModelException
	{
		// Not clamped, so from before-first this goes to -2.
		count--;
		notifyMove( );
		return !isBeforeFirst( );
	}

	public boolean relative( int offset ) throws LinkedDataModelException
	{
		adjustPosition( count + offset );
		notifyMove( );
		return !( isBeforeFirst( ) || isAfterLast( ) );
	}

	public int getExtent( ) throws LinkedDataModelException
	{
		return totalCount;
	}

	public boolean setPosition( int position ) throws LinkedDataModelException
	{
		adjustPosition( position );
		notifyMove( );
		return !( isAfterLast( ) || isBeforeFirst( ) );
	}

	protected void adjustPosition( int position )
	{
		if ( position < 0 )
		{
			count = -1;
		}
		else if ( position >= totalCount )
		{
			count = totalCount;
		}
		else
		{
			count = position;
		}
	}

	public int getPosition( ) throws LinkedDataModelException
	{
		return count;
	}

	private void notifyMove( ) throws LinkedDataModelException
	{
		for ( ICursorMoveListener listener : moveListeners )
		{
			listener.reportMove( count );
		}
	}
	public void calculateSubQueryTotalCount() throws LinkedDataModelException
	{
		
		// Requires the leaf dimension cursor to be a DimensionCursor over a DataSet.
		DataSet dataset =(DataSet) ( (DimensionCursor) dimensionCursors.get( leafPosition ) ).getDataSet( );
		int[] leafDirectParent =  dataset.getLeafDirectParent();
		// Scans forward while consecutive rows share a leaf parent. With parents 0,0,1,1,1 and
		// count 0 the scan stops at k 1, giving totalCount 2; with count 2 it runs to k 4, giving
		// 5.
		int k = (count<0?0:count);
		for(;k<=(totalCount-2);k++)
		{
			if(leafDirectParent[k] != leafDirectParent[k+1])
				break;
		}
		totalCount = k+1;
		
	}
	
	public void reSetToGroupStart()
	{
		DataSet dataset =(DataSet) ( (DimensionCursor) dimensionCursors.get( leafPosition ) ).getDataSet( );
		int[] leafDirectParent =  dataset.getLeafDirectParent();
		// Walks back to the first row with the current row's parent, so with parents 0,0,1,1,1 and
		// count 4 it stops at 2. From -1 the loop does not run, and listeners are not told of this
		// move.
		int k = count;
		if(k<leafDirectParent.length)  //if the count has exceeded the end position,don't change it 
		{
			for(;k>=1;k--)
			{
				if(leafDirectParent[k] !=  leafDirectParent[k-1])
				{
					break;
				}
			}
			count = k;
		}
	}

	public void setSubQuery( boolean isSubQuery )
	{
		this.isSubQuery = isSubQuery;
		
	}

}
