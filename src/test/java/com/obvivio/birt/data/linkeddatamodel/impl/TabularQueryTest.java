/*
 * Runs tabular queries end to end over six in-memory orders linked by customer id to three
 * customers. setUp builds the data, a model holding the link, a QueryElementProvider over both,
 * and the column metas that the tests share. query() makes a query with a fresh id and context,
 * and rows() drains a cursor into lists. The tests cover filters and sorts across the link,
 * grouped detail and summary rows with their group levels and aggregations, subqueries per group,
 * top and bottom N filters, stopping a running query, and an empty summary result that is written
 * to an archive folder and read back.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.BaseFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IPrioritizable;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants.AggregationFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.GroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.GroupLocator;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition.FilterFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.SortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.server.QueryElementProvider;
import com.obvivio.birt.data.linkeddatamodel.example.InMemoryColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.example.ModelBuilder;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.AggregationFilterDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.eclipse.birt.core.archive.FolderArchiveReader;
import org.eclipse.birt.core.archive.FolderArchiveWriter;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tabular queries through LinkedDataModelQueryExecutor on a model of orders linked to customers.
 */
public class TabularQueryTest
{
	/**
	 * Static counters give every model and query built in this class a distinct id, across tests
	 * as well as within one.
	 */
	private static int modelCount;
	private static int queryCount;
	private QueryElementProvider provider;
	private IColumnMeta region, product, amount, name, id;

	/**
	 * A fresh folder per test, used by the archive test to hold the written result.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder( );

	@Before
	public void setUp( ) throws Exception
	{
		// Only region is a node column, and customer holds the ids 1 to 3 that the link matches to
		// customers::id. By region, East has Ann, Bob, Ann; West has Cid, Bob; North has Cid.
		InMemoryColumnLoaderCreator source = new InMemoryColumnLoaderCreator( )
				.addDataSet( "orders", new String[]{ "region", "customer", "product", "amount" },
						new String[]{ "region" },
						new Object[]{ "East", 1, "apple", 10.0 },
						new Object[]{ "East", 2, "avocado", 4.0 },
						new Object[]{ "East", 1, "banana", 6.0 },
						new Object[]{ "West", 3, "apricot", 8.0 },
						new Object[]{ "West", 2, "cherry", 2.0 },
						new Object[]{ "North", 3, "apple", 5.0 } )
				.addDataSet( "customers", new String[]{ "id", "name" }, new String[0],
						new Object[]{ 1, "Ann" },
						new Object[]{ 2, "Bob" },
						new Object[]{ 3, "Cid" } );
		// Region and product are strings (5), customer and id integers (2), and amount a double
		// (3).
		ModelBuilder model = new ModelBuilder( )
				.dataSet( "orders", true, new String[]{ "region", "customer", "product", "amount" },
						new int[]{ 5, 2, 5, 3 } )
				.dataSet( "customers", true, new String[]{ "id", "name" }, new int[]{ 2, 5 } )
				.link( "orders::customer", "customers::id" );
		// The six columns are passed in as the ones that queries may use.
		provider = new QueryElementProvider( model.build( "tabular" + modelCount++, "model" ),
				model.columns( "orders::region", "orders::customer", "orders::product",
						"orders::amount", "customers::id", "customers::name" ),
				source );
		region = provider.createColumnMeta( model.column( "orders::region" ) );
		product = provider.createColumnMeta( model.column( "orders::product" ) );
		amount = provider.createColumnMeta( model.column( "orders::amount" ) );
		name = provider.createColumnMeta( model.column( "customers::name" ) );
		id = provider.createColumnMeta( model.column( "customers::id" ) );
	}

	private TabularQuery query( boolean summary, IColumnMeta... columns ) throws Exception
	{
		// The column array is copied into a new list. The links come from the provider, so a query
		// can reach name through orders::customer.
		TabularQuery query = new TabularQuery( "q" + queryCount++,
				new ArrayList<IColumnMeta>( Arrays.asList( columns ) ), provider.getLinks( ), summary );
		query.setContext( new LinkedDataModelQueryContext( ) );
		return query;
	}

	private static List<List<Object>> rows( ITabularCursor cursor, int columns ) throws Exception
	{
		List<List<Object>> result = new ArrayList<List<Object>>( );
		// Reads the first columns values of each row until next returns false, leaving the cursor
		// at its end.
		while ( cursor.next( ) )
		{
			List<Object> row = new ArrayList<Object>( );
			for ( int i = 0; i < columns; i++ )
				row.add( cursor.getValue( i ) );
			result.add( row );
		}
		return result;
	}

	@Test
	public void detailQueryFiltersAndSortsAcrossLinkedDataSets( ) throws Exception
	{
		// LIKE a% keeps apple, avocado, apricot and apple (rows 0, 1, 3, 5); IN Ann, Cid then
		// drops row 1, whose customer is Bob.
		TabularQuery query = query( false, region, product, amount, name );
		query.addFilters( Arrays.<IFilterDefinition>asList(
				new SelectorFilterDefinition( product, FilterFunction.LIKE, "a%" ),
				new SelectorFilterDefinition( name, FilterFunction.IN,
						new HashSet<Object>( Arrays.asList( "Ann", "Cid" ) ) ) ) );
		// With false, name sorts descending, so Cid comes before Ann; within Cid, amount ascending
		// puts 5.0 before 8.0.
		query.addSorts( Arrays.<ISortDefinition>asList( new SortDefinition( name, false ),
				new SortDefinition( amount, true ) ) );
		ITabularCursor cursor = LinkedDataModelQueryExecutor.executeFlatQuery( query );
		assertEquals( Arrays.asList( Arrays.asList( "North", "apple", 5.0, "Cid" ),
				Arrays.asList( "West", "apricot", 8.0, "Cid" ),
				Arrays.asList( "East", "apple", 10.0, "Ann" ) ), rows( cursor, 4 ) );
		assertFalse( cursor.next( ) );
	}

	private static AggregationDefinition aggregation( String name, int level, AggregationFunction function,
			IColumnMeta target ) throws Exception
	{
		// Binds the aggregation to the target column's own data set at the given group level.
		return new AggregationDefinition( name, level, function, target.getDataSet( ), target );
	}

	@Test
	public void groupedQueryGivesAggregationsAndGroupLevelsPerRow( ) throws Exception
	{
		TabularQuery query = query( false, region, product, amount );
		query.addGroupColumn( Arrays.<IGroupDefinition>asList( new GroupDefinition( region ) ) );
		query.addSorts( Arrays.<ISortDefinition>asList( new SortDefinition( amount, true ) ) );
		// The level 1 aggregations are per region; the level 0 average runs over all six rows, 35
		// / 6.
		query.addAggregation( Arrays.asList( aggregation( "sum", 1, AggregationFunction.SUM, amount ),
				aggregation( "count", 1, AggregationFunction.COUNT, amount ),
				aggregation( "first", 1, AggregationFunction.FIRST, product ),
				aggregation( "ave", 0, AggregationFunction.AVE, amount ) ) );
		ITabularCursor cursor = LinkedDataModelQueryExecutor.executeFlatQuery( query );
		List<String> rows = new ArrayList<String>( );
		while ( cursor.next( ) )
		{
			// The starting level is 0 on the first row of the result, 1 on the first row of a
			// region and 2 otherwise. The ending level marks last rows the same way, so East's
			// three rows read 02, 22, 21.
			rows.add( cursor.getValue( 1 ) + " " + cursor.getStartingGroupLevel( ) + cursor.getEndingGroupLevel( )
					+ " " + cursor.getAggregationValue( "sum" ) + " " + cursor.getAggregationValue( "count" )
					+ " " + cursor.getAggregationValue( "first" ) );
			assertEquals( 35.0 / 6, ( (Number) cursor.getAggregationValue( "ave" ) ).doubleValue( ), 1e-9 );
		}
		// Regions come East, North, West. In East, ascending amount gives avocado 4, banana 6,
		// apple 10, and FIRST follows that order, giving avocado rather than apple.
		assertEquals( Arrays.asList( "avocado 02 20.0 3 avocado", "banana 22 20.0 3 avocado",
				"apple 21 20.0 3 avocado", "apple 11 5.0 1 apple", "cherry 12 10.0 2 cherry",
				"apricot 20 10.0 2 cherry" ), rows );
	}

	@Test
	public void summaryQueryGivesOneRowPerInnermostGroup( ) throws Exception
	{
		TabularQuery query = query( true, region, name, id, product );
		// Groups by region and then by customer name, so the summary gives one row per region and
		// name pair.
		query.addGroupColumn( Arrays.<IGroupDefinition>asList( new GroupDefinition( region ),
				new GroupDefinition( name ) ) );
		// the inner MEDIAN reads amount through a fetcher; the outer SUM and COUNT stay direct
		query.addAggregation( Arrays.asList( aggregation( "regionSum", 1, AggregationFunction.SUM, amount ),
				aggregation( "sum", 2, AggregationFunction.SUM, amount ),
				aggregation( "count", 0, AggregationFunction.COUNT, amount ),
				aggregation( "median", 2, AggregationFunction.MEDIAN, amount ) ) );
		ITabularCursor cursor = LinkedDataModelQueryExecutor.executeFlatQuery( query );
		List<String> rows = new ArrayList<String>( );
		while ( cursor.next( ) )
		{
			rows.add( cursor.getValue( 0 ) + " " + cursor.getValue( 1 ) + cursor.getValue( 2 ) + " "
					+ cursor.getValue( 3 ) + " " + cursor.getStartingGroupLevel( ) + cursor.getEndingGroupLevel( ) + " "
					+ cursor.getAggregationValue( "regionSum" ) + " " + cursor.getAggregationValue( "sum" ) + " "
					+ cursor.getAggregationValue( "count" ) + " " + cursor.getAggregationValue( "median" ) );
		}
		// East Ann covers rows 0 and 2: its sum is 10 + 6 = 16 and its median (6 + 10) / 2 = 8,
		// and its product is apple, the first of the two rows. COUNT at level 0 gives 6 on every
		// line. East Ann starts the result (0) without closing East (2), and West Cid closes the
		// result (0).
		assertEquals( Arrays.asList( "East Ann1 apple 02 20.0 16.0 6 8.0", "East Bob2 avocado 21 20.0 4.0 6 4.0",
				"North Cid3 apple 11 5.0 5.0 6 5.0", "West Bob2 cherry 12 10.0 2.0 6 2.0",
				"West Cid3 apricot 20 10.0 8.0 6 8.0" ), rows );

		// Grouped on a node column alone, the rows are kept per region node: a leaf column takes
		// its value from the node's first row, and a formula column reads the group key, such a
		// value and the group's aggregation.
		final AggregationDefinition sum = aggregation( "sum", 1, AggregationFunction.SUM, amount );
		// A formula of type 5 whose inputs are region, product and the sum aggregation; evaluate
		// reads each input through getValueGetter.
		IFormula label = new BaseFormula( "label", 5,
				new ArrayList<IColumnMeta>( Arrays.asList( region, product ) ),
				new ArrayList<IAggregationDefinition>( Arrays.asList( sum ) ) ) {

			public Object evaluate( ) throws LinkedDataModelException
			{
				return getValueGetter( region ).get( ) + "/" + getValueGetter( product ).get( ) + "="
						+ getValueGetter( sum ).get( );
			}
		};
		query = query( true, region, product, new ColumnMeta( "label", 5, label ) );
		query.addGroupColumn( Arrays.<IGroupDefinition>asList( new GroupDefinition( region ) ) );
		query.addAggregation( Arrays.<IAggregationDefinition>asList( sum ) );
		// West's first row is apricot (row 3), so its product value is apricot, not cherry.
		assertEquals( Arrays.asList( Arrays.asList( "East", "apple", "East/apple=20.0" ),
				Arrays.asList( "North", "apple", "North/apple=5.0" ),
				Arrays.asList( "West", "apricot", "West/apricot=10.0" ) ),
				rows( LinkedDataModelQueryExecutor.executeFlatQuery( query ), 3 ) );
	}

	/**
	 * The viewing-time filter takes the summary path that regroups the filtered rows; a subquery
	 * at a group level needs that regrouping to keep the rows of each group.
	 */
	@Test
	public void subqueryRunsOverTheRowsOfEachGroup( ) throws Exception
	{
		TabularQuery outer = query( true, region );
		outer.addGroupColumn( Arrays.<IGroupDefinition>asList( new GroupDefinition( region ) ) );
		// Region NE North is given priority LAST, so it runs as the viewing-time filter.
		SelectorFilterDefinition notNorth = new SelectorFilterDefinition( region, FilterFunction.NE, "North" );
		notNorth.setPriority( IPrioritizable.Priority.LAST );
		outer.addFilters( Arrays.<IFilterDefinition>asList( notNorth ) );
		TabularQuery inner = query( false, product, amount );
		inner.addSorts( Arrays.<ISortDefinition>asList( new SortDefinition( amount, false ) ) );
		// Attached at group level 1, the inner query runs once per region over that region's
		// orders, sorted by amount descending.
		outer.addSubquery( new GroupLocator( 1 ), inner );
		ITabularCursor cursor = LinkedDataModelQueryExecutor.executeFlatQuery( outer );
		List<String> rows = new ArrayList<String>( );
		while ( cursor.next( ) )
		{
			// On each outer row, the subquery cursor is fetched by the inner query's id and
			// drained.
			rows.add( cursor.getValue( 0 ) + " "
					+ rows( (ITabularCursor) cursor.getSubqueryCursor( inner.getQueryId( ) ), 2 ) );
		}
		// The filter drops North; East's three orders come out in the order 10, 6, 4.
		assertEquals( Arrays.asList( "East [[apple, 10.0], [banana, 6.0], [avocado, 4.0]]",
				"West [[apricot, 8.0], [cherry, 2.0]]" ), rows );
	}

	@Test
	public void topAndBottomNFiltersKeepTheHighestAndLowestValues( ) throws Exception
	{
		TabularQuery top = query( false, product, amount );
		// TOP_N 2 keeps the amounts 10 and 8; the sort only orders the rows that are kept.
		top.addFilters( Arrays.<IFilterDefinition>asList(
				new SelectorFilterDefinition( amount, FilterFunction.TOP_N, 2 ) ) );
		top.addSorts( Arrays.<ISortDefinition>asList( new SortDefinition( amount, false ) ) );
		assertEquals( Arrays.asList( Arrays.asList( "apple", 10.0 ), Arrays.asList( "apricot", 8.0 ) ),
				rows( LinkedDataModelQueryExecutor.executeFlatQuery( top ), 2 ) );
		TabularQuery bottom = query( false, product, amount );
		// BOTTOM_N 2 keeps the amounts 2 and 4.
		bottom.addFilters( Arrays.<IFilterDefinition>asList(
				new SelectorFilterDefinition( amount, FilterFunction.BOTTOM_N, 2 ) ) );
		bottom.addSorts( Arrays.<ISortDefinition>asList( new SortDefinition( amount, true ) ) );
		assertEquals( Arrays.asList( Arrays.asList( "cherry", 2.0 ), Arrays.asList( "avocado", 4.0 ) ),
				rows( LinkedDataModelQueryExecutor.executeFlatQuery( bottom ), 2 ) );
	}

	/**
	 * In a detail query, a top-N filter on the group's aggregation, applied after grouping, keeps
	 * only the rows of the top group.
	 */
	@Test
	public void topNGroupFilterAfterGroupingKeepsTheTopGroupsRows( ) throws Exception
	{
		TabularQuery query = query( false, region, product );
		AggregationDefinition sum = aggregation( "sum", 1, AggregationFunction.SUM, amount );
		// The region sums are East 20, West 10 and North 5, so TOP_N 1 over the same sum that the
		// query adds keeps East.
		AggregationFilterDefinition top = new AggregationFilterDefinition( region, sum, FilterFunction.TOP_N, 1 );
		top.setPriority( IPrioritizable.Priority.LAST );
		GroupDefinition byRegion = new GroupDefinition( region );
		// The filter is set on the group definition, not on the query.
		byRegion.addFilter( top );
		query.addGroupColumn( Arrays.<IGroupDefinition>asList( byRegion ) );
		// Sorting by product ascending lists the three kept East rows as apple, avocado, banana.
		query.addSorts( Arrays.<ISortDefinition>asList( new SortDefinition( product, true ) ) );
		query.addAggregation( Arrays.<IAggregationDefinition>asList( sum ) );
		assertEquals( Arrays.asList( Arrays.asList( "East", "apple" ), Arrays.asList( "East", "avocado" ),
				Arrays.asList( "East", "banana" ) ), rows( LinkedDataModelQueryExecutor.executeFlatQuery( query ), 2 ) );
	}

	/**
	 * The formula over each region's sum is worked out when a region ends, while the grouping
	 * still runs: there it stops the query through the context, summary or detail.
	 */
	@Test
	public void stoppingARunningGroupedQueryRaisesQueryExecutionStopped( ) throws Exception
	{
		// Both the summary and the detail path must raise the same error.
		for ( boolean summary : new boolean[]{ true, false } )
		{
			final TabularQuery query = query( summary, region );
			query.addGroupColumn( Arrays.<IGroupDefinition>asList( new GroupDefinition( region ) ) );
			final AggregationDefinition sum = aggregation( "sum", 1, AggregationFunction.SUM, amount );
			// The formula has no column inputs, only the region sum; evaluate stops the query
			// through the query's own context before returning the sum.
			IFormula stopping = new BaseFormula( "stopping", 3, new ArrayList<IColumnMeta>( ),
					new ArrayList<IAggregationDefinition>( Arrays.asList( sum ) ) ) {

				public Object evaluate( ) throws LinkedDataModelException
				{
					( (LinkedDataModelQueryContext) query.getContext( ) ).stopQueryExecution( );
					return getValueGetter( sum ).get( );
				}
			};
			// The level 0 total has no data set and sums the formula column, so the formula runs
			// on each region's sum.
			query.addAggregation( Arrays.<IAggregationDefinition>asList( sum, new AggregationDefinition( "total",
					0, AggregationFunction.SUM, null, new ColumnMeta( "stopping", 3, stopping ) ) ) );
			try
			{
				LinkedDataModelQueryExecutor.executeFlatQuery( query );
				// The message names the mode that ran to the end without stopping.
				fail( "summary " + summary );
			}
			catch ( LinkedDataModelException e )
			{
				assertEquals( LinkedDataModelException.ErrorCode.QueryExecutionStopped, e.getExceptionErrorCode( ) );
			}
		}
	}

	/**
	 * Written to a document, an empty summary result still stores its overall aggregations, a
	 * maximum over no rows being null, with no value for the group level.
	 */
	@Test
	public void emptySummaryResultIsWrittenWithItsOverallAggregations( ) throws Exception
	{
		FolderArchiveWriter writer = new FolderArchiveWriter( folder.getRoot( ).getPath( ) );
		writer.initialize( );
		TabularQuery query = query( true, region );
		query.setContext( new LinkedDataModelQueryContext( writer ) );
		query.addGroupColumn( Arrays.<IGroupDefinition>asList( new GroupDefinition( region ) ) );
		// No order has region South, so the result has no rows.
		query.addFilters( Arrays.<IFilterDefinition>asList(
				new SelectorFilterDefinition( region, FilterFunction.EQ, "South" ) ) );
		// a running aggregation per detail row has its own slot in each saved row
		query.addAggregation( Arrays.asList( aggregation( "sum", 1, AggregationFunction.SUM, amount ),
				aggregation( "count", 0, AggregationFunction.COUNT, amount ),
				aggregation( "max", 0, AggregationFunction.MAX, amount ),
				aggregation( "running", 1, AggregationFunction.RUNNINGSUM, amount ) ) );
		ITabularCursor cursor = LinkedDataModelQueryExecutor.executeFlatQuery( query );
		assertFalse( cursor.next( ) );
		// The cursor is closed and the writer finished before a reader opens the same folder.
		cursor.close( );
		writer.finish( );
		// The same query object, with its id unchanged, runs again under a context that reads from
		// the folder.
		query.setContext( new LinkedDataModelQueryContext(
				new FolderArchiveReader( folder.getRoot( ).getPath( ) ) ) );
		cursor = LinkedDataModelQueryExecutor.executeFlatQuery( query );
		assertFalse( cursor.next( ) );
		// The level 0 count over no rows is 0, while the level 0 max is null.
		assertEquals( 0, cursor.getAggregationValue( "count" ) );
		assertNull( cursor.getAggregationValue( "sum" ) );
		assertNull( cursor.getAggregationValue( "max" ) );
	}
}
