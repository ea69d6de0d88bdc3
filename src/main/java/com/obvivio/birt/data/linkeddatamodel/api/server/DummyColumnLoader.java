/*
 * Stands in as a column loader that keeps the source column's dictionary but returns no real data.
 * getColumn gives a zero-filled array whose length is the number of filtered rows.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.impl.DataSetDictionary;

public class DummyColumnLoader implements IColumnLoader {
	private int size;

	private IColumnDictionary dict;

	public DummyColumnLoader(IDataSet sourceDataSet, int columnPosition,
			int[] filtered) throws LinkedDataModelException {
		// Only the length of filtered is kept. Its row indexes are never read.
		size = filtered.length;
		if (sourceDataSet.getDictionary() instanceof DataSetDictionary) {
			dict = ((DataSetDictionary) sourceDataSet.getDictionary())
					.getColumnDictionary(columnPosition);
		} else {
			dict = new ColumnDictionaryFromIDataSetDataDictionary(
					sourceDataSet.getDictionary(), columnPosition);
		}
	}

	public int[] getColumn() throws LinkedDataModelException {
		// Each call allocates a new array, and every entry is 0.
		return new int[size];
	}

	public IColumnDictionary getDictionary() throws LinkedDataModelException {
		return dict;
	}

}
