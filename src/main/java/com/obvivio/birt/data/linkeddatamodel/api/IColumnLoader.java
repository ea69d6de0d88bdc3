/*
 * Loader that supplies a column's data as an int array together with its dictionary.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public interface IColumnLoader extends IBaseColumnLoader
{
	int[] getColumn() throws LinkedDataModelException;
	
	IColumnDictionary getDictionary() throws LinkedDataModelException;
}
