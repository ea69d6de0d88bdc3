package com.obvivio.birt.data.linkeddatamodel.api.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * Navigation shared by edge and dimension cursors. getPosition reports -1 until something has been
 * retrieved, so check it before using the position as an index.
 */
public interface IMDCursor
{

	public boolean next( ) throws LinkedDataModelException;

	public void close( ) throws LinkedDataModelException;

	public void beforeFirst( ) throws LinkedDataModelException;

	public void afterLast( ) throws LinkedDataModelException;

	public boolean first( ) throws LinkedDataModelException;

	public boolean isAfterLast( ) throws LinkedDataModelException;

	public boolean isBeforeFirst( ) throws LinkedDataModelException;

	public boolean isFirst( ) throws LinkedDataModelException;

	public boolean isLast( ) throws LinkedDataModelException;

	public boolean last( ) throws LinkedDataModelException;

	public boolean previous( ) throws LinkedDataModelException;

	/**
	 * rows is relative to the current position; the boolean result follows the same convention as
	 * next, previous, first and last.
	 */
	public boolean relative( int rows ) throws LinkedDataModelException;

	/**
	 * @return The number of rows in the result set.
	 * @throws LinkedDataModelException
	 *             When any error occurs.
	 */
	public int getExtent( ) throws LinkedDataModelException;

	/**
	 * Moves the cursor to the given position.
	 * 
	 * @throws LinkedDataModelException
	 *             When any error occurs.
	 */
	public boolean setPosition( int position )
			throws LinkedDataModelException;

	/**
	 * @return integer position. -1 if nothing retrieved yet
	 * @throws LinkedDataModelException
	 *             When any error occurs.
	 */
	public int getPosition( ) throws LinkedDataModelException;

};
