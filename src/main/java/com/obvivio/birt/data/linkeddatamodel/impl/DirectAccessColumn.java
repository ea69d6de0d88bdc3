/*
 * A column positioned only by explicit offset: moveTo sets the offset kept by BaseIteratableColumn
 * and next always throws, so callers must position it directly.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

public class DirectAccessColumn extends BaseIteratableColumn implements
		IDirectAccessColumn
{

	public DirectAccessColumn( IColumnMeta meta )
			throws LinkedDataModelException
	{
		super( meta, null );
	}

	@Override
	public boolean next( )
	{
		throw new UnsupportedOperationException( "Next is not supported for DirectAccessColumn" );
	}

	public void moveTo( int offset )
	{
		this.offset = offset;
	}
	
}
