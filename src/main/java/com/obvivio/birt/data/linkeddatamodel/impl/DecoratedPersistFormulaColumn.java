/*
 * Builds a formula column in full and caches the result per column name. decorate drives the
 * formula over the referred column with the highest position. It gives each distinct result a
 * code, renumbers those codes to follow the value sort order, and indexes rows by code. get,
 * getIndex and getDictionary all go through getCachedValue. That method rebuilds through decorate
 * when there is no entry for the name or its soft reference has been cleared.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IIndex;
import com.obvivio.birt.data.linkeddatamodel.api.IRandomAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;
import com.obvivio.birt.data.linkeddatamodel.impl.index.HashIndex;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecoratedPersistFormulaColumn
{
	public DecoratedPersistFormulaColumn(IDataSet dataSet)
	{
		
	}
	
	/**
	 * Soft references let the collector drop a built column when memory runs short. The next
	 * lookup then rebuilds it.
	 */
	private Map<String, SoftReference<DataAndIndex>> cache = new HashMap<String, SoftReference<DataAndIndex>>();
	
	@SuppressWarnings( "unchecked" )
	public int[] get(IColumnMeta meta) throws LinkedDataModelException
	{
		DataAndIndex result = getCachedValue(meta);
		return result.data;
	}

	private DataAndIndex getCachedValue( IColumnMeta meta )
			throws LinkedDataModelException
	{
		// Lookup and rebuild run under the cache lock, so callers wait on one another while a
		// column is built. decorate locks the cache again, which works because Java monitors are
		// reentrant.
		synchronized (cache)
		{
			SoftReference<DataAndIndex> exist = cache.get( meta.getName( ) );
			DataAndIndex result = null;
			// The referent is read once into result, so it cannot be cleared between the null
			// check and its use.
			if (exist == null || (result = exist.get() ) == null )
			{
				result = decorate( meta );
			}
			return result;
		}
	}
	
	public IIndex getIndex(IColumnMeta meta) throws LinkedDataModelException
	{
		DataAndIndex result = getCachedValue( meta );
		return result.index;
	}
	
	public IColumnDictionary getDictionary(IColumnMeta meta) throws LinkedDataModelException
	{
		DataAndIndex result = getCachedValue( meta );
		return result.dict;
	}
	
	@SuppressWarnings( "unchecked" )
	public DataAndIndex decorate(IColumnMeta meta) throws LinkedDataModelException
	{
		IFormula formula = ((ColumnMeta)meta).getFormula( );
		List<IColumnMeta> metas = formula.getReferredColumn( );
		// Rows are read through the referred column with the highest position. The formula must
		// refer to at least one column, or get(0) throws.
		IColumnMeta last = metas.get( 0 );
		for ( int i = 1; i < metas.size( ); i++ )
		{
			if ( last.getPosition( ) < metas.get( i ).getPosition( ) )
				last = metas.get( i );
		}
		IRandomAccessColumn column = ColumnFactory.createRandomAccessColumn( last );
		
		for (IColumnMeta o : metas)
		{
			// Each referred column gets a getter tied to the driving column, so every evaluate
			// call sees the values of the current row.
			UpperColumnValueGetter getter = new UpperColumnValueGetter( column, o );
			formula.setValueGetter( o, getter );
		}

		Map<Object, Integer> unOrderedDict = new HashMap<Object, Integer>( );
		ArrayFeeder dataFeeder = new ArrayFeeder( );
		while (column.next())
		{
			Object value = formula.evaluate( );
			Integer ecode = unOrderedDict.get( value );
			if ( ecode == null )
			{
				// Codes are handed out densely in order of first appearance. For example, results
				// "b","a","b" get codes 0,1,0.
				ecode = unOrderedDict.size( );
				unOrderedDict.put( value, ecode );
			}
			dataFeeder.add( ecode );
		}
		
		// Codes are 0..n-1 with no gaps, so after this sort the list position equals the old code.
		List<Map.Entry<Object, Integer>> orderedByOldEcode = new ArrayList<Map.Entry<Object, Integer>>( unOrderedDict.entrySet( ) );
		Collections.sort(orderedByOldEcode, new Comparator<Map.Entry<Object, Integer>>( ){

			public int compare( Map.Entry<Object, Integer> o1,
					Map.Entry<Object, Integer> o2 )
			{
				return o1.getValue( ) - o2.getValue( );
			}});
	
		// This list holds the same entry objects as orderedByOldEcode. Rewriting each value to its
		// rank in value order also makes orderedByOldEcode.get(oldCode).getValue() return the new
		// code.
		List<Map.Entry<Object, Integer>> orderedByValue = new ArrayList<Map.Entry<Object, Integer>>( unOrderedDict.entrySet( ) );
		Collections.sort(orderedByValue, new Comparator<Map.Entry<Object, Integer>>( ){

			public int compare( Map.Entry<Object, Integer> o1,
					Map.Entry<Object, Integer> o2 )
			{
				return CompareUtil.compareObject( o1.getKey( ), o2.getKey( ) );
			}});

		for (int i = 0; i < orderedByValue.size( ); i++)
			orderedByValue.get( i ).setValue( i );
		
		int[] data = dataFeeder.get( );
		
		IIndex index = new HashIndex( );
		for (int i = 0; i < data.length; i++)
		{
			// Maps each row to its sorted code. With "b"->0 and "a"->1 renumbered to a->0 and
			// b->1, data 0,1,0 becomes 1,0,1.
			data[i] = orderedByOldEcode.get( data[i] ).getValue( );
			index.addIndex( data[i], i );
		}
		

		DataAndIndex dai = new DataAndIndex( data, index, new PersistFormulaColumnDictionary(meta.getName( ), orderedByValue, meta.getDataType( )));
		
		synchronized (cache)
		{
			cache.put( meta.getName( ), new SoftReference<DataAndIndex>( dai ) );
		}
		return dai;
	}

	/**
	 * Keeps the distinct values in ascending order, so the array position is the code and binary
	 * search can find values.
	 */
	private class PersistFormulaColumnDictionary implements IColumnDictionary
	{

		private Object[] values;
		private int      dataType;
		private String name;
		
		@SuppressWarnings( "unchecked" )
		public PersistFormulaColumnDictionary( String name, List<Map.Entry<Object, Integer>> orderByValue, int dataType )
		{
			values = new Object[orderByValue.size( )];
			this.dataType = dataType;
			this.name = name;
			for (int i = 0; i < orderByValue.size( ); i++)
			{
				values[i] = orderByValue.get( i ).getKey( );
			}
		}
		
		public long getSize( ) throws LinkedDataModelException
		{
			return values.length;
		}

		public Object getValue( int valueIndex ) throws LinkedDataModelException
		{
			return values[valueIndex];
		}

		public int getIndex( Object value ) throws LinkedDataModelException
		{
			// A value that is not present returns -1 rather than the insertion point.
			int offset = Arrays.binarySearch( values, value );
			if (offset >= 0)
				return offset;
			return -1;
		}

		public int getDataType( ) throws LinkedDataModelException
		{
			return dataType;
		}

		public int getColumnSize( ) throws LinkedDataModelException
		{
			return 0;
		}

		public String getName( ) throws LinkedDataModelException
		{
			return name;
		}

		public int[] getAdjacent( Object value ) throws LinkedDataModelException
		{
			// A hit gives {k,k}. A miss gives the neighbours around the insertion point p, as
			// {p-1,p}. For values [10,20,30], searching 25 gives {1,2}. A value below all of them
			// gives {-1,0}, and one above all gives {n-1,n}.
			int offset = Arrays.binarySearch( values, value );
			if (offset >= 0)
				return new int[]{offset, offset};
			offset = -(offset + 1);
			return new int[]{offset - 1, offset};

		}

		public Object[] getData( ) throws LinkedDataModelException
		{
			return values;
		}
		
	}
}
