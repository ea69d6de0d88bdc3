/*
 * Declares lookup of the single row index that a column value maps to.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.index;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public interface IUniqueIndex
{
	int getUniqueIndex( int columnValue ) throws LinkedDataModelException;
}
