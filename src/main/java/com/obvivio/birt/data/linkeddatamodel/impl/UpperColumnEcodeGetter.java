/*
 * Reads the ecode of a target column at the position that matches a source column's current
 * offset, without moving the source column. The constructor throws IncorrectStatus for a source
 * that lies both before the target and before the data set's leaf column start. Otherwise it binds
 * the data set, caches both positions and wraps the target meta through createRandomAccessColumn.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

/**
 * 
 * Return upper column element value
 *
 */

public class UpperColumnEcodeGetter implements IValueGetter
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
	public UpperColumnEcodeGetter( IColumn sourceColumn, IColumnMeta targetColumn ) throws LinkedDataModelException
	{
		//source column already fetched ?
		if( sourceColumn.getPosition( ) < targetColumn.getPosition( )
				&& sourceColumn.getPosition( ) < sourceColumn.getDataSet( ).leafColumnStartingPosition( ) )
			throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus );
		this.dataSet = sourceColumn.getDataSet( );
		this.sourceColumn = sourceColumn;
		this.sourceColumnPosition = this.sourceColumn.getPosition( );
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
		// Each call recomputes the target offset from getParentNodeOffset, using the two cached
		// positions and the source's current offset. The result therefore follows the source as it
		// advances.
		return this.targetColumn.getECodeAtOffset( this.dataSet.getParentNodeOffset( this.sourceColumnPosition,
				this.targetColumnPosition,
				this.sourceColumn.getCurrentOffset( ) ) );
	}

}
