/*
 * Tests that prepare a model of orders linked to customers through a QueryElementProvider and
 * decode the resulting columns. The values helper reads a column's codes from its data set and
 * maps each one through the dictionary. The source sorts orders by region and then product, which
 * sets the row order every expected list relies on. The tests cover the shared and one-time
 * caches, presentation mode, year and month levels of a date column, and the server's per-model
 * size limit. The limit test restores the limit and deregisters its model, since the server is a
 * singleton.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILink;
import com.obvivio.birt.data.linkeddatamodel.example.InMemoryColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.example.ModelBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

/**
 * Defining and preparing a model, and the cache server's data-model size limit.
 */
public class PrepareModelTest
{
	/**
	 * Sorted stably by region, then product: East a (customer 1, 10.0), East b (1, 3.0), West b
	 * (2, 4.5), West c (3, null). The expected lists below follow this order.
	 */
	private InMemoryColumnLoaderCreator source = new InMemoryColumnLoaderCreator( )
			.addDataSet( "orders", new String[]{ "region", "product", "customer", "amount", "day" },
					new String[]{ "region", "product" },
					new Object[]{ "West", "b", 2, 4.5, date( 2021, 3, 20 ) },
					new Object[]{ "East", "a", 1, 10.0, date( 2020, 1, 15 ) },
					new Object[]{ "West", "c", 3, null, null },
					new Object[]{ "East", "b", 1, 3.0, date( 2020, 3, 2 ) } )
			.addDataSet( "customers", new String[]{ "id", "name" }, new String[0],
					new Object[]{ 1, "Ann" }, new Object[]{ 2, "Bob" }, new Object[]{ 3, "Cy" } );

	private static Date date( int year, int month, int day )
	{
		// Calendar months count from 0, so month − 1 is passed; the time is fixed at noon.
		return new GregorianCalendar( year, month - 1, day, 12, 0 ).getTime( );
	}

	private static ModelBuilder model( boolean persist ) throws Exception
	{
		// The types follow the source's columns. The link joins each order's customer to a
		// customer id.
		return new ModelBuilder( )
				.dataSet( "orders", persist, new String[]{ "region", "product", "customer", "amount", "day" },
						new int[]{ 5, 5, 2, 3, 6 } )
				.dataSet( "customers", persist, new String[]{ "id", "name" }, new int[]{ 2, 5 } )
				.link( "orders::customer", "customers::id" );
	}

	/**
	 * The values of a column, decoded through its data set's dictionary.
	 */
	private static List<Object> values( IColumnMeta meta ) throws LinkedDataModelException
	{
		IDataSet dataSet = meta.getDataSet( );
		IColumnDictionary dict = dataSet.getColumnDictionary( meta );
		List<Object> result = new ArrayList<Object>( );
		// Each entry of the column data is a dictionary code, decoded here to its value.
		for ( int code : dataSet.getColumnData( meta ) )
			result.add( dict.getValue( code ) );
		return result;
	}

	@Test
	public void sharedCacheGivesColumnsAndLinks( ) throws Exception
	{
		ModelBuilder b = model( false );
		QueryElementProvider provider = new QueryElementProvider( b.build( "prepare-shared", "m" ),
				b.columns( "orders::region", "orders::amount", "customers::name" ), source );

		// As a node column, region gives one entry per run, so there are two entries and not four.
		assertEquals( Arrays.asList( "East", "West" ),
				values( provider.createColumnMeta( b.column( "orders::region" ) ) ) );
		assertEquals( Arrays.asList( 10.0, 3.0, 4.5, null ),
				values( provider.createColumnMeta( b.column( "orders::amount" ) ) ) );
		assertEquals( Arrays.asList( "Ann", "Bob", "Cy" ),
				values( provider.createColumnMeta( b.column( "customers::name" ) ) ) );
		List<ILink> links = provider.getLinks( );
		assertEquals( 1, links.size( ) );
		// The link's left side holds the customer of each order row in sorted order, and the right
		// side holds the customer ids.
		assertEquals( Arrays.asList( 1, 1, 2, 3 ), values( links.get( 0 ).getLeft( ) ) );
		assertEquals( Arrays.asList( 1, 2, 3 ), values( links.get( 0 ).getRight( ) ) );
	}

	@Test
	public void oneTimeCachePreJoinsPersistedDataSets( ) throws Exception
	{
		ModelBuilder b = model( true );
		QueryElementProvider provider = new QueryElementProvider( b.build( "prepare-onetime", "m" ),
				b.columns( "orders::region", "orders::product", "customers::name" ), source, false, true );

		// product's run b crosses the region boundary: two nodes
		assertEquals( Arrays.asList( "a", "b", "b", "c" ),
				values( provider.createColumnMeta( b.column( "orders::product" ) ) ) );
		IColumnMeta name = provider.createColumnMeta( b.column( "customers::name" ) );
		// Name is pre-joined onto the order rows and read in their order: customers 1, 1, 2, 3
		// give Ann, Ann, Bob, Cy.
		assertEquals( ColumnDecorator.JOINED, name.getDecorateType( ) );
		assertEquals( Arrays.asList( "Ann", "Ann", "Bob", "Cy" ), values( name ) );
		// Bob (code 1 in customers) is on order row 2
		assertArrayEquals( new int[]{ 2 }, name.getDataSet( ).getIndex( name ).getIndex( 1 ).toArray( ) );
		// With customers joined in, no link remains to be followed at query time.
		assertTrue( provider.getLinks( ).isEmpty( ) );
		provider.finish( );
	}

	@Test
	public void presentationModeLoadsNothing( ) throws Exception
	{
		ModelBuilder b = model( true );
		QueryElementProvider provider = new QueryElementProvider( b.build( "prepare-presentation", "m" ),
				b.columns( "orders::amount", "customers::name" ), source, true );

		IColumnMeta amount = provider.createColumnMeta( b.column( "orders::amount" ) );
		// The data type comes from the model (3 for amount), but no rows are loaded, so the leaf
		// size is 0 and the source was never read.
		assertEquals( 3, amount.getDataType( ) );
		assertEquals( 0, amount.getDataSet( ).getLeafSize( ) );
		assertEquals( 0, source.getLoadCount( ) );
	}

	@Test
	public void timeLevelsOfADateColumn( ) throws Exception
	{
		ModelBuilder b = model( false );
		QueryElementProvider provider = new QueryElementProvider( b.build( "prepare-time", "m" ),
				b.columns( "orders::day" ), source );

		// The same day column is taken at two levels. Here a code is the year or month number
		// itself, not a rank.
		IColumnMeta year = provider.createColumnMeta( b.column( "orders::day" ), ColumnDecorator.YEAR );
		IColumnMeta month = provider.createColumnMeta( b.column( "orders::day" ), ColumnDecorator.MONTH );
		IDataSet dataSet = year.getDataSet( );
		// a null date decorates to -1
		assertArrayEquals( new int[]{ 2020, 2020, 2021, -1 }, dataSet.getColumnData( year ) );
		assertArrayEquals( new int[]{ 1, 3, 3, -1 }, dataSet.getColumnData( month ) );
		// Month 3 appears on sorted rows 1 and 2, which are 2020-03-02 and 2021-03-20.
		assertArrayEquals( new int[]{ 1, 2 }, dataSet.getIndex( month ).getIndex( 3 ).toArray( ) );
		// The year dictionary maps code 2021 to the value 2021.
		assertEquals( 2021, dataSet.getColumnDictionary( year ).getValue( 2021 ) );
	}

	@Test
	public void dataSetOverTheSizeLimitIsRefused( ) throws Exception
	{
		ModelBuilder b = model( true );
		LinkedDataModel model = b.build( "prepare-limit", "m" );
		// 2 columns x 3 rows of 4 bytes, plus 3 + 3 dictionary values of 8 bytes: 72
		LinkedDataModelCacheServer server = LinkedDataModelCacheServer.getInstance( );
		try
		{
			// One byte below the model's 72, so preparing it is refused with DataModelTooLarge.
			server.updateMaxiumDataModelSize( 71 );
			try
			{
				new QueryElementProvider( model, b.columns( "customers::id", "customers::name" ), source );
				fail( );
			}
			catch ( LinkedDataModelException e )
			{
				assertEquals( LinkedDataModelException.ErrorCode.DataModelTooLarge, e.getExceptionErrorCode( ) );
				assertEquals( "The data model size 72 exceeds the limit of 71.", e.getMessage( ) );
			}
			// A limit equal to the size is accepted.
			server.updateMaxiumDataModelSize( 72 );
			new QueryElementProvider( model, b.columns( "customers::id", "customers::name" ), source );
			// The load count after the refused attempt and the accepted one.
			assertEquals( 4, source.getLoadCount( ) );
			// the shared cache keeps the persisted data set: nothing is loaded again
			new QueryElementProvider( model, b.columns( "customers::name" ), source );
			assertEquals( 4, source.getLoadCount( ) );
		}
		finally
		{
			// The limit and the registration live on the singleton server, so both are reset for
			// the other tests.
			server.updateMaxiumDataModelSize( Long.MAX_VALUE );
			server.deregister( "prepare-limit" );
		}
	}
}
