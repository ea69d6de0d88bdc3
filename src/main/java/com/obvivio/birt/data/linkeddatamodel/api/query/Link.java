/*
 * A join between a left and a right column that counts as the same link whichever way round its
 * columns are given.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 *  To uniquely determine a link, its dataset, column name of left and right
 *  children must be provided.
 */
public class Link implements ILink
{
	private IColumnMeta left;
	private IColumnMeta right;
	
	public Link(IColumnMeta left, IColumnMeta right)
	{
			this.left = left;
			this.right = right;
	}

	@Override
	public IColumnMeta getLeft( ) throws LinkedDataModelException
	{
		return left;
	}

	@Override
	public IColumnMeta getRight( ) throws LinkedDataModelException
	{
		return right;
	}

	@Override
	public int hashCode( )
	{
		// Adding the two hashes gives the same result for reversed pairs, which keeps it
		// consistent with equals; both columns must be non-null.
		return this.left.hashCode( ) + this.right.hashCode( );
	}

	@Override
	public boolean equals( Object other )
	{
		if ( !( other instanceof ILink ) )
			return false;
		ILink link = (ILink) other;
		try
		{
			// Matches in either order, so A-->B equals B-->A; a failed column lookup counts as not
			// equal.
			return (this.left.equals( link.getLeft( ) ) && this.right.equals( link.getRight( ) ))
				|| (this.left.equals( link.getRight( ) ) && this.right.equals( link.getLeft( ) ));
		}
		catch ( LinkedDataModelException e )
		{
			return false;
		}
	}
	
	@Override
	public String toString( )
	{
		try
		{
			// Renders as dataset.column-->dataset.column, or null if a lookup throws.
			return this.left.getDataSet( ).getName( ) +
						"." + this.left.getName( ) + "-->" + this.right.getDataSet( ).getName( ) + "." + this.right.getName( );
		}
		catch ( LinkedDataModelException e )
		{
			return null;
		}
	}

}
