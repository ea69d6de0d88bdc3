/*
 * Common base for columns described by an IColumnMeta. The constructor copies the owning data set,
 * position and data type from the meta. It then chooses the dictionary that converts between
 * ecodes and values, which depends on the column's decoration. Subclasses work through the
 * protected dataSet, columnPosition, dictionary and meta fields.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.server.ColumnDictionaryFromIDataSetDataDictionary;

public abstract class BaseColumn implements IColumn {
	protected IDataSet dataSet;
	protected int columnPosition;
	protected IColumnDictionary dictionary;
	protected IColumnMeta meta;
	private int dataType;
	private boolean isLeaf;

	public BaseColumn( IColumnMeta meta ) throws LinkedDataModelException {
		this.meta = meta;
		dataSet = meta.getDataSet();
		columnPosition = meta.getPosition();
		dataType = meta.getDataType();

		// A joined column borrows its dictionary from the column it points to in the joined data
		// set. If that target is a plain or formula column, the target data set's per-position
		// dictionary is shared. Any other decoration gets a new IntColumnDictionary named after
		// the target.
		if ( meta.getDecorateType() == IColumnMeta.ColumnDecorator.JOINED  )
		{
			IColumnMeta target = ((ColumnMeta) meta).getColumnInJoinedDataSet();

			if ( target.getDecorateType() == IColumnMeta.ColumnDecorator.FORMULA || 
				 target.getDecorateType() == IColumnMeta.ColumnDecorator.NONE )
			{
				// Requires the target data set's dictionary to be a DataSetDictionary; otherwise
				// the cast throws ClassCastException.
				dictionary = ((DataSetDictionary) target.getDataSet( ).getDictionary( )).getColumnDictionary( target.getPosition( ));
			}
			else
				dictionary = new IntColumnDictionary( target.getName( ) );
		}
		else if ( meta.getDecorateType( ) == IColumnMeta.ColumnDecorator.PERSIST_FORMULA )
		{
			// Persisted formula columns ask their data set for a dictionary keyed by the whole
			// meta rather than by position.
			dictionary = dataSet.getColumnDictionary( meta );
		}
		else
		{
			IDataSetDataDictionary dict = meta.getDataSet( ).getDictionary( );
			// Other dictionary implementations are wrapped so they can be queried by column
			// position, like a DataSetDictionary.
			if( dict instanceof DataSetDictionary)
				dictionary = ((DataSetDictionary) dict).getColumnDictionary( meta.getPosition( ) );
			else
				dictionary = new ColumnDictionaryFromIDataSetDataDictionary( dict, meta.getPosition( ) );				
		}

		// A column is a leaf when its position is at or after the data set's leaf start. For
		// example, with leaves starting at 3, positions 3 and 5 are leaves and position 2 is not.
		if ( columnPosition >= dataSet.leafColumnStartingPosition( ) )
			isLeaf = true;
		else
			isLeaf = false;

	}

	public IDataSet getDataSet( ) throws LinkedDataModelException {
		return dataSet;
	}

	public boolean isLeaf( ) {
		return isLeaf;
	}

	public int getDataType( ) throws LinkedDataModelException {
		return dataType;
	}

	public String getName( ) throws LinkedDataModelException {
		return meta.getName( );
	}

	public int getPosition( ) throws LinkedDataModelException {
		return columnPosition;
	}

	/**
	 * Always returns NONE, whatever the meta says; getMeta().getDecorateType() gives the meta's
	 * own decoration.
	 */
	public IColumnMeta.ColumnDecorator getDecorateType( ) throws LinkedDataModelException {
		return IColumnMeta.ColumnDecorator.NONE;
	}

	/**
	 * Built as the data set name, two colons, then the column name.
	 */
	public String getQualifiedName( ) throws LinkedDataModelException {
		return dataSet.getName( ) + "::" + getName( );
	}

	public IColumnMeta getMeta( ) throws LinkedDataModelException {
		return meta;
	}

}
