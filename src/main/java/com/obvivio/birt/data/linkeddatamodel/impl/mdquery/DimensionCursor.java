/*
 * Cursor over one dimension level of a data set. It does not move itself: each move is turned into
 * a leaf offset and handed to the shared EdgeCursor, and count changes only when reportMove maps
 * the edge's offset back to this level. A count of -1 means before first and totalCount means
 * after last.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.ICursorMoveListener;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IDimensionCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

public class DimensionCursor implements ICursorMoveListener, IDimensionCursor
{
	private IDataSet dataSet;
	private EdgeCursor edge;

	private int count;
	private int totalCount;
	private int leafColumnPosition;
	private int selfColumnPosition;
	private IColumn column;
	private IColumnMeta dimColumn;

	DimensionCursor( IDataSet dataSet, int dimPosition, EdgeCursor edge, IColumnMeta dimColumn ) throws LinkedDataModelException
	{
		this.dataSet = dataSet;
		this.edge = edge;
		this.leafColumnPosition = dataSet.leafColumnStartingPosition( );
		this.selfColumnPosition = dimPosition;
		// Number of entries at this level; valid positions run from 0 to totalCount - 1.
		this.totalCount = dataSet.getColumnData( dimPosition ).length;
		this.count = -1;
		// Random-access view of this level's column, read by count for values and ecodes.
		this.column = ColumnFactory.createRandomAccessColumn( new ColumnMeta( dataSet,
				"",
				11,
				selfColumnPosition ) );
		this.dimColumn = dimColumn;
		// A drill formula is unwrapped so that getDimColumn returns its base column.
		if ( dimColumn instanceof ColumnMeta )
		{
			ColumnMeta source = (ColumnMeta) dimColumn;
			if ( source.getFormula( ) != null && source.getFormula( ) instanceof DrillNodeFormula )
				this.dimColumn = ( (DrillNodeFormula) source.getFormula( ) ).getBase( );
		}
	}

	public IDataSet getDataSet( )
	{
		return dataSet;
	}

	public IEdgeCursor getEdgeCursor( ) throws LinkedDataModelException
	{
		return edge;
	}

	/**
	 * Maps a position at this level to the leaf offset where that node's children start. Positions
	 * below 0 give -1 and positions at or past totalCount give Integer.MAX_VALUE.
	 */
	public int calculateEdgePosition( int selfOffset )
	{
		if ( selfOffset < 0 )
		{
			return -1;
		}
		else if ( selfOffset >= totalCount )
		{
			return Integer.MAX_VALUE;
		}

		return dataSet.getChildNodeStartingOffset( leafColumnPosition,
				selfColumnPosition,
				selfOffset );
	}

	/**
	 * Count is not changed here; it follows from the edge's reportMove callback.
	 */
	public boolean next( ) throws LinkedDataModelException
	{
		return edge.setPosition( calculateEdgePosition( count + 1 ) );
	}

	/**
	 * No resources are held, so closing does nothing.
	 */
	public void close( ) throws LinkedDataModelException
	{
	}

	public void beforeFirst( ) throws LinkedDataModelException
	{
		edge.beforeFirst( );
	}

	public void afterLast( ) throws LinkedDataModelException
	{
		edge.afterLast( );
	}

	public boolean first( ) throws LinkedDataModelException
	{
		return edge.first( );
	}

	public boolean isAfterLast( ) throws LinkedDataModelException
	{
		return edge.isAfterLast( );
	}

	public boolean isBeforeFirst( ) throws LinkedDataModelException
	{
		return edge.isBeforeFirst( );
	}

	/**
	 * isFirst and isLast test count, while the before and after checks ask the edge.
	 */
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
		return edge.setPosition( calculateEdgePosition( totalCount - 1 ) );
	}

	public boolean previous( ) throws LinkedDataModelException
	{
		return edge.setPosition( calculateEdgePosition( count - 1 ) );
	}

	public boolean relative( int step ) throws LinkedDataModelException
	{
		return edge.setPosition( calculateEdgePosition( count + step ) );
	}

	public int getExtent( ) throws LinkedDataModelException
	{
		// Number of leaf rows under the current node. Example: start 4 and end 6 give 3. It is -1
		// when the ecode is Integer.MAX_VALUE.
		return getEcode( ) == Integer.MAX_VALUE ? -1 : getEdgeEnd( ) - getEdgeStart( ) + 1;
	}

	public boolean setPosition( int position ) throws LinkedDataModelException
	{
		return edge.setPosition( calculateEdgePosition( position ) );
	}

	public int getPosition( ) throws LinkedDataModelException
	{
		return count;
	}

	/**
	 * Before first and after last come from the edge's state; otherwise the leaf offset is mapped
	 * to its parent node at this level.
	 */
	public void reportMove( int offset ) throws LinkedDataModelException
	{
		if ( edge.isBeforeFirst( ) )
		{
			this.count = -1;
		}
		else if ( edge.isAfterLast( ) )
		{
			this.count = totalCount;
		}
		else
		{
			this.count = dataSet.getParentNodeOffset( leafColumnPosition,
					selfColumnPosition,
					offset );
		}
	}

	public int getEdgeStart( ) throws LinkedDataModelException
	{
		return dataSet.getChildNodeStartingOffset( leafColumnPosition,
				selfColumnPosition,
				count );
	}

	public int getEdgeEnd( ) throws LinkedDataModelException
	{
		return dataSet.getChildNodeEndingOffset( leafColumnPosition,
				selfColumnPosition,
				count );
	}

	public Object getValue( int position ) throws LinkedDataModelException
	{
		// The position argument is ignored; both getValue overloads return the current node's
		// value, or null outside the range.
		return isBeforeFirst( ) || isAfterLast( ) ? null : column.getValueAtOffset( count );
	}

	public Object getValue( String name ) throws LinkedDataModelException
	{
		return isBeforeFirst( ) || isAfterLast( ) ? null : column.getValueAtOffset( count );
	}

	public int getEcode( ) throws LinkedDataModelException
	{
		// Returns -1 while positioned before first.
		return count == -1 ? -1 : column.getECodeAtOffset( count );
	}

	public IColumnMeta getDimColumn( ) throws LinkedDataModelException
	{
		return dimColumn;
	}
}
