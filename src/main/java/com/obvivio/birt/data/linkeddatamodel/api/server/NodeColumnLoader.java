/*
 * Adapts one column of a data set to the RLE loader interface. A random-access column built for
 * the column at columnPosition is stepped with next, and each step exposes the current encoded
 * value. The data set maps the column's current offset to the start and end offsets of the leaf
 * node that holds it. The dictionary comes straight from a DataSetDictionary when the data set has
 * one; otherwise it is wrapped in ColumnDictionaryFromIDataSetDataDictionary.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IRandomAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.DataSetDictionary;

/**
 * Loader for mapping the RLE column to a dimension column.
 */
public class NodeColumnLoader implements IRLEColumnLoader {
	private int columnPosition;
	private IColumnDictionary dict;
	private IRandomAccessColumn column;
	private IDataSet dataSet;
	/**
	 * @param sourceDataSet
	 * @param columnPosition
	 * @throws LinkedDataModelException
	 */
	public NodeColumnLoader( IDataSet sourceDataSet, int columnPosition) throws LinkedDataModelException {
		if ( sourceDataSet.getDictionary( ) instanceof DataSetDictionary )
			dict = ((DataSetDictionary)(sourceDataSet.getDictionary( ))).getColumnDictionary( columnPosition );
		else 
			dict = new ColumnDictionaryFromIDataSetDataDictionary(sourceDataSet.getDictionary( ), columnPosition);
		this.dataSet = sourceDataSet;
		this.columnPosition = columnPosition;
		// Name and type are read at the same columnPosition as the dictionary, so values,
		// boundaries and dictionary all describe one column.
		column = ColumnFactory.createRandomAccessColumn( new ColumnMeta(sourceDataSet, sourceDataSet.getDictionary( ).getColumnName( columnPosition ), sourceDataSet.getDictionary( ).getColumnType( columnPosition ), columnPosition ) );
	}

	public IColumnDictionary getDictionary( ) throws LinkedDataModelException {
		return dict;
	}

	/**
	 * Meaningful only after next has returned true; reports the encoded value at the column's
	 * current position.
	 */
	public int getValue( ) throws LinkedDataModelException {
		return column.getCurrentECode( );
	}

	public boolean next( ) throws LinkedDataModelException {
		return column.next( );
	}

	public int getEntryCount( ) throws LinkedDataModelException {
		// Counts the raw entries of the column, not the distinct values or runs.
		return dataSet.getColumnData(columnPosition).length;
	}

	public int getBoundaryStart( ) throws LinkedDataModelException {
		// Derived from the current offset, so both boundaries move with every call to next.
		return dataSet.getLeafNodeStartingOffset(columnPosition, column.getCurrentOffset( ) );
	}

	public int getBoundaryEnd( ) throws LinkedDataModelException {
		return dataSet.getLeafNodeEndingOffset(columnPosition, column.getCurrentOffset( ));
	}
}
