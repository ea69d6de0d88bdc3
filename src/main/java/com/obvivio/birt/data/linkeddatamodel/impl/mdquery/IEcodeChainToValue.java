/*
 * Maps the current x and y edge positions, or a given x chain, to an aggregated value, and reports
 * the group levels and which edge has priority. The edge cursors are set through
 * setEdgeCursorContext before values are read.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;

public interface IEcodeChainToValue
{
	public void setEdgeCursorContext( IEdgeCursor xEdge, IEdgeCursor yEdge )
			throws LinkedDataModelException;

	public Object getAggrValue( ) throws LinkedDataModelException;
	
	public Object getAggrValue( EcodeChain xChain );

	public int getXGroupLevel( );

	public int getYGroupLevel( );

	public boolean isXPriority( );
}
