package com.obvivio.birt.data.linkeddatamodel.example;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IBaseColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * A caller's data source held in memory: rows in, column loaders out.
 *
 * <pre>
 * InMemoryColumnLoaderCreator source = new InMemoryColumnLoaderCreator( )
 *     .addDataSet( "orders",
 *         new String[]{ "region", "customer", "amount" }, // the columns
 *         new String[]{ "region" },                       // which of them are node (RLE) columns
 *         new Object[]{ "East", 1, 10.0 },                // one Object[] per row
 *         new Object[]{ "West", 2, 4.5 } );
 * IQueryElementProvider provider = new QueryElementProvider( model, usedColumns, source );
 * </pre>
 *
 * The rows are sorted, stably, by the node columns in the order they are listed, so each node
 * column's runs are its stretches of equal values (they need not nest). createColumn gives an
 * IRLEColumnLoader for a node column and an IColumnLoader for any other column. Every column's
 * dictionary holds its distinct values in CompareUtil order, null (if present) first, code = rank;
 * its data type is the one of the ColumnDefinition asked for. A composite column
 * (ColumnDefinition(List)) is never asked for: the model loads its parts. getLoadCount() tells how
 * many columns were loaded.
 */
public class InMemoryColumnLoaderCreator implements IColumnLoaderCreator
{
	private Map<String, Table> dataSets = new HashMap<String, Table>( );
	private int loadCount;

	public InMemoryColumnLoaderCreator addDataSet( String dataSetName, String[] columnNames,
			String[] nodeColumnNames, Object[]... rows )
	{
		List<String> names = Arrays.asList( columnNames );
		final int[] nodes = new int[nodeColumnNames.length];
		for ( int i = 0; i < nodes.length; i++ )
			nodes[i] = names.indexOf( nodeColumnNames[i] );
		Object[][] sorted = rows.clone( );
		Arrays.sort( sorted, ( a, b ) -> {
			for ( int node : nodes )
			{
				int result = CompareUtil.compareObject( a[node], b[node] );
				if ( result != 0 )
					return result;
			}
			return 0;
		} );
		dataSets.put( dataSetName, new Table( names, Arrays.asList( nodeColumnNames ), sorted ) );
		return this;
	}

	public int getLoadCount( )
	{
		return loadCount;
	}

	public IBaseColumnLoader createColumn( IColumnDefinition column )
			throws LinkedDataModelException
	{
		Table table = dataSets.get( column.getDataSet( ).getName( ) );
		int position = table == null ? -1 : table.columnNames.indexOf( column.getName( ) );
		if ( position < 0 )
			throw new IllegalArgumentException( "No column " + column.getName( ) + " in data set "
					+ column.getDataSet( ).getName( ) );
		loadCount++;
		TreeSet<Object> distinct = new TreeSet<Object>( CompareUtil::compareObject );
		for ( Object[] row : table.rows )
			distinct.add( row[position] );
		final Dictionary dict = new Dictionary( column.getName( ), column.getDataType( ),
				distinct.toArray( ) );
		final int[] codes = new int[table.rows.length];
		for ( int i = 0; i < codes.length; i++ )
			codes[i] = dict.getIndex( table.rows[i][position] );
		if ( table.nodeColumnNames.contains( column.getName( ) ) )
			return new RunLoader( dict, codes );
		return new IColumnLoader( ) {

			public int[] getColumn( )
			{
				return codes;
			}

			public IColumnDictionary getDictionary( )
			{
				return dict;
			}
		};
	}

	private static class Table
	{
		private List<String> columnNames;
		private List<String> nodeColumnNames;
		private Object[][] rows;

		Table( List<String> columnNames, List<String> nodeColumnNames, Object[][] rows )
		{
			this.columnNames = columnNames;
			this.nodeColumnNames = nodeColumnNames;
			this.rows = rows;
		}
	}

	/**
	 * The runs of equal codes of a column, read once with next().
	 */
	private static class RunLoader implements IRLEColumnLoader
	{
		private IColumnDictionary dict;
		private List<int[]> runs = new ArrayList<int[]>( ); // {code, start, end}
		private int current = -1;

		RunLoader( IColumnDictionary dict, int[] codes )
		{
			this.dict = dict;
			for ( int i = 0; i < codes.length; i++ )
			{
				if ( i == 0 || codes[i] != codes[i - 1] )
					runs.add( new int[]{ codes[i], i, i } );
				else
					runs.get( runs.size( ) - 1 )[2] = i;
			}
		}

		public IColumnDictionary getDictionary( )
		{
			return dict;
		}

		public boolean next( )
		{
			return ++current < runs.size( );
		}

		public int getValue( )
		{
			return runs.get( current )[0];
		}

		public int getBoundaryStart( )
		{
			return runs.get( current )[1];
		}

		public int getBoundaryEnd( )
		{
			return runs.get( current )[2];
		}

		public int getEntryCount( )
		{
			return runs.size( );
		}
	}

	/**
	 * The sorted distinct values of a column; a value's code is its rank.
	 */
	private static class Dictionary implements IColumnDictionary
	{
		private String name;
		private int dataType;
		private Object[] values;

		Dictionary( String name, int dataType, Object[] values )
		{
			this.name = name;
			this.dataType = dataType;
			this.values = values;
		}

		public Object getValue( int ecode )
		{
			return values[ecode];
		}

		/**
		 * The code of the value, or -1 when it is not in the column.
		 */
		public int getIndex( Object value )
		{
			int[] adjacent = getAdjacent( value );
			return adjacent[0] == adjacent[1] ? adjacent[0] : -1;
		}

		/**
		 * {i, i} for the value of code i, else the codes just below and above it.
		 */
		public int[] getAdjacent( Object value )
		{
			int low = 0, high = values.length;
			while ( low < high )
			{
				int middle = ( low + high ) >>> 1;
				if ( CompareUtil.compareObject( values[middle], value ) < 0 )
					low = middle + 1;
				else
					high = middle;
			}
			if ( low < values.length && CompareUtil.compareObject( values[low], value ) == 0 )
				return new int[]{ low, low };
			return new int[]{ low - 1, low };
		}

		public int getDataType( )
		{
			return dataType;
		}

		public int getColumnSize( )
		{
			return values.length;
		}

		public String getName( )
		{
			return name;
		}

		public Object[] getData( )
		{
			return values;
		}

		public long getSize( )
		{
			return 8L * values.length;
		}
	}
}
