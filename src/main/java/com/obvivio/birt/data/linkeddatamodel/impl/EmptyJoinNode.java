/*
 * A join node that has no rows. next always returns false and isEmpty returns true, while
 * getColumns passes through to the wrapped iterator so the column layout is still there. Reading
 * the join code or value throws IncorrectStatus because there is never a current row.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;
import com.obvivio.birt.data.linkeddatamodel.api.IJoinNode;

public class EmptyJoinNode implements IJoinNode
{
	private IFlatDataSetIterator source;
	
	public EmptyJoinNode (IFlatDataSetIterator node)

	{
		source = node;
	}

	public boolean next( ) throws LinkedDataModelException
	{
		return false;
	}

	public IColumn[] getColumns( ) throws LinkedDataModelException
	{
		return source.getColumns( );
	}

	public int getJoinECode( ) throws LinkedDataModelException
	{
		throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.IncorrectStatus);
	}

	public Object getJoinValue( ) throws LinkedDataModelException
	{
		throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.IncorrectStatus);
	}

	public boolean isEmpty( ) throws LinkedDataModelException
	{
		return true;
	}
}
