/*
 * Feeds a fixed list of ecode rows, one row per next call, and exposes a dictionary over the given
 * edge columns that translates between ecodes and values. Each column is opened as a random-access
 * column once in the constructor, and every dictionary returned by getDataDictionary shares those
 * columns.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataFeeder;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.List;

public class EdgeCursorDataSetDataFeeder implements IDataSetDataFeeder
{
	private List<int[]> edgeEcodes;
	/**
	 * Starts at -1 so the first next call returns row 0.
	 */
	private int count = -1;
	private IColumn[] edgeColumns;

	public EdgeCursorDataSetDataFeeder( List<IColumnMeta> edgeColumns,
			List<int[]> edgeEcodes ) throws LinkedDataModelException
	{
		this.edgeEcodes = edgeEcodes;
		this.edgeColumns = new IColumn[edgeColumns.size( )];
		for ( int i = 0; i < edgeColumns.size( ); i++ )
		{
			this.edgeColumns[i] = ColumnFactory.createRandomAccessColumn( edgeColumns.get( i ) );
		}
	}

	public int[] next( ) throws LinkedDataModelException
	{
		count++;
		// Returns null once the list is exhausted, and nothing rewinds it.
		if ( count >= edgeEcodes.size( ) )
			return null;

		return edgeEcodes.get( count );
	}

	public IDataSetDataDictionary getDataDictionary( )
			throws LinkedDataModelException
	{
		return new IDataSetDataDictionary( ) {

			public Object getColumnValue( int columnPosition, int index )
					throws LinkedDataModelException
			{
				// Here index is an ecode of that column, not a row number.
				return edgeColumns[columnPosition].getValueAtEcode( index );
			}

			public int getColumnEcode( int columnPosition, Comparable columnValue )
					throws LinkedDataModelException
			{
				return edgeColumns[columnPosition].getValueEcode( columnValue );
			}

			public int getColumnCount( ) throws LinkedDataModelException
			{
				return edgeColumns.length;
			}

			public int getColumnType( int columnPosition )
					throws LinkedDataModelException
			{
				return edgeColumns[columnPosition].getDataType( );
			}

			public int getColumnValueCount( int columnPosition )
					throws LinkedDataModelException
			{
				// Every column reports -1.
				return -1;
			}

			public int getColumnPosition( String columnName )
					throws LinkedDataModelException
			{
				// Linear scan with an exact, case-sensitive name match; -1 when no column matches.
				for ( int i = 0; i < edgeColumns.length; i++ )
				{
					if ( edgeColumns[i].getName( ).equals( columnName ) )
						return i;
				}
				return -1;
			}

			public String getColumnName( int position )
					throws LinkedDataModelException
			{
				return edgeColumns[position].getName( );
			}

			public int[] getAdjacent( int columnPosition, Comparable columnValue )
					throws LinkedDataModelException
			{
				throw new UnsupportedOperationException( );
			}

			public long getSize( ) throws LinkedDataModelException
			{
				// This dictionary cannot report a size and throws with the IncorrectStatus error
				// code instead.
				throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus );
			}

		};
	}

	public int getNumberOfColumn( ) throws LinkedDataModelException
	{
		return edgeColumns.length;
	}

}
