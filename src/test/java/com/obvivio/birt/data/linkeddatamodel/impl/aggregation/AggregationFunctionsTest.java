/*
 * Checks the results of the less common aggregation functions through full query runs over an
 * in-memory flows data set grouped by its g column. The first test adds sixteen level 1
 * aggregations and reads the per-row ones on each row of group a. It then reads the per-group ones
 * on the last row of a and on the first rows of b and c. The second test shows that null group
 * keys, values and weights are left out of COUNT and WEIGHTEDAVE, on a column and on a formula
 * alike.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import static org.junit.Assert.assertEquals;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.BaseFormula;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants.AggregationFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.GroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.server.QueryElementProvider;
import com.obvivio.birt.data.linkeddatamodel.example.InMemoryColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.example.ModelBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The aggregation functions beyond sum, count, first and average, in one grouped query over three
 * series of cash flows: a = -100, 39, 59, 55, 20; b = -100, 60, 60; c = -120000, 39000, 30000,
 * 21000, 37000, 46000.
 */
public class AggregationFunctionsTest
{
	/**
	 * Tolerance for floating results, whose expected values are given to five decimals.
	 */
	private static final double DELTA = 1e-5;

	@Test
	public void eachFunctionFamilyOverAGroupedQuery( ) throws Exception
	{
		// Only g is a node column; v holds the cash flows, t a text tag and w a weight.
		InMemoryColumnLoaderCreator source = new InMemoryColumnLoaderCreator( ).addDataSet( "flows",
				new String[]{ "g", "v", "t", "w" }, new String[]{ "g" },
				new Object[]{ "a", -100.0, "x", 1.0 }, new Object[]{ "a", 39.0, "y", 2.0 },
				new Object[]{ "a", 59.0, "x", 1.0 }, new Object[]{ "a", 55.0, "z", 0.0 },
				new Object[]{ "a", 20.0, "y", 1.0 },
				new Object[]{ "b", -100.0, "x", 1.0 }, new Object[]{ "b", 60.0, "x", 1.0 },
				new Object[]{ "b", 60.0, "x", 1.0 },
				new Object[]{ "c", -120000.0, "x", 1.0 }, new Object[]{ "c", 39000.0, "x", 1.0 },
				new Object[]{ "c", 30000.0, "x", 1.0 }, new Object[]{ "c", 21000.0, "x", 1.0 },
				new Object[]{ "c", 37000.0, "x", 1.0 }, new Object[]{ "c", 46000.0, "x", 1.0 } );
		// The types are string, double, string, double, and the data set is built with persist set
		// to false.
		ModelBuilder model = new ModelBuilder( ).dataSet( "flows", false,
				new String[]{ "g", "v", "t", "w" }, new int[]{ 5, 3, 5, 3 } );
		QueryElementProvider provider = new QueryElementProvider( model.build( "aggregation-functions", "m" ),
				model.columns( "flows::g", "flows::v", "flows::t", "flows::w" ), source );
		IColumnMeta g = provider.createColumnMeta( model.column( "flows::g" ) );
		IColumnMeta v = provider.createColumnMeta( model.column( "flows::v" ) );
		IColumnMeta t = provider.createColumnMeta( model.column( "flows::t" ) );
		IColumnMeta w = provider.createColumnMeta( model.column( "flows::w" ) );

		// A detail query (false) over g and v, so the cursor visits every row, the five of group a
		// first.
		TabularQuery query = new TabularQuery( "functions", new ArrayList<IColumnMeta>( Arrays.asList( g, v ) ),
				provider.getLinks( ), false );
		query.setContext( new LinkedDataModelQueryContext( ) );
		query.addGroupColumn( Arrays.<IGroupDefinition>asList( new GroupDefinition( g ) ) );
		// Extra arguments follow the target column: 0.3 for the percentile, 3 for the quartile,
		// the rate 0.1 for NPV, two rates for MIRR, a separator for CONCATENATE and the weight
		// column w for WEIGHTEDAVE.
		query.addAggregation( Arrays.<IAggregationDefinition>asList(
				aggregation( "rank", AggregationFunction.RANK, v ),
				aggregation( "percentRank", AggregationFunction.PERCENTRANK, v ),
				aggregation( "runningSum", AggregationFunction.RUNNINGSUM, v ),
				aggregation( "percentile", AggregationFunction.PERCENTILE, v, 0.3 ),
				aggregation( "quartile", AggregationFunction.QUARTILE, v, 3 ),
				aggregation( "median", AggregationFunction.MEDIAN, v ),
				aggregation( "mode", AggregationFunction.MODE, v ),
				aggregation( "stddev", AggregationFunction.STDDEV, v ),
				aggregation( "variance", AggregationFunction.VARIANCE, v ),
				aggregation( "npv", AggregationFunction.NPV, v, 0.1 ),
				aggregation( "irr", AggregationFunction.IRR, v ),
				aggregation( "mirr", AggregationFunction.MIRR, v, 0.1, 0.12 ),
				aggregation( "concatenate", AggregationFunction.CONCATENATE, t, "-" ),
				aggregation( "distinct", AggregationFunction.CONCATENATE, t, ",", 100, "false" ),
				aggregation( "countDistinct", AggregationFunction.COUNTDISTINCT, t ),
				aggregation( "weightedAve", AggregationFunction.WEIGHTEDAVE, v, w ) ) );
		ITabularCursor cursor = LinkedDataModelQueryExecutor.executeFlatQuery( query );

		// group a, row by row: ranks, positions in sorted order over 4, running total
		List<String> running = new ArrayList<String>( );
		// Steps through the five rows of group a, so the reads after the loop happen on a's last
		// row.
		for ( int i = 0; i < 5; i++ )
		{
			cursor.next( );
			running.add( cursor.getValue( 1 ) + " " + cursor.getAggregationValue( "rank" ) + " "
					+ cursor.getAggregationValue( "percentRank" ) + " "
					+ cursor.getAggregationValue( "runningSum" ) );
		}
		// RANK counts up from the smallest value: -100 is 1 and 59 is 5. PERCENTRANK is (rank - 1)
		// / 4, so 39, at rank 3, gives 0.5.
		assertEquals( Arrays.asList( "-100.0 1 0.0 -100.0", "39.0 3 0.5 -61.0", "59.0 5 1.0 -2.0",
				"55.0 4 0.75 53.0", "20.0 2 0.25 73.0" ), running );
		// sorted -100, 20, 39, 55, 59: rank 0.3 * 4 + 1 = 2.2 lies 0.2 of the way from 20 to 39
		assertEquals( 23.8, value( cursor, "percentile" ), DELTA );
		// Quartile 3 is the 0.75 point: 0.75 * 4 + 1 = 4 lands exactly on the fourth sorted value,
		// 55; the median is the third, 39.
		assertEquals( 55.0, value( cursor, "quartile" ), DELTA );
		assertEquals( 39.0, value( cursor, "median" ), DELTA );
		// sample variance (5 * 18427 - 73 * 73) / (5 * 4)
		assertEquals( 4340.3, value( cursor, "variance" ), DELTA );
		// The standard deviation is the square root of the variance 4340.3.
		assertEquals( 65.88095, value( cursor, "stddev" ), DELTA );
		// IRR is the rate at which the discounted flows of a sum to zero.
		assertEquals( 0.28095, value( cursor, "irr" ), DELTA );
		// CONCATENATE joins t in row order with "-"; with the extra arguments, distinct lists each
		// tag once, giving x,y,z.
		assertEquals( "x-y-x-z-y x,y,z", cursor.getAggregationValue( "concatenate" ) + " "
				+ cursor.getAggregationValue( "distinct" ) );
		assertEquals( 3, ( (Number) cursor.getAggregationValue( "countDistinct" ) ).intValue( ) );
		// (-100 * 1 + 39 * 2 + 59 * 1 + 55 * 0 + 20 * 1) / 5, on v that the MEDIAN reads too
		assertEquals( 11.4, value( cursor, "weightedAve" ), DELTA );

		// One step moves to b's first row, where b's group values are read; 60 occurs twice there,
		// so MODE gives 60.
		cursor.next( );
		assertEquals( 60.0, value( cursor, "mode" ), DELTA );
		// -100 / 1.1 + 60 / 1.1^2 + 60 / 1.1^3
		assertEquals( 3.75657, value( cursor, "npv" ), DELTA );
		assertEquals( 0.13066, value( cursor, "irr" ), DELTA );

		// Skips the rest of b until g reads c; this relies on the groups coming in the order a, b,
		// c.
		while ( !"c".equals( cursor.getValue( 0 ) ) )
			cursor.next( );
		// MIRR over c's flows with the two rates 0.1 and 0.12.
		assertEquals( 0.12609, value( cursor, "mirr" ), DELTA );
	}

	/**
	 * Null values count for nothing: a null group key counts no rows, and a row whose value or
	 * weight is null is left out of the weighted average, on a column and on a formula of it.
	 */
	@Test
	public void nullsAreLeftOutOfCountAndWeightedAve( ) throws Exception
	{
		// The first row has a null g; in group a, one row has a null v and another a null w.
		InMemoryColumnLoaderCreator source = new InMemoryColumnLoaderCreator( ).addDataSet( "flows",
				new String[]{ "g", "v", "w" }, new String[]{ "g" }, new Object[]{ null, 1.0, 1.0 },
				new Object[]{ "a", 10.0, 1.0 }, new Object[]{ "a", null, 2.0 },
				new Object[]{ "a", 20.0, null }, new Object[]{ "a", 30.0, 3.0 } );
		ModelBuilder model = new ModelBuilder( ).dataSet( "flows", false, new String[]{ "g", "v", "w" },
				new int[]{ 5, 3, 3 } );
		QueryElementProvider provider = new QueryElementProvider( model.build( "aggregation-nulls", "m" ),
				model.columns( "flows::g", "flows::v", "flows::w" ), source );
		IColumnMeta g = provider.createColumnMeta( model.column( "flows::g" ) );
		final IColumnMeta v = provider.createColumnMeta( model.column( "flows::v" ) );
		IColumnMeta w = provider.createColumnMeta( model.column( "flows::w" ) );
		// A formula column of type 3 that returns v as it is, so its nulls fall on the same rows
		// as v's.
		IColumnMeta formula = new ColumnMeta( "formula", 3, new BaseFormula( "formula", 3,
				new ArrayList<IColumnMeta>( Arrays.asList( v ) ), new ArrayList<IAggregationDefinition>( ) ) {

			public Object evaluate( ) throws LinkedDataModelException
			{
				return getValueGetter( v ).get( );
			}
		} );

		// A summary query, giving one row per g group.
		TabularQuery query = new TabularQuery( "nulls", new ArrayList<IColumnMeta>( Arrays.asList( g ) ),
				provider.getLinks( ), true );
		query.setContext( new LinkedDataModelQueryContext( ) );
		query.addGroupColumn( Arrays.<IGroupDefinition>asList( new GroupDefinition( g ) ) );
		// COUNT targets the group column g itself, so the null group counts 0.
		query.addAggregation( Arrays.<IAggregationDefinition>asList(
				aggregation( "count", AggregationFunction.COUNT, g ),
				aggregation( "weightedAve", AggregationFunction.WEIGHTEDAVE, v, w ),
				aggregation( "formulaWeightedAve", AggregationFunction.WEIGHTEDAVE, formula, w ) ) );
		ITabularCursor cursor = LinkedDataModelQueryExecutor.executeFlatQuery( query );
		List<String> rows = new ArrayList<String>( );
		// The null group's one row has v 1.0 and w 1.0, so its weighted average is 1.0 although
		// its count is 0. Group a counts its four rows.
		while ( cursor.next( ) )
			rows.add( cursor.getValue( 0 ) + " " + cursor.getAggregationValue( "count" ) + " "
					+ cursor.getAggregationValue( "weightedAve" ) + " "
					+ cursor.getAggregationValue( "formulaWeightedAve" ) );
		// a: (10 * 1 + 30 * 3) / (1 + 3)
		assertEquals( Arrays.asList( "null 0 1.0 1.0", "a 4 25.0 25.0" ), rows );
	}

	private static AggregationDefinition aggregation( String name, AggregationFunction function,
			IColumnMeta target, Object... arguments ) throws Exception
	{
		// Every aggregation here is per g group (level 1); an empty argument list is passed on as
		// null.
		return new AggregationDefinition( name, 1, function, target.getDataSet( ), target,
				arguments.length == 0 ? null : arguments );
	}

	private static double value( ITabularCursor cursor, String name ) throws Exception
	{
		// Aggregation values come back as Number and are read as double for the comparisons.
		return ( (Number) cursor.getAggregationValue( name ) ).doubleValue( );
	}
}
