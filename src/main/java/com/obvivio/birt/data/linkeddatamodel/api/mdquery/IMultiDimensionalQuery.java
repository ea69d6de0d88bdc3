package com.obvivio.birt.data.linkeddatamodel.api.mdquery;

import com.obvivio.birt.data.linkeddatamodel.api.query.IBaseLinkedDataModelQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.IEdgeDefinition;

/**
 * Defines the two edges, X and Y, of a multidimensional query.
 */
public interface IMultiDimensionalQuery extends IBaseLinkedDataModelQuery
{

	/**
	 * Get the X edge definition of this query
	 * 
	 * @return the X edge
	 */
	IEdgeDefinition getXEdge( );

	/**
	 * Get the Y edge definition of this query
	 * 
	 * @return the Y edge
	 */
	IEdgeDefinition getYEdge( );
}
