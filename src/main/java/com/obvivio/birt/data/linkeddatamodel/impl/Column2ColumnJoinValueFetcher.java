/*
 * Converts an ecode of the first column into the ecode of a target column by walking a chain of
 * column pairs, each linked by equal values. The constructor opens random-access columns and their
 * dictionaries once, and getEcode reuses them by moving those columns on each call.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IRandomAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

public class Column2ColumnJoinValueFetcher implements
		IJoinedColumnEcodeValueFetcher
{
	private IRandomAccessColumn[] columns;
	private IColumnDictionary[] dictionaries;
	private IColumn joinKey;
	private IColumn target;
	private IDataSet dataSet;
	private int joinKeyColumnPosition;
	private int targetColumnPosition;

	public Column2ColumnJoinValueFetcher( IColumnMeta[] columns,
			IColumnMeta target ) throws LinkedDataModelException
	{
		this.columns = new IRandomAccessColumn[columns.length];
		this.dictionaries = new IColumnDictionary[columns.length];
		for( int i = 0; i < this.columns.length; i++ )
		{
			this.columns[i] = ColumnFactory.createRandomAccessColumn( columns[i] );
			this.dictionaries[i] = columns[i].getDataSet( ).getColumnDictionary( columns[i] );
		}

		// The last chained column is the join key whose current row leads to the target's row.
		this.joinKey = this.columns[columns.length - 1];

		this.target = ColumnFactory.createRandomAccessColumn( target );
		this.dataSet = target.getDataSet( );

		this.targetColumnPosition = target.getPosition( );
		this.joinKeyColumnPosition = joinKey.getPosition( );
	}

	public int getEcode( int firstColumnEcode ) throws LinkedDataModelException
	{
		// Columns are read in pairs (i-1, i): the ecode of column i-1 is turned into a value
		// through its dictionary, and column i is moved to that value. With four columns, an ecode
		// of column 0 moves column 1, column 1's parent-node offset gives an ecode of column 2,
		// and that ecode moves column 3.
		for( int i = 1; i < columns.length; i += 2 )
		{
			columns[i].resetToTargetValue( dictionaries[i-1].getValue( firstColumnEcode ) );
			columns[i].next( );
			if( i < columns.length - 1 )
				firstColumnEcode = columns[i + 1].getECodeAtOffset( columns[i].getDataSet( )
						.getParentNodeOffset( columns[i].getPosition( ),
								columns[i + 1].getPosition( ),
								columns[i].getCurrentOffset( ) ) );
		}

		// The target's ecode is read at the join key's parent-node offset, so the result depends
		// on where the loop left the join key.
		return target.getECodeAtOffset( dataSet.getParentNodeOffset( joinKeyColumnPosition,
				targetColumnPosition,
				joinKey.getCurrentOffset( ) ) );
	}
}
