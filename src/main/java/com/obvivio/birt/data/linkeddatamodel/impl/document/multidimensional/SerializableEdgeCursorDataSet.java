/*
 * Stores an edge cursor's data set in a data stream and rebuilds it from one. serialize writes a
 * version int, the leaf column starting position, the values, child offset and parent offset
 * arrays, and then a compact dictionary. For each column, that dictionary holds the type, the
 * name, the null ecode and the ecode/value pairs of the non-null values. The stream constructor
 * reads the same fields in the same order, so any change to the write order must be mirrored
 * there. The dictionary part is read into SerializedDictionary, which answers lookups by ecode and
 * by name only.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.document.multidimensional;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataFeeder;
import com.obvivio.birt.data.linkeddatamodel.api.IIndex;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.DataSet;
import com.obvivio.birt.data.linkeddatamodel.impl.document.IOUtility;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SerializableEdgeCursorDataSet extends DataSet
{

	private final static int VERSION_100 = 1;
	/**
	 * Written as the first int of every serialized data set and read back into version by the
	 * stream constructor.
	 */
	private final static int CURRENT_VERSION = VERSION_100;
	private int version;

	public SerializableEdgeCursorDataSet( IDataSetDataFeeder feeder,
			int leafNodeStartingIndex ) throws LinkedDataModelException
	{
		super( feeder, leafNodeStartingIndex, null );
	}
	
	/**
	 * Rebuilds a data set from bytes produced by serialize, reading from the stream's current
	 * position and leaving it just past the dictionary, where a caller may have more data.
	 */
	public SerializableEdgeCursorDataSet( DataInputStream din)
			throws LinkedDataModelException
	{
		try
		{
			version = din.readInt( );
			
			super.leafNodeStartingPosition = din.readInt( );
			super.values = IOUtility.read2dIntArray( din );
			super.childOffsets = IOUtility.read2dIntArray( din );
			super.parentOffsets = IOUtility.read2dIntArray( din );
			
			// The dictionary is the last part of the layout, so it must be read after the three
			// arrays.
			super.dictionary = new SerializedDictionary( din );
			
			// The stream holds only the arrays and dictionary, so these derived structures are
			// rebuilt here once those fields are set.
			populateLeafDirectParent( );
			populateValueSizes( );
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}

	/**
	 * Always throws, as does getIndex below; a deserialized data set keeps only the encoded arrays
	 * and a reduced dictionary.
	 */
	public int[] getColumnData( int columnIndex, IColumnMeta.ColumnDecorator decorateType )
			throws LinkedDataModelException
	{
		// Not supported
		throw new UnsupportedOperationException( );
	}

	public IIndex getIndex( int columnPosition )
			throws LinkedDataModelException
	{
		// Not supported
		throw new UnsupportedOperationException( );
	}
	
	/**
	 * Layout: version, leaf start, three 2D int arrays, column count, then one dictionary block
	 * per column in values order.
	 */
	public void serialize( DataOutputStream dout) throws LinkedDataModelException
	{
		try
		{
			dout.writeInt( CURRENT_VERSION ); //dataset version
			
			dout.writeInt( leafColumnStartingPosition( )); // leaf column starting position
			
			IOUtility.write2dIntArray( dout, values );
			IOUtility.write2dIntArray( dout, childOffsets );
			IOUtility.write2dIntArray( dout, parentOffsets );
			
			//Build a dictionary that only contains no null values, then serialize
			dout.writeInt( dictionary.getColumnCount( )); //Number of columns
			
			// Only ecodes that actually occur in a column are written. For example, column values
			// {3, 5, 3, MAX_VALUE} with null ecode 0 give the set {3, 5} and a count of 2.
			for(int i=0;i<values.length;i++)
			{
				int[] columnValueArray = values[i];
				
				Set<Integer> columnValues = new HashSet<Integer>( );
				for(int j=0;j<columnValueArray.length;j++)
				{
					columnValues.add( columnValueArray[j] );
				}
			
				// The null ecode is written once as a plain int rather than as a value pair,
				// because writeNotNullObject only writes non-null objects.
				int nullValueEcode = dictionary.getColumnEcode(i, null);
				columnValues.remove( nullValueEcode );
				columnValues.remove( Integer.MAX_VALUE ); //Make sure it is not edge cursor terminator
				
				int columnType = dictionary.getColumnType( i );
				dout.writeInt( dictionary.getColumnType( i ) ); // Data type
				dout.writeUTF( dictionary.getColumnName( i ) ); //column name
				dout.writeInt( nullValueEcode ); //null value ecode
				dout.writeInt( columnValues.size( ) ); //number of actual column values
				
				// HashSet order is unspecified, but each value is preceded by its ecode and the
				// reader keys the map by ecode, so the order does not matter.
				for(int ecode:columnValues)
				{
					dout.writeInt( ecode );
					IOUtility.writeNotNullObject( dout, dictionary.getColumnValue( i, ecode ), columnType );
				}
				
			}
			
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}
	
	/**
	 * Read-only dictionary rebuilt from the stream: one map per column from ecode to value, in
	 * which the null ecode maps to null.
	 */
	private class SerializedDictionary implements IDataSetDataDictionary
	{
		private int columnCount;
		private int[] columnType;
		private String[] columnName;
		
		private Map<Integer, Object>[] columnValueMap;
		
		public SerializedDictionary( DataInputStream din ) throws LinkedDataModelException
		{
			try
			{
				columnCount = din.readInt( );
				
				columnType = new int[columnCount];
				columnName = new String[columnCount];
				columnValueMap = new Map[columnCount];
				
				for(int i=0;i<columnCount;i++)
				{
					columnType[i] = din.readInt( );
					columnName[i] = din.readUTF( );
					columnValueMap[i] = new HashMap<Integer,Object>( );
					// Storing the null ecode with a null value lets getColumnValue return null for
					// it, and makes getColumnValueCount include it.
					columnValueMap[i].put( din.readInt( ), null ); // Null value ecode
					
					int size = din.readInt( );
					
					for(int j=0;j<size;j++)
					{
						columnValueMap[i].put( din.readInt( ), IOUtility.readNotNullObject( din, columnType[i], null ) );
					}
				}
				
			}
			catch ( IOException e )
			{
				throw new LinkedDataModelException( e );
			}
			
		}
		
		/**
		 * Returns null both for the null ecode and for any ecode not in the map.
		 */
		public Object getColumnValue( int columnPosition, int ecode )
				throws LinkedDataModelException
		{
			return columnValueMap[columnPosition].get( ecode );
		}

		/**
		 * No value-to-ecode map is kept, so reverse lookup, like getAdjacent below, always throws.
		 */
		public int getColumnEcode( int columnPosition, Comparable columnValue )
				throws LinkedDataModelException
		{
			throw new UnsupportedOperationException( );
		}

		public int getColumnType( int columnPosition )
				throws LinkedDataModelException
		{
			return columnType[columnPosition];
		}

		public int getColumnCount( ) throws LinkedDataModelException
		{
			return columnCount;
		}

		public int getColumnValueCount( int columnPosition )
				throws LinkedDataModelException
		{
			return columnValueMap[columnPosition].size( );
		}

		/**
		 * Linear scan with an exact, case-sensitive match; returns the first matching position, or
		 * -1 when no column has that name.
		 */
		public int getColumnPosition( String columnName )
				throws LinkedDataModelException
		{
			for(int i=0;i<this.columnName.length;i++)
				if(this.columnName[i].equals( columnName ))
					return i;
			return -1;
		}

		public String getColumnName( int position )
				throws LinkedDataModelException
		{
			return columnName[position];
		}

		public int[] getAdjacent( int columnPosition, Comparable columnValue )
				throws LinkedDataModelException
		{
			throw new UnsupportedOperationException( );
		}

		/**
		 * The stored data carries no size, so this always throws with IncorrectStatus.
		 */
		public long getSize( ) throws LinkedDataModelException
		{
			throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus );
		}
		
	}
}
