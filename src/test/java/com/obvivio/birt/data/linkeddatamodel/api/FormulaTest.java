/*
 * Each test builds a small in-memory model, runs a query through LinkedDataModelQueryExecutor and
 * compares its rows, each rendered as one space-joined string. setUp builds one items data set of
 * five rows over two regions, which the first three tests share; the composite test builds its own
 * model of two data sets. The static counter gives every model, query and formula a new name.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import static org.junit.Assert.assertEquals;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants.AggregationFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.GroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition.FilterFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILink;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.SortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.server.AliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.AliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.DataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModel;
import com.obvivio.birt.data.linkeddatamodel.api.server.QueryElementProvider;
import com.obvivio.birt.data.linkeddatamodel.example.InMemoryColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.example.ModelBuilder;
import com.obvivio.birt.data.linkeddatamodel.impl.SelectorFilterDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;

/**
 * Formula columns: a caller's BaseFormula in output, filter and sort; ConditionalFormula as an
 * aggregation target; a persisted formula column; composite columns as a two-key link.
 */
public class FormulaTest
{
	/**
	 * Static, so each model, query and formula name made in one run gets a number no other has.
	 */
	private static int count;
	private QueryElementProvider provider;
	/**
	 * Column metas of the items data set, made again by setUp before each test.
	 */
	private IColumnMeta region, item, price, qty;

	/**
	 * A formula of the values of its columns.
	 */
	private static class Calc extends BaseFormula
	{
		/**
		 * Takes the referred columns' values in the order the columns were passed to the
		 * constructor.
		 */
		private Function<Object[], Object> function;

		Calc( int dataType, Function<Object[], Object> function, IColumnMeta... columns )
				throws LinkedDataModelException
		{
			// The formula refers to columns only, so its list of aggregations is empty.
			super( "calc" + count++, dataType, new ArrayList<IColumnMeta>( Arrays.asList( columns ) ),
					new ArrayList<IAggregationDefinition>( ) );
			this.function = function;
		}

		public Object evaluate( ) throws LinkedDataModelException
		{
			// Values are read again on each call and handed to the function as one array.
			Object[] values = new Object[referredColumn.size( )];
			for ( int i = 0; i < values.length; i++ )
				values[i] = getValueGetter( referredColumn.get( i ) ).get( );
			return function.apply( values );
		}
	}

	@Before
	public void setUp( ) throws Exception
	{
		// East holds three items and West two; the totals and sums expected below are worked from
		// these rows.
		InMemoryColumnLoaderCreator source = new InMemoryColumnLoaderCreator( ).addDataSet( "items",
				new String[]{ "region", "item", "price", "qty" }, new String[]{ "region" },
				new Object[]{ "East", "pen", 2.0, 5 }, new Object[]{ "East", "ink", 7.0, 1 },
				new Object[]{ "East", "pad", 3.0, 4 }, new Object[]{ "West", "cap", 9.0, 2 },
				new Object[]{ "West", "box", 4.0, 1 } );
		ModelBuilder model = new ModelBuilder( ).dataSet( "items", false,
				new String[]{ "region", "item", "price", "qty" }, new int[]{ 5, 5, 3, 2 } );
		// The counter gives each test's model a new name.
		provider = new QueryElementProvider( model.build( "formula" + count++, "m" ),
				model.columns( "items::region", "items::item", "items::price", "items::qty" ), source );
		region = provider.createColumnMeta( model.column( "items::region" ) );
		item = provider.createColumnMeta( model.column( "items::item" ) );
		price = provider.createColumnMeta( model.column( "items::price" ) );
		qty = provider.createColumnMeta( model.column( "items::qty" ) );
	}

	/**
	 * The summary flag is handed to the query, and each query gets a new context.
	 */
	private static TabularQuery query( boolean summary, List<ILink> links, IColumnMeta... columns )
	{
		TabularQuery query = new TabularQuery( "formula" + count++,
				new ArrayList<IColumnMeta>( Arrays.asList( columns ) ), links, summary );
		query.setContext( new LinkedDataModelQueryContext( ) );
		return query;
	}

	/**
	 * Each row is the output columns followed by the named aggregations, joined by single spaces;
	 * a null value prints as null.
	 */
	private static List<String> rows( ITabularCursor cursor, String... aggregations ) throws Exception
	{
		List<String> result = new ArrayList<String>( );
		while ( cursor.next( ) )
		{
			String row = "";
			for ( int i = 0; i < cursor.getColumnMeta( ).length; i++ )
				row += ( i == 0 ? "" : " " ) + cursor.getValue( i );
			for ( String name : aggregations )
				row += " " + cursor.getAggregationValue( name );
			result.add( row );
		}
		return result;
	}

	@Test
	public void formulaColumnInOutputFilterAndSort( ) throws Exception
	{
		// The casts rely on price holding a Double and qty an Integer; the product is a double, so
		// it prints as 18.0.
		IColumnMeta total = new ColumnMeta( "total", 3,
				new Calc( 3, v -> (Double) v[0] * (Integer) v[1], price, qty ) );
		TabularQuery query = query( false, provider.getLinks( ), item, total );
		// GT 5.0 drops box (4.0), and the expected rows show that a sort flag of false gives
		// descending order.
		query.addFilters( Arrays.<IFilterDefinition>asList(
				new SelectorFilterDefinition( total, FilterFunction.GT, 5.0 ) ) );
		query.addSorts( Arrays.<ISortDefinition>asList( new SortDefinition( total, false ) ) );
		// totals: pen 10, ink 7, pad 12, cap 18, box 4
		assertEquals( Arrays.asList( "cap 18.0", "pad 12.0", "pen 10.0", "ink 7.0" ),
				rows( LinkedDataModelQueryExecutor.executeFlatQuery( query ) ) );
	}

	/**
	 * The condition keeps a row's price only when qty is above one: East keeps pen 2.0 and pad 3.0
	 * and drops ink (qty 1), giving 5.0; West keeps cap 9.0 and drops box, giving 9.0.
	 */
	@Test
	public void conditionalFormulaAsAggregationTarget( ) throws Exception
	{
		// the price of the rows that sell more than one
		IColumnMeta priceOfMany = new ColumnMeta( "priceOfMany", 3,
				new ConditionalFormula( price, new Calc( 1, v -> (Integer) v[0] > 1, qty ) ) );
		// A summary query grouped by region returns one row per region.
		TabularQuery query = query( true, provider.getLinks( ), region );
		query.addGroupColumn( Arrays.<IGroupDefinition>asList( new GroupDefinition( region ) ) );
		query.addAggregation( Arrays.<IAggregationDefinition>asList(
				new AggregationDefinition( "sum", 1, AggregationFunction.SUM, null, priceOfMany ) ) );
		assertEquals( Arrays.asList( "East 5.0", "West 9.0" ),
				rows( LinkedDataModelQueryExecutor.executeFlatQuery( query ), "sum" ) );
	}

	@Test
	public void persistedFormulaColumnGroupsRows( ) throws Exception
	{
		// Prices under 5 are cheap: pen 2, pad 3 and box 4, whose qty sums to 5+4+1 = 10; ink 7
		// and cap 9 are dear, giving 1+2 = 3.
		Calc band = new Calc( 5, v -> (Double) v[0] < 5 ? "cheap" : "dear", price );
		// a persisted formula takes the position of its column, as MultiKeyFormula does
		band.setPosition( price.getPosition( ) );
		// The band column lives on the price's data set and is marked to persist as a formula.
		IColumnMeta bandColumn = new ColumnMeta( price.getDataSet( ), "band", 5, band,
				ColumnDecorator.PERSIST_FORMULA );
		TabularQuery query = query( true, provider.getLinks( ), bandColumn );
		query.addGroupColumn( Arrays.<IGroupDefinition>asList( new GroupDefinition( bandColumn ) ) );
		// The sum is tied to qty's data set; its result prints as a double (10.0) although qty
		// holds integers.
		query.addAggregation( Arrays.<IAggregationDefinition>asList(
				new AggregationDefinition( "qty", 1, AggregationFunction.SUM, qty.getDataSet( ), qty ) ) );
		assertEquals( Arrays.asList( "cheap 10.0", "dear 3.0" ),
				rows( LinkedDataModelQueryExecutor.executeFlatQuery( query ), "qty" ) );
	}

	@Test
	public void compositeColumnsLinkOnTwoKeys( ) throws Exception
	{
		// Sales has no row for 2021 West, so goal 400 has no sale to join to and is left out of
		// the expected rows.
		InMemoryColumnLoaderCreator source = new InMemoryColumnLoaderCreator( )
				.addDataSet( "sales", new String[]{ "year", "region", "amount" }, new String[0],
						new Object[]{ 2020, "East", 10 }, new Object[]{ 2020, "West", 20 },
						new Object[]{ 2021, "East", 30 } )
				.addDataSet( "goals", new String[]{ "year", "region", "goal" }, new String[0],
						new Object[]{ 2020, "East", 100 }, new Object[]{ 2020, "West", 200 },
						new Object[]{ 2021, "East", 300 }, new Object[]{ 2021, "West", 400 } );
		AliasColumnDefinition[] sales = dataSet( "sales", "amount" );
		AliasColumnDefinition[] goals = dataSet( "goals", "goal" );
		// The model links the two alias data sets by a single link between their composite (year,
		// region) columns.
		LinkedDataModel model = new LinkedDataModel( "formula-composite", "m",
				new HashSet<IAliasDataSetDefinition>( Arrays.asList( sales[0].getDataSet( ), goals[0].getDataSet( ) ) ),
				new HashSet<ILinkDefinition>( Arrays.asList( new LinkDefinition( sales[2], goals[2] ) ) ) );
		// The query offers region and amount of sales and goal of goals; the composite columns are
		// used only by the link.
		QueryElementProvider composite = new QueryElementProvider( model,
				new HashSet<IAliasColumnDefinition>( Arrays.asList( sales[0], sales[1], goals[1] ) ), source );
		TabularQuery query = query( false, composite.getLinks( ), composite.createColumnMeta( sales[0] ),
				composite.createColumnMeta( sales[1] ), composite.createColumnMeta( goals[1] ) );
		// Each sale gets the goal of its own year and region; a link on region alone would give
		// East 10 both 100 and 300.
		assertEquals( Arrays.asList( "East 10 100", "West 20 200", "East 30 300" ),
				rows( LinkedDataModelQueryExecutor.executeFlatQuery( query ) ) );
	}

	/**
	 * A data set of year, region and the given value column: its region, value and the composite
	 * (year, region) alias columns.
	 */
	private static AliasColumnDefinition[] dataSet( String name, String value )
			throws LinkedDataModelException
	{
		DataSetDefinition dataSet = new DataSetDefinition( name, false );
		AliasDataSetDefinition alias = new AliasDataSetDefinition( name, dataSet );
		ColumnDefinition year = new ColumnDefinition( "year", dataSet, 2 );
		ColumnDefinition region = new ColumnDefinition( "region", dataSet, 5 );
		// Callers index the result as region 0, value 1 and composite 2, so this order must stay.
		AliasColumnDefinition[] result = { new AliasColumnDefinition( alias, region ),
				new AliasColumnDefinition( alias, new ColumnDefinition( value, dataSet, 2 ) ),
				new AliasColumnDefinition( alias,
						new ColumnDefinition( Arrays.<IColumnDefinition>asList( year, region ) ) ) };
		// Each alias column is registered with its alias data set, so the model can find it.
		for ( AliasColumnDefinition column : result )
			alias.addColumn( column );
		return result;
	}
}
