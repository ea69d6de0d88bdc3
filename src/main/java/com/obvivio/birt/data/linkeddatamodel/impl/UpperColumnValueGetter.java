package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IEcodeValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

/**
 * 
 * Return upper column's value
 * Can be used to refer upperColumn in a data set, where upper column's value are accessed
 * through current column's offset. That is to say: the source column data has been fetched by
 * data set when calling the getter, no "move" operation upon source column is needed.
 *
 */

public class UpperColumnValueGetter implements IValueGetter, IEcodeValueGetter
{
	// source column's offset which valued from
	private int sourceColumnPosition;
	private int targetColumnPosition;
	private IColumn sourceColumn;
	private IColumn targetColumn;
	// the dataSet current column resident 
	private IDataSet dataSet;
	
	/**
	 * 
	 * @param sourceColumn  current column
	 * @param targetColumn  target column
	 * @throws LinkedDataModelException
	 */
	public UpperColumnValueGetter( IColumn sourceColumn, IColumnMeta targetColumn ) throws LinkedDataModelException
	{
		//source column already fetched ?
		if( sourceColumn.getPosition( ) < targetColumn.getPosition( )
				&& sourceColumn.getPosition( ) < sourceColumn.getDataSet( ).leafColumnStartingPosition( ) )
			throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus );
		this.dataSet = sourceColumn.getDataSet( );
		this.sourceColumn = sourceColumn;
		this.sourceColumnPosition = this.sourceColumn.getPosition( );
		// Random access lets the target be read at the parent offset, independent of its own
		// cursor.
		this.targetColumn = ColumnFactory.createRandomAccessColumn( targetColumn );
		this.targetColumnPosition = this.targetColumn.getPosition( );
	}
	
	/**
	 * 
	 * @return Object value
	 * 
	 * @throws LinkedDataModelException
	 */
	public Object get( ) throws LinkedDataModelException
	{
		// The offset is recomputed on every call, so the result follows the source column as the
		// data set moves. The source must already be fetched for the current row.
		return this.targetColumn.getValueAtOffset( this.dataSet.getParentNodeOffset( this.sourceColumnPosition,
				this.targetColumnPosition,
				this.sourceColumn.getCurrentOffset( ) ) );
	}

	/**
	 * Uses the same offset mapping as get, but returns the ecode stored at the parent offset
	 * instead of the value.
	 */
	public int getEcode( ) throws LinkedDataModelException
	{
		return this.targetColumn.getECodeAtOffset( this.dataSet.getParentNodeOffset( this.sourceColumnPosition,
				this.targetColumnPosition,
				this.sourceColumn.getCurrentOffset( ) ) );
	}
}
