/*
 * Presents one column of a data set restricted and reordered by an offset array, such as the
 * offsets produced by an earlier merge join. Logical offset k stands for the real row offsets[k];
 * that row's ecode is read from the data set's column data and decoded through a dictionary chosen
 * from the column's decorator type. Iteration is cursor based: next advances a counter, and the
 * current-value methods read at that counter.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.join.merge;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.server.ColumnDictionaryFromIDataSetDataDictionary;
import com.obvivio.birt.data.linkeddatamodel.impl.DataSetDictionary;
import com.obvivio.birt.data.linkeddatamodel.impl.IntColumnDictionary;

public class MergeJoinColumn implements IColumn
{
	private IColumnMeta meta;

	private IColumnDictionary dictionary;

	/**
	 * Logical-to-real map: entry k is the row in data that logical offset k stands for; its length
	 * is this column's size.
	 */
	private int[] offsets;

	/**
	 * Ecodes for every row of the underlying column, indexed by real offset.
	 */
	private int[] data;

	/**
	 * Cursor over offsets; it is -1 until next is called, so the current-value methods need a
	 * prior next that returned true.
	 */
	private int count;

	public MergeJoinColumn( IColumnMeta meta, int[] offsets ) throws LinkedDataModelException
	{
		this.meta = meta;
		this.offsets = offsets;
		this.count = -1;

		// A joined column takes its dictionary from the column it refers to in the joined data
		// set: plain and formula targets share that data set's dictionary at the target's
		// position, and other decorations get an IntColumnDictionary named after the target.
		if ( meta.getDecorateType( ) == IColumnMeta.ColumnDecorator.JOINED )
		{
			IColumnMeta target = ( (ColumnMeta) meta ).getColumnInJoinedDataSet( );
			if ( target.getDecorateType( )  == IColumnMeta.ColumnDecorator.FORMULA ||
					target.getDecorateType( ) == IColumnMeta.ColumnDecorator.NONE )
			{
				dictionary = ((DataSetDictionary) target.getDataSet( ).getDictionary( ))
								.getColumnDictionary( target.getPosition( ) );
			}
			else
			{
				dictionary = new IntColumnDictionary( target.getName( ) );
			}
		}
		else if ( meta.getDecorateType( ) == IColumnMeta.ColumnDecorator.PERSIST_FORMULA )
		{
			dictionary = this.meta.getDataSet( ).getColumnDictionary(meta);
		} else {
			// Plain columns use the data set's own per-column dictionary when it is a
			// DataSetDictionary, otherwise an adapter over the data set dictionary at this
			// position.
			IDataSetDataDictionary dict = meta.getDataSet( ).getDictionary( );
			if( dict instanceof DataSetDictionary )
				dictionary = ((DataSetDictionary) dict).getColumnDictionary( meta.getPosition( ) );
			else
				dictionary = new ColumnDictionaryFromIDataSetDataDictionary( dict, meta.getPosition( ) );
		}

		// Read once here; every later lookup indexes this array directly.
		this.data = this.getDataSet( ).getColumnData( this.meta );
	}

	public IDataSet getDataSet( ) throws LinkedDataModelException
	{
		return meta.getDataSet( );
	}

	public String getName( ) throws LinkedDataModelException
	{
		return meta.getName( );
	}

	public int getDataType( ) throws LinkedDataModelException
	{
		return meta.getDataType( );
	}

	public int getPosition( ) throws LinkedDataModelException
	{
		return meta.getPosition( );
	}

	public IColumnMeta.ColumnDecorator getDecorateType( ) throws LinkedDataModelException
	{
		return meta.getDecorateType( );
	}

	public String getQualifiedName( ) throws LinkedDataModelException
	{
		return meta.getQualifiedName( );
	}

	public boolean next( ) throws LinkedDataModelException
	{
		this.count++;

		// Returns false once the cursor passes the last offset; the counter keeps growing on
		// further calls.
		return count < offsets.length;
	}

	public int getCurrentECode( ) throws LinkedDataModelException
	{
		return data[offsets[count]];
	}

	public Object getCurrentValue( ) throws LinkedDataModelException
	{
		return dictionary.getValue( getCurrentECode( ) );
	}

	public int getCurrentOffset( ) throws LinkedDataModelException
	{
		// A logical position, not a row in data; getRealOffset translates it.
		return count;
	}

	public int getRealOffset( int offset ) throws LinkedDataModelException
	{
		return offsets[offset];
	}

	public boolean containsOffset( int index ) throws LinkedDataModelException
	{
		throw new UnsupportedOperationException( );
	}

	public int getECodeAtOffset( int offset ) throws LinkedDataModelException
	{
		return data[offsets[offset]];
	}

	public Object getValueAtEcode( int ecode ) throws LinkedDataModelException
	{
		return dictionary.getValue( ecode );
	}

	public Object getValueAtOffset( int offset ) throws LinkedDataModelException
	{
		// Offsets here are logical: with offsets {4,1}, offset 0 reads the ecode at data[4].
		return getValueAtEcode( data[offsets[offset]] );
	}

	public int getValueEcode( Object value ) throws LinkedDataModelException
	{
		return dictionary.getIndex( value );
	}

	public boolean filtered( ) throws LinkedDataModelException
	{
		return true;
	}

	public boolean isLeaf( ) throws LinkedDataModelException
	{
		// The column counts as a leaf when it sits at or after the data set's first leaf position.
		return this.meta.getPosition( ) >= this.meta.getDataSet( )
				.leafColumnStartingPosition( );
	}

	public int size( ) throws LinkedDataModelException
	{
		return offsets.length;
	}

	public IColumnMeta getMeta( ) throws LinkedDataModelException
	{
		return this.meta;
	}
}
