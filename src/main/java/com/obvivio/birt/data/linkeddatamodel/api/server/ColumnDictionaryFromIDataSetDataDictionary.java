/*
 * Presents one column of a whole data set dictionary as a single column dictionary. Each lookup
 * passes the stored column position through to the wrapped dictionary. Only a DataSetDictionary
 * can supply the raw data and the size. For any other dictionary, getData throws and getSize
 * reports 0.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataDictionary;
import com.obvivio.birt.data.linkeddatamodel.impl.DataSetDictionary;

public class ColumnDictionaryFromIDataSetDataDictionary implements
		IColumnDictionary {
	/**
	 * Fixed at construction, and used as the column argument in every call to the wrapped
	 * dictionary.
	 */
	private int columnPosition;
	private IDataSetDataDictionary dict;

	public ColumnDictionaryFromIDataSetDataDictionary(IDataSetDataDictionary dict,
			int position) {
		this.dict = dict;
		this.columnPosition = position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary#getValue(int)
	 */
	public Object getValue(int index) throws LinkedDataModelException {
		// The index is a row's encoded value, and the wrapped dictionary decodes it for this
		// column.
		return dict.getColumnValue(columnPosition, index);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary#getIndex(java
	 * .lang.Object)
	 */
	public int getIndex(Object value) throws LinkedDataModelException {
		// The value must be Comparable, otherwise the cast throws ClassCastException before the
		// dictionary is asked.
		return dict.getColumnEcode(columnPosition, (Comparable<?>) value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary#getDataType()
	 */
	public int getDataType() throws LinkedDataModelException {
		return dict.getColumnType(columnPosition);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary#getColumnSize
	 * ()
	 */
	public int getColumnSize() throws LinkedDataModelException {
		// Always reports -1, because this wrapper has no column size to give.
		return -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary#getName()
	 */
	public String getName() throws LinkedDataModelException {
		return dict.getColumnName(columnPosition);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary#getAdjacent
	 * (java.lang.Object)
	 */
	public int[] getAdjacent(Object v) throws LinkedDataModelException {
		// Uses the same Comparable cast as getIndex.
		return dict.getAdjacent(columnPosition, (Comparable<?>) v);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary#getData()
	 */
	public Object[] getData() throws LinkedDataModelException {
		// Raw data is available only through a DataSetDictionary's own per-column dictionary.
		if (dict instanceof DataSetDictionary) {
			return ((DataSetDictionary) dict).getColumnDictionary(columnPosition).getData();
		}
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary#getSize()
	 */
	public long getSize() throws LinkedDataModelException {
		if (dict instanceof DataSetDictionary) {
			return ((DataSetDictionary) dict).getColumnDictionary(columnPosition).getSize();
		}
		// A dictionary of any other kind reports size 0 rather than failing.
		return 0;
	}
}
