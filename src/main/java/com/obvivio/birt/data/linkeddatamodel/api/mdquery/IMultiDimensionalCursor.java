package com.obvivio.birt.data.linkeddatamodel.api.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;

/**
 * This is a very important interface. All the data gets returned with this
 * interface. The structure of the MD cursor is as follows: MDCursor is composed
 * of two EdgeCursor's: X and Y. Each EdgeCursor contains a number of
 * DimensionCursor.
 * 
 * Number of rows in X and Y edge can be any number: including 0.
 * 
 * Each dimension cursor has a current position and a set of underlying
 * iterators. The iterators are clipped view of the original cursor.
 */

public interface IMultiDimensionalCursor
		extends
			IMDDataAccessor,
			ILinkedDataModelCursor
{

	/**
	 * Returns a cursor on the edge of the multidimensional elements
	 * 
	 * @return the edge cursor
	 * @throws LinkedDataModelException
	 *             When any error occurs.
	 */
	IEdgeCursor getXEdge( ) throws LinkedDataModelException;

	/**
	 * Returns a cursor on the other edge of the multidimensional elements
	 */
	IEdgeCursor getYEdge( ) throws LinkedDataModelException;

}
