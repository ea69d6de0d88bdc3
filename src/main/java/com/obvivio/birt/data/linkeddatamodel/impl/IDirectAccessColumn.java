package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;

/**
 * A column that can be moved directly to a given offset.
 */
public interface IDirectAccessColumn extends IColumn
{

	/**
	 * Jumps to an absolute offset, so the column can be read out of order.
	 */
	public void moveTo( int offset ) throws LinkedDataModelException;

}
