/*
 * Two-way mapping between a column's values and integer codes, sized through ISizeable. getValue
 * turns a code into a value and getIndex turns a comparable value into its code; the other methods
 * describe the column and return all its values at once.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.server.ISizeable;

public interface IColumnDictionary extends ISizeable
{
	Object getValue(int ecode) throws LinkedDataModelException;

	int getIndex(Object comparableData) throws LinkedDataModelException;
	
	int getDataType()  throws LinkedDataModelException;
	
	int getColumnSize()  throws LinkedDataModelException;
	
	String getName()  throws LinkedDataModelException;
	
	int[] getAdjacent(Object data)  throws LinkedDataModelException;
	
	Object[] getData()  throws LinkedDataModelException;
}
