/*
 * Dictionary for a whole data set, with every lookup keyed by column position. It maps codes to
 * values and back, and gives each column's type, name and value count. It also finds a position
 * from an internal column name.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.server.ISizeable;

public interface IDataSetDataDictionary extends ISizeable
{
	Object getColumnValue(int position, int ecode) throws LinkedDataModelException;
	/**
	 * Takes a raw Comparable, so callers get no compile-time check on the value type.
	 */
	int getColumnEcode(int position, Comparable comparable) throws LinkedDataModelException;
	int getColumnType(int position) throws LinkedDataModelException; 
	int getColumnCount()throws LinkedDataModelException;
	int getColumnValueCount(int position)throws LinkedDataModelException;
	int getColumnPosition(String internalColumnName) throws LinkedDataModelException;
	String getColumnName(int position) throws LinkedDataModelException;
	int[] getAdjacent(int position, Comparable value) throws LinkedDataModelException;
}
