/*
 * Adapts one column to the join node interface: advancing and reading the join code and value all
 * go straight to that column, and the array holds exactly one column. isEmpty reports false
 * unconditionally, so running out shows only as next returning false.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IJoinNode;

public class SingleColumnJoinNode implements IJoinNode
{
	private IColumn[] columns;
	public SingleColumnJoinNode( IColumn column )
	{
		columns = new IColumn[]{column};
	}
	
	@Override
	public boolean next( ) throws LinkedDataModelException
	{
		return columns[0].next( );
	}

	@Override
	public IColumn[] getColumns( )
	{
		// The internal array itself is returned, so a caller can replace its element.
		return columns;
	}

	@Override
	public int getJoinECode( ) throws LinkedDataModelException
	{
		return columns[0].getCurrentECode( );
	}

	@Override
	public Object getJoinValue( ) throws LinkedDataModelException
	{
		return columns[0].getCurrentValue( );
	}

	@Override
	public boolean isEmpty( ) throws LinkedDataModelException
	{
		return false;
	}

}
