/*
 * Supplies aggregated values by binding name for the current edge positions. setEdgeCursorContext
 * binds the x and y edge cursors first, as MultiDimensionalCursor does in init.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;

public interface IAggrValueCursor
{
	public Object get( String bindingName ) throws LinkedDataModelException;

	public void setEdgeCursorContext( IEdgeCursor xEdge, IEdgeCursor yEdge ) throws LinkedDataModelException;
}
