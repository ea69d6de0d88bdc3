/*
 * Builds a sales model with a date column and runs a multi-dimensional query with year and month
 * on X, product on Y, and four summed aggregations that each carry a TimeFunction. Every cell is
 * compared against hand-worked totals. The end of the first test and all of the second call
 * TimeFunctionFactory directly to check which TimeMember values a trailing or periods-to-date
 * function yields for a given member, including across a leap day and a week split by the year
 * boundary.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import static org.junit.Assert.assertEquals;

import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants.AggregationFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.api.query.MultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.server.QueryElementProvider;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.ITimePeriod;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.TimeFunction;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.TimePeriodType;
import com.obvivio.birt.data.linkeddatamodel.example.InMemoryColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.example.ModelBuilder;

import com.ibm.icu.util.ULocale;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.TimeMember;
import com.obvivio.birt.data.linkeddatamodel.impl.timefunction.TimeFunctionFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

/**
 * Time-function aggregations (AggregationDefinition.setTimeFunction) through the multi-dimensional
 * query: x edge YEAR, MONTH of a date column, y edge a product, SUM of an amount.
 */
public class TimeFunctionTest
{
	private static Object[] row( String product, int year, int month, int day, double amount )
	{
		// GregorianCalendar months start at 0, so the month is lowered by one.
		return new Object[]{ product, new GregorianCalendar( year, month - 1, day ).getTime( ), amount };
	}

	private static ITimePeriod period( final TimePeriodType type, final int count,
			final boolean current )
	{
		return new ITimePeriod( ) {

			public int countOfUnit( )
			{
				return count;
			}

			public TimePeriodType getType( )
			{
				return type;
			}

			public boolean isCurrent( )
			{
				return current;
			}
		};
	}

	/**
	 * The levels 2 and 1 put the sum at the month and product cell, and the time function then
	 * decides which months' rows feed each cell.
	 */
	private static AggregationDefinition sum( String name, IColumnMeta amount, ITimePeriod base,
			ITimePeriod relative ) throws Exception
	{
		AggregationDefinition aggr = new AggregationDefinition( name, 2, 1, AggregationFunction.SUM,
				null, amount );
		TimeFunction function = new TimeFunction( );
		function.setBaseTimePeriod( base );
		function.setRelativeTimePeriod( relative );
		aggr.setTimeFunction( function );
		return aggr;
	}

	@Test
	public void timeFunctionsOverYearAndMonth( ) throws Exception
	{
		InMemoryColumnLoaderCreator source = new InMemoryColumnLoaderCreator( ).addDataSet( "sales",
				new String[]{ "product", "day", "amount" },
				new String[0],
				row( "A", 2014, 2, 10, 1 ),
				row( "A", 2014, 11, 10, 2 ),
				row( "A", 2015, 1, 15, 4 ),
				row( "A", 2015, 2, 20, 8 ),
				row( "A", 2015, 4, 3, 16 ),
				row( "B", 2014, 3, 5, 32 ),
				row( "B", 2014, 12, 20, 64 ),
				row( "B", 2015, 3, 10, 128 ),
				row( "B", 2015, 3, 25, 256 ) );
		ModelBuilder builder = new ModelBuilder( ).dataSet( "sales", true,
				new String[]{ "product", "day", "amount" }, new int[]{ 5, 6, 3 } );
		QueryElementProvider provider = new QueryElementProvider( builder.build( "timefn", "timefn" ),
				builder.columns( "sales::product", "sales::day", "sales::amount" ), source, false, true );
		IColumnMeta amount = provider.createColumnMeta( builder.column( "sales::amount" ) );
		List<IAggregationDefinition> aggrs = new ArrayList<IAggregationDefinition>( );
		// As the expected values show, a non-current YEAR period of 0 is the year to date and a
		// current one the whole year. MONTH -3 is the month and the two before it, and a relative
		// YEAR -1 shifts the base back a year.
		aggrs.add( sum( "ytd", amount, period( TimePeriodType.YEAR, 0, false ), null ) );
		aggrs.add( sum( "year", amount, period( TimePeriodType.YEAR, 0, true ), null ) );
		aggrs.add( sum( "trailing", amount, period( TimePeriodType.MONTH, -3, false ), null ) );
		aggrs.add( sum( "lastYtd", amount, period( TimePeriodType.YEAR, 0, false ),
				period( TimePeriodType.YEAR, -1, false ) ) );
		MultiDimensionalQuery query = new MultiDimensionalQuery( "q", provider.getLinks( ),
				Arrays.asList( provider.createColumnMeta( builder.column( "sales::day" ), ColumnDecorator.YEAR ),
						provider.createColumnMeta( builder.column( "sales::day" ), ColumnDecorator.MONTH ) ),
				Arrays.asList( provider.createColumnMeta( builder.column( "sales::product" ) ) ),
				aggrs, null );
		query.setContext( new LinkedDataModelQueryContext( ) );
		IMultiDimensionalCursor cursor = LinkedDataModelQueryExecutor.executeMultiDimensionalQuery( query );
		// Cells of A then B, months 2014-2, 2014-3, 2014-11, 2014-12, 2015-1 .. 2015-4; A has no
		// rows in 2014-3 and 2015-3, B none in 2014-2, 2014-11, 2015-1, 2015-2. By month, A has
		// 1 (2014-2), 2 (2014-11), 4, 8, 16 (2015-1, 2, 4); B 32 (2014-3), 64 (2014-12), 384 (2015-3).
		String[] expected = {
				"1 1 3 3 4 12 12 28 0 32 32 96 0 0 384 384",
				"3 3 3 3 28 28 28 28 96 96 96 96 384 384 384 384",
				// months m-2 .. m: e.g. 2015-1 holds 2014-11 .. 2015-1 = 2 + 4
				"1 1 2 2 6 12 12 24 0 32 0 64 64 64 384 384",
				// year-to-date of the same month a year before
				"0 0 0 0 0 1 1 1 0 0 0 0 0 0 32 32" };
		IEdgeCursor x = cursor.getXEdge( ), y = cursor.getYEdge( );
		// Products are the outer loop and months the inner, so each expected string lists A's
		// eight months and then B's eight. Every value must come back as a Number for the cast,
		// and ranges with no rows show 0.
		for ( int i = 0; i < aggrs.size( ); i++ )
		{
			StringBuilder actual = new StringBuilder( );
			y.beforeFirst( );
			while ( y.next( ) )
			{
				x.beforeFirst( );
				while ( x.next( ) )
					actual.append( " " ).append( ( (Number) cursor.getValue( aggrs.get( i ).getName( ) ) ).intValue( ) );
			}
			// The aggregation name labels a failing row. For example, ytd for A in 2015-2 is 4 + 8
			// = 12, and year for B in 2014 is 32 + 64 = 96.
			assertEquals( aggrs.get( i ).getName( ), expected[i], actual.substring( 1 ) );
		}
		// The provider is finished only after all cells have been read.
		provider.finish( );

		// -3 days on a day: it and the 2 before, across the leap day
		ColumnDecorator[] days = { ColumnDecorator.YEAR, ColumnDecorator.MONTH, ColumnDecorator.DAYOFMONTH };
		// A count of -3 yields the start day and the two days before it, newest first. Since 2024
		// is a leap year, March 1 steps back to February 29.
		assertEquals( Arrays.asList( new TimeMember( new int[]{ 2024, 3, 1 }, days ),
				new TimeMember( new int[]{ 2024, 2, 29 }, days ), new TimeMember( new int[]{ 2024, 2, 28 }, days ) ),
				TimeFunctionFactory.createTrailingFunction( ColumnDecorator.DAYOFMONTH, -3 )
						.getResult( new TimeMember( new int[]{ 2024, 3, 1 }, days ) ) );
	}

	@Test
	public void weekCutByYearStart( ) throws Exception
	{
		// In the US the week of 2014-12-28 .. 2015-01-03 is week 1: [2014, 1] up to December 31,
		// [2015, 1] from January 1, as the decorators encode the data. Two weeks from week 52
		// reach it.
		ULocale locale = ULocale.getDefault( );
		// Week numbering follows the default locale, so US rules are set here. The old default is
		// put back in the finally block so other tests are unaffected.
		ULocale.setDefault( ULocale.US );
		try
		{
			ColumnDecorator[] levels = { ColumnDecorator.YEAR, ColumnDecorator.WEEKOFYEAR };
			// Year to date of the split week's January part holds only that member, since nothing
			// of 2015 comes before it.
			assertEquals( Arrays.asList( new TimeMember( new int[]{ 2015, 1 }, levels ) ),
					TimeFunctionFactory.createPeriodsToDateFunction( ColumnDecorator.YEAR, false )
							.getResult( new TimeMember( new int[]{ 2015, 1 }, levels ) ) );
			// A positive count runs forward from the start: week 52, then both parts of the split
			// week, one per year.
			assertEquals( Arrays.asList( new TimeMember( new int[]{ 2014, 52 }, levels ),
					new TimeMember( new int[]{ 2014, 1 }, levels ),
					new TimeMember( new int[]{ 2015, 1 }, levels ) ),
					TimeFunctionFactory.createTrailingFunction( ColumnDecorator.WEEKOFYEAR, 2 )
							.getResult( new TimeMember( new int[]{ 2014, 52 }, levels ) ) );
		}
		finally
		{
			ULocale.setDefault( locale );
		}
	}
}
