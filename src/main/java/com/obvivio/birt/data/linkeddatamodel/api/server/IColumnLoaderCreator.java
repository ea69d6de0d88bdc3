/*
 * Factory that turns a column definition into a column loader and may throw
 * LinkedDataModelException.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IBaseColumnLoader;

public interface IColumnLoaderCreator
{
	public IBaseColumnLoader createColumn( IColumnDefinition column )
			throws LinkedDataModelException;
}
