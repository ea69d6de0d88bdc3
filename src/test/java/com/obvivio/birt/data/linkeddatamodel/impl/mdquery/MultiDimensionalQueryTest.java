/*
 * Builds a seven-row in-memory sales model and checks multi-dimensional queries over it, with
 * region and city on X against product on Y. The checks cover aggregation filters, an aggregation
 * sort, a drill filter, mirroring and the X column limit. setUp runs before each test and fills
 * the public column fields and provider, which query uses to build a fresh query with three
 * aggregations. walk turns any cursor into one string per X member, and SavedResultsTest calls
 * setUp, query and walk directly.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IDimensionCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants.AggregationFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationSortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.DrillFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition.FilterFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.MultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.server.QueryElementProvider;
import com.obvivio.birt.data.linkeddatamodel.example.InMemoryColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.example.ModelBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Multi-dimensional queries: X edge region, city; Y edge product; cells sum the amounts.
 */
public class MultiDimensionalQueryTest
{
	/**
	 * Gives each model built by setUp a distinct name, md0, md1 and so on, across all instances in
	 * the run.
	 */
	private static int modelCount;
	public IColumnMeta region, city, product, amount;
	public QueryElementProvider provider;
	private IAggregationDefinition cell, regionTotal, productCount;

	/**
	 * By hand: cells (ink, pen) Boston (5, 10), NYC (-, 8), LA (8, 2), SF (4, -); region totals
	 * East 23, West 14; amounts counted per product: ink 3, pen 4.
	 */
	@Before
	public void setUp( ) throws Exception
	{
		// Rows are given out of key order, so the sorted members seen by the tests come from the
		// query rather than from the input.
		InMemoryColumnLoaderCreator source = new InMemoryColumnLoaderCreator( )
				.addDataSet( "sales", new String[]{ "region", "city", "product", "amount" },
						new String[]{ "region", "city" },
						new Object[]{ "West", "LA", "ink", 8.0 },
						new Object[]{ "East", "Boston", "pen", 10.0 },
						new Object[]{ "East", "NYC", "pen", 7.0 },
						new Object[]{ "West", "SF", "ink", 4.0 },
						new Object[]{ "East", "Boston", "ink", 5.0 },
						new Object[]{ "West", "LA", "pen", 2.0 },
						new Object[]{ "East", "NYC", "pen", 1.0 } );
		ModelBuilder model = new ModelBuilder( ).dataSet( "sales", false,
				new String[]{ "region", "city", "product", "amount" }, new int[]{ 5, 5, 5, 3 } );
		// The provider exposes the four columns, and createColumnMeta below turns each model
		// column into the column meta the queries use.
		provider = new QueryElementProvider( model.build( "md" + modelCount++, "model" ),
				model.columns( "sales::region", "sales::city", "sales::product", "sales::amount" ), source );
		region = provider.createColumnMeta( model.column( "sales::region" ) );
		city = provider.createColumnMeta( model.column( "sales::city" ) );
		product = provider.createColumnMeta( model.column( "sales::product" ) );
		amount = provider.createColumnMeta( model.column( "sales::amount" ) );
		// The two numbers after the name are the X and Y levels, as the expected output shows.
		// cell is per city and product, regionTotal per region over all products, and productCount
		// per product over all of X.
		cell = new AggregationDefinition( "cell", 2, 1, AggregationFunction.SUM, null, amount );
		regionTotal = new AggregationDefinition( "regionTotal", 1, 0, AggregationFunction.SUM, null, amount );
		productCount = new AggregationDefinition( "productCount", 0, 1, AggregationFunction.COUNT, null, amount );
	}

	public MultiDimensionalQuery query( String id ) throws Exception
	{
		// The aggregation list is a modifiable copy, so a test can add to it through
		// getAggregations. The same three definitions are reused by every query of this instance.
		return new MultiDimensionalQuery( id, provider.getLinks( ), Arrays.asList( region, city ),
				Arrays.asList( product ),
				new ArrayList<IAggregationDefinition>( Arrays.asList( cell, regionTotal, productCount ) ), null );
	}

	/**
	 * One line per X member: its dimension values, the region total, then each Y member with its
	 * cell and product count.
	 */
	public static List<String> walk( IMultiDimensionalCursor cursor ) throws Exception
	{
		List<String> result = new ArrayList<String>( );
		IEdgeCursor x = cursor.getXEdge( ), y = cursor.getYEdge( );
		while ( x.next( ) )
		{
			String line = "";
			for ( IDimensionCursor dimension : x.getDimensionCursors( ) )
				line += dimension.getValue( 0 ) + " ";
			line += cursor.getValue( "regionTotal" ) + " |";
			// The Y edge is rewound for each X member, since the previous member's inner loop left
			// it after the last product.
			y.beforeFirst( );
			while ( y.next( ) )
				line += " " + y.getDimensionCursors( ).get( 0 ).getValue( 0 ) + " " + cursor.getValue( "cell" ) + " "
						+ cursor.getValue( "productCount" );
			result.add( line );
		}
		x.close( );
		y.close( );
		return result;
	}

	@Test
	public void edgesWalkTheMembersInOrderAndCellsHoldTheSums( ) throws Exception
	{
		IMultiDimensionalCursor cursor = LinkedDataModelQueryExecutor.executeMultiDimensionalQuery( query( "all" ) );
		assertEquals( Arrays.asList( "East Boston 23.0 | ink 5.0 3 pen 10.0 4",
				"East NYC 23.0 | ink null 3 pen 8.0 4",
				"West LA 14.0 | ink 8.0 3 pen 2.0 4",
				"West SF 14.0 | ink 4.0 3 pen null 4" ), walk( cursor ) );

		// The region cursor moves the edge from member to member; the city cursor follows.
		IEdgeCursor x = cursor.getXEdge( );
		// Four cities on X and two products on Y.
		assertEquals( "4 2", x.getExtent( ) + " " + cursor.getYEdge( ).getExtent( ) );
		IDimensionCursor regions = x.getDimensionCursors( ).get( 0 ), cities = x.getDimensionCursors( ).get( 1 );
		// walk left X after its last member, so it is rewound before the dimension cursors move.
		x.beforeFirst( );
		assertTrue( regions.next( ) );
		assertEquals( "East 0 2 Boston 0", regions.getValue( 0 ) + " " + x.getPosition( ) + " "
				+ regions.getExtent( ) + " " + cities.getValue( 0 ) + " " + cities.getPosition( ) );
		assertTrue( regions.next( ) );
		// Moving the region skips NYC: the edge jumps to position 2 and the city cursor lands on
		// LA, the first West city.
		assertEquals( "West 2 2 LA 2 14.0", regions.getValue( 0 ) + " " + x.getPosition( ) + " "
				+ regions.getExtent( ) + " " + cities.getValue( 0 ) + " " + cities.getPosition( ) + " "
				+ cursor.getValue( "regionTotal" ) );
		assertTrue( cities.next( ) );
		// Moving the city within West steps the edge by one, to position 3.
		assertEquals( "West SF 3", regions.getValue( 0 ) + " " + cities.getValue( 0 ) + " " + x.getPosition( ) );
		assertFalse( regions.next( ) );
		assertTrue( x.isAfterLast( ) );
	}

	/**
	 * Both filters act before grouping, so the aggregations are worked out on the rows left.
	 */
	@Test
	public void aggregationFiltersKeepTheMembersThatPass( ) throws Exception
	{
		MultiDimensionalQuery byValue = query( "value" );
		byValue.addFilters( Arrays.<IFilterDefinition>asList(
				new AggregationFilterDefinition( region, regionTotal, FilterFunction.GT, 20 ) ) );
		assertEquals( Arrays.asList( "East Boston 23.0 | ink 5.0 1 pen 10.0 3",
				"East NYC 23.0 | ink null 1 pen 8.0 3" ),
				walk( LinkedDataModelQueryExecutor.executeMultiDimensionalQuery( byValue ) ) );

		// city totals: Boston 15, NYC 8, LA 10, SF 4
		MultiDimensionalQuery top = query( "top" );
		IAggregationDefinition cityTotal = new AggregationDefinition( "cityTotal", 2, 0, AggregationFunction.SUM, null, amount );
		// Adding to the query's own aggregation list works because query copies it into an
		// ArrayList.
		top.getAggregations( ).add( cityTotal );
		top.addFilters( Arrays.<IFilterDefinition>asList(
				new AggregationFilterDefinition( city, cityTotal, FilterFunction.TOP_N, 2 ) ) );
		assertEquals( Arrays.asList( "East Boston 15.0 | ink 5.0 2 pen 10.0 2",
				"West LA 10.0 | ink 8.0 2 pen 2.0 2" ),
				walk( LinkedDataModelQueryExecutor.executeMultiDimensionalQuery( top ) ) );
	}

	/**
	 * Cities are sorted within their region by the ink cell, ascending, null first.
	 */
	@Test
	public void aggregationSortWithAnAxisQualifierOrdersTheMembers( ) throws Exception
	{
		MultiDimensionalQuery query = query( "sort" );
		AggregationSortDefinition byInk = new AggregationSortDefinition( cell, city, true );
		// The qualifier fixes the Y member whose cell is compared, so cities sort by their ink
		// cell. NYC null comes before Boston 5 and SF 4 before LA 8, while the regions keep their
		// order.
		byInk.putAxisQualifier( product, "ink" );
		query.addSorts( Arrays.<ISortDefinition>asList( byInk ) );
		assertEquals( Arrays.asList( "East NYC 23.0 | ink null 3 pen 8.0 4",
				"East Boston 23.0 | ink 5.0 3 pen 10.0 4",
				"West SF 14.0 | ink 4.0 3 pen null 4",
				"West LA 14.0 | ink 8.0 3 pen 2.0 4" ),
				walk( LinkedDataModelQueryExecutor.executeMultiDimensionalQuery( query ) ) );
	}

	/**
	 * A drill tuple ends the path at its member: East shows as one member with no city, its cells
	 * summing all of East; members not in a tuple keep every level.
	 */
	@Test
	public void drillFilterStopsTheEdgeAtTheTupleMember( ) throws Exception
	{
		MultiDimensionalQuery query = query( "drill" );
		DrillFilterDefinition drill = new DrillFilterDefinition( );
		drill.addTuple( Arrays.asList( new Object[][]{ { "East" } } ) );
		// East's pen cell adds Boston 10 and NYC 7 and 1 to make 18.
		query.getXEdge( ).setDrillFilter( drill );
		assertEquals( Arrays.asList( "East null 23.0 | ink 5.0 3 pen 18.0 4",
				"West LA 14.0 | ink 8.0 3 pen 2.0 4",
				"West SF 14.0 | ink 4.0 3 pen null 4" ),
				walk( LinkedDataModelQueryExecutor.executeMultiDimensionalQuery( query ) ) );
	}

	/**
	 * Mirroring from group 0, as from group 1, puts every city under each region.
	 */
	@Test
	public void mirrorFromTheFirstGroupCrossesEveryLevel( ) throws Exception
	{
		MultiDimensionalQuery query = query( "mirror" );
		// Each region is paired with all four cities, giving eight members. Pairs with no rows
		// show null cells but keep their region total.
		query.getXEdge( ).setMirrorStartGroup( 0 );
		assertEquals( Arrays.asList( "East Boston 23.0 | ink 5.0 3 pen 10.0 4",
				"East LA 23.0 | ink null 3 pen null 4", "East NYC 23.0 | ink null 3 pen 8.0 4",
				"East SF 23.0 | ink null 3 pen null 4", "West Boston 14.0 | ink null 3 pen null 4",
				"West LA 14.0 | ink 8.0 3 pen 2.0 4", "West NYC 14.0 | ink null 3 pen null 4",
				"West SF 14.0 | ink 4.0 3 pen null 4" ),
				walk( LinkedDataModelQueryExecutor.executeMultiDimensionalQuery( query ) ) );
	}

	@Test
	public void anXEdgeOverTheColumnLimitRaisesExceedMaxNumberOfColumns( ) throws Exception
	{
		MultiDimensionalQuery query = query( "max" );
		// With four X members and a limit of three, execution must throw; fail runs only if it
		// does not.
		query.getContext( ).setMaxXColumns( 3 );
		try
		{
			LinkedDataModelQueryExecutor.executeMultiDimensionalQuery( query );
			fail( );
		}
		catch ( LinkedDataModelException e )
		{
			assertEquals( LinkedDataModelException.ErrorCode.ExceedMaxNumberOfColumns, e.getExceptionErrorCode( ) );
		}
	}
}
