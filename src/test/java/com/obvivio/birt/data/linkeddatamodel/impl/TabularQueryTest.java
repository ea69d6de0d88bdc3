package com.obvivio.birt.data.linkeddatamodel.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants.AggregationFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.GroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition.FilterFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.SortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.server.QueryElementProvider;
import com.obvivio.birt.data.linkeddatamodel.example.InMemoryColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.example.ModelBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Tabular queries through LinkedDataModelQueryExecutor on a model of orders linked to customers.
 */
public class TabularQueryTest
{
	private static int modelCount;
	private static int queryCount;
	private QueryElementProvider provider;
	private IColumnMeta region, product, amount, name;

	@Before
	public void setUp( ) throws Exception
	{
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
		ModelBuilder model = new ModelBuilder( )
				.dataSet( "orders", true, new String[]{ "region", "customer", "product", "amount" },
						new int[]{ 5, 2, 5, 3 } )
				.dataSet( "customers", true, new String[]{ "id", "name" }, new int[]{ 2, 5 } )
				.link( "orders::customer", "customers::id" );
		provider = new QueryElementProvider( model.build( "tabular" + modelCount++, "model" ),
				model.columns( "orders::region", "orders::customer", "orders::product",
						"orders::amount", "customers::id", "customers::name" ),
				source );
		region = provider.createColumnMeta( model.column( "orders::region" ) );
		product = provider.createColumnMeta( model.column( "orders::product" ) );
		amount = provider.createColumnMeta( model.column( "orders::amount" ) );
		name = provider.createColumnMeta( model.column( "customers::name" ) );
	}

	private TabularQuery query( boolean summary, IColumnMeta... columns ) throws Exception
	{
		TabularQuery query = new TabularQuery( "q" + queryCount++, new ArrayList<IColumnMeta>( Arrays.asList( columns ) ),
				provider.getLinks( ), summary );
		query.setContext( new LinkedDataModelQueryContext( ) );
		return query;
	}

	private static List<List<Object>> rows( ITabularCursor cursor, int columns ) throws Exception
	{
		List<List<Object>> result = new ArrayList<List<Object>>( );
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
		TabularQuery query = query( false, region, product, amount, name );
		query.addFilters( Arrays.<IFilterDefinition>asList(
				new SelectorFilterDefinition( product, FilterFunction.LIKE, "a%" ),
				new SelectorFilterDefinition( name, FilterFunction.IN,
						new HashSet<Object>( Arrays.asList( "Ann", "Cid" ) ) ) ) );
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
		return new AggregationDefinition( name, level, function, target.getDataSet( ), target );
	}

	@Test
	public void groupedQueryGivesAggregationsAndGroupLevelsPerRow( ) throws Exception
	{
		TabularQuery query = query( false, region, product, amount );
		query.addGroupColumn( Arrays.<IGroupDefinition>asList( new GroupDefinition( region ) ) );
		query.addSorts( Arrays.<ISortDefinition>asList( new SortDefinition( amount, true ) ) );
		query.addAggregation( Arrays.asList( aggregation( "sum", 1, AggregationFunction.SUM, amount ),
				aggregation( "count", 1, AggregationFunction.COUNT, amount ),
				aggregation( "first", 1, AggregationFunction.FIRST, product ),
				aggregation( "ave", 0, AggregationFunction.AVE, amount ) ) );
		ITabularCursor cursor = LinkedDataModelQueryExecutor.executeFlatQuery( query );
		List<String> rows = new ArrayList<String>( );
		while ( cursor.next( ) )
		{
			rows.add( cursor.getValue( 1 ) + " " + cursor.getStartingGroupLevel( ) + cursor.getEndingGroupLevel( )
					+ " " + cursor.getAggregationValue( "sum" ) + " " + cursor.getAggregationValue( "count" )
					+ " " + cursor.getAggregationValue( "first" ) );
			assertEquals( 35.0 / 6, ( (Number) cursor.getAggregationValue( "ave" ) ).doubleValue( ), 1e-9 );
		}
		assertEquals( Arrays.asList( "avocado 02 20.0 3 avocado", "banana 22 20.0 3 avocado",
				"apple 21 20.0 3 avocado", "apple 11 5.0 1 apple", "cherry 12 10.0 2 cherry",
				"apricot 20 10.0 2 cherry" ), rows );
	}

	@Test
	public void summaryQueryGivesOneRowPerInnermostGroup( ) throws Exception
	{
		TabularQuery query = query( true, region, name );
		query.addGroupColumn( Arrays.<IGroupDefinition>asList( new GroupDefinition( region ),
				new GroupDefinition( name ) ) );
		query.addAggregation( Arrays.asList( aggregation( "regionSum", 1, AggregationFunction.SUM, amount ),
				aggregation( "sum", 2, AggregationFunction.SUM, amount ),
				aggregation( "count", 0, AggregationFunction.COUNT, amount ) ) );
		ITabularCursor cursor = LinkedDataModelQueryExecutor.executeFlatQuery( query );
		List<String> rows = new ArrayList<String>( );
		while ( cursor.next( ) )
		{
			rows.add( cursor.getValue( 0 ) + " " + cursor.getValue( 1 ) + " " + cursor.getStartingGroupLevel( )
					+ cursor.getEndingGroupLevel( ) + " " + cursor.getAggregationValue( "regionSum" ) + " "
					+ cursor.getAggregationValue( "sum" ) + " " + cursor.getAggregationValue( "count" ) );
		}
		assertEquals( Arrays.asList( "East Ann 02 20.0 16.0 6", "East Bob 21 20.0 4.0 6",
				"North Cid 11 5.0 5.0 6", "West Bob 12 10.0 2.0 6", "West Cid 20 10.0 8.0 6" ), rows );
	}
}
