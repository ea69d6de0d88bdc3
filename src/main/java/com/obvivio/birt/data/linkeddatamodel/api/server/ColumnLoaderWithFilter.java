/*
 * Builds a column loader that holds only the selected rows of one column of a source data set. The
 * rows are copied once, when the loader is built. The loader also keeps the column's dictionary,
 * taken from the DataSetDictionary when one is present and otherwise from a wrapper.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.impl.DataSetDictionary;

public class ColumnLoaderWithFilter implements IColumnLoader {
	private IColumnDictionary dict;
	private int[] values;

	public ColumnLoaderWithFilter(IDataSet sourceDataSet, int columnPosition,
			int[] filtered) throws LinkedDataModelException {
		// A DataSetDictionary can hand out its own per-column dictionary. Any other dictionary is
		// wrapped and addressed by position.
		if (sourceDataSet.getDictionary() instanceof DataSetDictionary) {
			dict = ((DataSetDictionary) sourceDataSet.getDictionary())
					.getColumnDictionary(columnPosition);
		} else {
			dict = new ColumnDictionaryFromIDataSetDataDictionary(
					sourceDataSet.getDictionary(), columnPosition);
		}
		// Copies the encoded values in the order given by filtered. For example, data {7,8,9} and
		// filtered {2,0} give {9,7}. An index outside data throws ArrayIndexOutOfBoundsException.
		values = new int[filtered.length];
		int[] data = sourceDataSet.getColumnData(columnPosition);
		for (int i = 0; i < filtered.length; i++) {
			values[i] = data[filtered[i]];
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IColumnLoader#getColumn()
	 */
	public int[] getColumn() throws LinkedDataModelException {
		// Returns the array built in the constructor, not a copy.
		return values;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.api.IColumnLoader#getDictionary()
	 */
	public IColumnDictionary getDictionary() throws LinkedDataModelException {
		return dict;
	}
}
