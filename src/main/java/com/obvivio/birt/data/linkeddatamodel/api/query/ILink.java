/*
 * A join between two columns, read as a left and a right side.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public interface ILink
{
	IColumnMeta getLeft( ) throws LinkedDataModelException;
	
	IColumnMeta getRight( ) throws LinkedDataModelException;
}
