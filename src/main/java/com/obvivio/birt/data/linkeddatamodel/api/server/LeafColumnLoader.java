/*
 * Loads one column of a source data set without filtering. It keeps the source and the column
 * position and reads the column's data from the source whenever asked. The column's dictionary is
 * chosen once, at construction.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.impl.DataSetDictionary;

public class LeafColumnLoader implements IColumnLoader {
	private IDataSet dataSet;
	private IColumnDictionary dict;
	private int columnPosition;

	public LeafColumnLoader(IDataSet sourceDataSet, int columnPosition)
			throws LinkedDataModelException {
		// Uses a DataSetDictionary's own per-column dictionary when one is present, and otherwise
		// wraps the dictionary by position.
		if (sourceDataSet.getDictionary() instanceof DataSetDictionary) {
			dict = ((DataSetDictionary) sourceDataSet.getDictionary())
					.getColumnDictionary(columnPosition);
		} else {
			dict = new ColumnDictionaryFromIDataSetDataDictionary(
					sourceDataSet.getDictionary(), columnPosition);
		}
		this.dataSet = sourceDataSet;
		this.columnPosition = columnPosition;
	}

	public int[] getColumn() throws LinkedDataModelException {
		// Reads the data from the source on every call, so this loader holds no copy of its own.
		return dataSet.getColumnData(columnPosition);
	}

	public IColumnDictionary getDictionary() {
		return dict;
	}
}
