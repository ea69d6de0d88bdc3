/*
 * Gives the value of a target column for the current row of a source column. It finds where the
 * source column's current node starts among the target position's nodes, then reads the target
 * column at that offset.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

public class LowerColumnValueGetter implements IValueGetter
{

	private IColumn sourceColumn;

	private IColumn targetColumn;
	
	private IDataSet dataSet;
	
	private int sourceColumnPosition;
	
	private int targetColumnPosition;
	

	public LowerColumnValueGetter( IColumn sourceColumn, IColumnMeta targetColumn ) throws LinkedDataModelException
	{
		// The target must sit at the same or a greater position than the source, or
		// IncorrectStatus is thrown.
		if (sourceColumn.getPosition( ) > targetColumn.getPosition( ))
		{
			throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus );
		}
		this.dataSet = sourceColumn.getDataSet( );
		this.sourceColumn = sourceColumn;
		this.sourceColumnPosition = this.sourceColumn.getPosition( );
		// The target is wrapped as a random-access column so that it can be read at any offset.
		this.targetColumn = ColumnFactory.createRandomAccessColumn( targetColumn );
		this.targetColumnPosition = this.targetColumn.getPosition( );
	}

	public Object get( ) throws LinkedDataModelException
	{
		return this.targetColumn.getValueAtOffset( this.dataSet.getChildNodeStartingOffset( this.targetColumnPosition, this.sourceColumnPosition, this.sourceColumn.getCurrentOffset( ) ) );
	}

}
