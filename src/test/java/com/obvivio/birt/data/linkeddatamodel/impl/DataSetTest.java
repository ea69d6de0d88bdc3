/*
 * Exercises DataSet, which turns run-length node columns into nested node levels over a leaf level
 * of row values, on data read from an in-memory source. Each test builds a fresh DataSet, or an
 * AliasDataSet over one, from loaders taken from the shared source. The tests check node codes,
 * parent and child offsets, per-node sums, and a rebuild after filtering. They also check that
 * node runs and leaf rows must have the same row count, and that a DataSet fed row by row comes
 * back the same after serialization.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.AliasDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IBaseColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataFeeder;
import com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.server.ColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.DataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.example.InMemoryColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.ColumnMetaForPreAggr;
import com.obvivio.birt.data.linkeddatamodel.impl.document.multidimensional.SerializableEdgeCursorDataSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class DataSetTest
{
	/**
	 * Orders has five rows, with region and product listed as the columns later loaded as
	 * run-length node columns, and a null amount in its last row. Customers has three rows and no
	 * node column, so its row count differs from orders.
	 */
	private InMemoryColumnLoaderCreator source = new InMemoryColumnLoaderCreator( )
			.addDataSet( "orders", new String[]{ "region", "product", "amount" },
					new String[]{ "region", "product" },
					new Object[]{ "East", "a", 10.0 },
					new Object[]{ "East", "b", 3.0 },
					new Object[]{ "West", "b", 4.5 },
					new Object[]{ "West", "b", 1.0 },
					new Object[]{ "West", "c", null } )
			.addDataSet( "customers", new String[]{ "name" }, new String[0],
					new Object[]{ "Ann" }, new Object[]{ "Bob" }, new Object[]{ "Cy" } );

	/**
	 * Looks up one column in the in-memory source by data set and column name, with a type code
	 * such as 5 (string) or 3 (double); callers cast the loader to the run-length or plain kind
	 * they expect.
	 */
	private IBaseColumnLoader load( String dataSet, String column, int type ) throws Exception
	{
		return source.createColumn( new ColumnDefinition( column, new DataSetDefinition( dataSet ), type ) );
	}

	/**
	 * Levels region {East: rows 0-1, West: 2-4} and product {a: 0, b: 1, b: 2-3, c: 4}; product's
	 * run b (rows 1-3) crosses the region boundary.
	 */
	private DataSet orders( ) throws Exception
	{
		// Region and product become node levels 0 and 1 in that order, so product nodes are cut
		// where region changes; amount is the leaf column.
		return new DataSet( "orders",
				new IRLEColumnLoader[]{ (IRLEColumnLoader) load( "orders", "region", 5 ),
						(IRLEColumnLoader) load( "orders", "product", 5 ) },
				new IColumnLoader[]{ (IColumnLoader) load( "orders", "amount", 3 ) },
				new int[0] );
	}

	@Test
	public void navigationOverRunsThatDoNotNest( ) throws Exception
	{
		DataSet ds = orders( );
		// Two node columns put the first leaf column at position 2; the leaf level has one entry
		// per row, five in all.
		assertEquals( 2, ds.leafColumnStartingPosition( ) );
		assertEquals( 5, ds.getLeafSize( ) );
		assertArrayEquals( new int[]{ 0, 1 }, ds.getColumnData( 0 ) );
		// Product has four nodes, not three: run b is split into East b and West b, both keeping
		// code 1.
		assertArrayEquals( new int[]{ 0, 1, 1, 2 }, ds.getColumnData( 1 ) );
		// Each leaf row maps to its product node; rows 2 and 3 share West b, node 2.
		assertArrayEquals( new int[]{ 0, 1, 2, 2, 3 }, ds.getLeafDirectParent( ) );

		// Leaf row 3 lies in product node 2 and region node 1; product node 1 (East b) lies under
		// region 0.
		assertEquals( 2, ds.getParentNodeOffset( 2, 1, 3 ) );
		assertEquals( 1, ds.getParentNodeOffset( 2, 0, 3 ) );
		assertEquals( 0, ds.getParentNodeOffset( 1, 0, 1 ) );
		// Asked from level 0 for level 1, this case expects the offset 3 back as given.
		assertEquals( 3, ds.getParentNodeOffset( 0, 1, 3 ) );
		// Ending offsets are inclusive: West's product nodes run from 2 to 3 and its leaf rows
		// from 2 to 4.
		assertEquals( 2, ds.getChildNodeStartingOffset( 1, 0, 1 ) );
		assertEquals( 3, ds.getChildNodeEndingOffset( 1, 0, 1 ) );
		assertEquals( 2, ds.getChildNodeStartingOffset( 2, 0, 1 ) );
		assertEquals( 4, ds.getChildNodeEndingOffset( 2, 0, 1 ) );
		// any leaf column position is the leaf level
		assertEquals( 3, ds.getLeafNodeEndingOffset( 1, 2 ) );
		// Leaf boundary sizes count the rows under a node: East has 2, West b has 2, and a single
		// leaf row counts 1.
		assertEquals( 2, ds.getLeafBoundarySize( 0, 0 ) );
		assertEquals( 2, ds.getLeafBoundarySize( 1, 2 ) );
		assertEquals( 1, ds.getLeafBoundarySize( 3, 4 ) );
	}

	@Test
	public void preAggregationSumsPerNode( ) throws Exception
	{
		DataSet ds = orders( );
		// Amount is a double (type 3) at column position 2.
		IColumnMeta amount = new ColumnMeta( ds, "amount", 3, 2 );
		// Sums per region node: East is 10.0 + 3.0 = 13.0, and West is 4.5 + 1.0 = 5.5, the null
		// adding nothing.
		assertArrayEquals( new double[]{ 13.0, 5.5 },
				ds.getColumnData( new ColumnMetaForPreAggr( amount, 0 ), 0 ), 0 );
		// Sums per product node; West c holds only the null row and sums to 0.0.
		assertArrayEquals( new double[]{ 10.0, 3.0, 5.5, 0.0 },
				ds.getColumnData( new ColumnMetaForPreAggr( amount, 1 ), 1 ), 0 );
	}

	@Test
	public void filteringRebuildsWithDummyColumns( ) throws Exception
	{
		AliasDataSet alias = new AliasDataSet( orders( ), "orders" );
		IColumnMeta region = new ColumnMeta( alias, "region", 5, 0 );
		IColumnMeta product = new ColumnMeta( alias, "product", 5, 1 );
		// Keeps leaf rows 1, 2 and 4 (East b, West b, West c); the set lists the columns in use,
		// and region is not among them.
		alias.applyFilter( new int[]{ 1, 2, 4 },
				new HashSet<IColumnMeta>( Arrays.asList( product, new ColumnMeta( alias, "amount", 3, 2 ) ) ) );

		assertEquals( 3, alias.getLeafSize( ) );
		// region is not used: one node of code 0, and a dummy index
		assertArrayEquals( new int[]{ 0 }, alias.getColumnData( region ) );
		assertTrue( alias.getIndex( region ) instanceof IDummyIndex );
		// product b of East and of West stay two nodes; amounts 3.0, 4.5, null
		assertArrayEquals( new int[]{ 1, 1, 2 }, alias.getColumnData( product ) );
		assertFalse( alias.getIndex( product ) instanceof IDummyIndex );
		// Product code 1 (b) is found at filtered nodes 0 and 1.
		assertArrayEquals( new int[]{ 0, 1 }, alias.getIndex( product ).getIndex( 1 ).toArray( ) );
		// Leaf data are dictionary codes: the amounts 3.0, 4.5 and null come back as 2, 3 and 0.
		assertArrayEquals( new int[]{ 2, 3, 0 }, alias.getColumnData( 2 ) );
	}

	@Test
	public void runsMustCoverTheLeafRows( ) throws Exception
	{
		try
		{
			// Region comes from orders (five rows) but the leaf comes from customers (three rows),
			// so construction must fail with IncorrectStatus.
			new DataSet( "mixed", new IRLEColumnLoader[]{ (IRLEColumnLoader) load( "orders", "region", 5 ) },
					new IColumnLoader[]{ (IColumnLoader) load( "customers", "name", 5 ) }, new int[0] );
			fail( );
		}
		catch ( LinkedDataModelException e )
		{
			assertEquals( LinkedDataModelException.ErrorCode.IncorrectStatus, e.getExceptionErrorCode( ) );
		}
	}

	@Test
	public void fedEdgeDataSetSurvivesSerialization( ) throws Exception
	{
		// Each row is x, y, z; with two node columns, x and y form the levels and z is the leaf
		// value.
		final int[][] rows = { { 0, 0, 5 }, { 0, 0, 6 }, { 0, 1, 7 }, { 1, 1, 8 } };
		IDataSetDataFeeder feeder = new IDataSetDataFeeder( ) {

			private int next;

			public int[] next( )
			{
				// Returning null ends the feed; next counts the rows handed out so far.
				return next < rows.length ? rows[next++] : null;
			}

			public IDataSetDataDictionary getDataDictionary( ) throws LinkedDataModelException
			{
				// Integer dictionaries for all three columns; after the round trip, leaf code 7
				// still maps to the value 7.
				return new DataSetDictionary( new IColumnDictionary[]{ new IntColumnDictionary( "x" ),
						new IntColumnDictionary( "y" ), new IntColumnDictionary( "z" ) } );
			}

			public int getNumberOfColumn( )
			{
				return 3;
			}
		};
		// The 2 makes the first two feeder columns node levels.
		SerializableEdgeCursorDataSet fed = new SerializableEdgeCursorDataSet( feeder, 2 );
		ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
		fed.serialize( new DataOutputStream( bytes ) );
		// The stream constructor reads the bytes back into a second data set, and the loop below
		// checks it against the same expectations as the fed one.
		SerializableEdgeCursorDataSet restored = new SerializableEdgeCursorDataSet(
				new DataInputStream( new ByteArrayInputStream( bytes.toByteArray( ) ) ) );

		for ( DataSet ds : new DataSet[]{ fed, restored } )
		{
			// x starts a node at rows 0 and 3, (x, y) at rows 0, 2 and 3
			assertArrayEquals( new int[]{ 0, 1 }, ds.getColumnData( 0 ) );
			assertArrayEquals( new int[]{ 0, 1, 1 }, ds.getColumnData( 1 ) );
			assertArrayEquals( new int[]{ 5, 6, 7, 8 }, ds.getColumnData( 2 ) );
			// Rows 0 and 1 share (0, 0), row 2 is (0, 1) and row 3 is (1, 1).
			assertArrayEquals( new int[]{ 0, 0, 1, 2 }, ds.getLeafDirectParent( ) );
			// Node 0 of x covers leaf rows 0 to 2, inclusive.
			assertEquals( 2, ds.getChildNodeEndingOffset( 2, 0, 0 ) );
			assertEquals( 4, ds.getLeafSize( ) );
		}
		assertEquals( 7, restored.getDictionary( ).getColumnValue( 2, 7 ) );
	}
}
