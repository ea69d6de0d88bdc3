/*
 * Cube-style result cursor built from stored x and y edge data and a stored aggregate cursor. init
 * wraps each edge data set with its edge definition from the query and hands both cursors to the
 * aggregate cursor. getValue by binding name then reads from that aggregate cursor at the edges'
 * current positions.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.impl.document.multidimensional.SerializableAggrValueCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.document.multidimensional.SerializableEdgeCursorDataSet;

public abstract class MultiDimensionalCursor implements IMultiDimensionalCursor
{
	private IEdgeCursor xEdge;
	private IEdgeCursor yEdge;
	protected SerializableAggrValueCursor aggrValueCursor;
	
	public MultiDimensionalCursor(SerializableEdgeCursorDataSet x, SerializableEdgeCursorDataSet y, SerializableAggrValueCursor aggrValueCursor, IMultiDimensionalQuery mdQuery  ) throws LinkedDataModelException
	{
		init( x, y, aggrValueCursor, mdQuery );
	}
	
	/**
	 * Lets subclasses build the cursor first and call init later.
	 */
	protected MultiDimensionalCursor(){};
	
	protected void init(SerializableEdgeCursorDataSet x, SerializableEdgeCursorDataSet y, SerializableAggrValueCursor aggrValueCursor, IMultiDimensionalQuery mdQuery  ) throws LinkedDataModelException{
		// A missing data set leaves that edge null, and the null is still passed to the aggregate
		// cursor.
		this.xEdge = x == null ? null : new EdgeCursor( x, mdQuery.getXEdge() );
		this.yEdge = y == null ? null : new EdgeCursor( y, mdQuery.getYEdge() );
		
		this.aggrValueCursor = aggrValueCursor;
		// Must run after both edges exist so that value lookups see the edge positions.
		this.aggrValueCursor.setEdgeCursorContext( xEdge, yEdge );
	}
	
	public IEdgeCursor getXEdge( ) throws LinkedDataModelException
	{
		return this.xEdge;
	}

	public IEdgeCursor getYEdge( ) throws LinkedDataModelException
	{
		return this.yEdge;
	}

	/**
	 * Values can be read only by binding name: this always throws.
	 */
	public Object getValue( int position ) throws LinkedDataModelException
	{
		throw new UnsupportedOperationException();
	}

	public Object getValue( String bindingName ) throws LinkedDataModelException
	{
		return aggrValueCursor.get( bindingName );
	}
}
