/*
 * Builds a one-column in-memory data set, wraps it in a model and a QueryElementProvider, and
 * derives column metas from the date column at chosen time levels. Each derived column is grouped
 * and run as a flat query through LinkedDataModelQueryExecutor, and the cursor's values are
 * compared with the expected level numbers. Both tests follow the same order: build the source,
 * model and provider, then the columns, query, context and groups, and only then execute.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.timedimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.query.GroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.server.QueryElementProvider;
import com.obvivio.birt.data.linkeddatamodel.example.InMemoryColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.example.ModelBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

/**
 * A date column grouped at each time level.
 */
public class TimeDimensionTest
{
	@Test
	public void eachTimeLevelOfOneTimestamp( ) throws Exception
	{
		// Thursday 16 May 2019, 13:45:30; its weeks are numbered alike in US and ISO locales
		InMemoryColumnLoaderCreator source = new InMemoryColumnLoaderCreator( ).addDataSet( "events",
				new String[]{ "at" }, new String[0],
				new Object[]{ new GregorianCalendar( 2019, 4, 16, 13, 45, 30 ).getTime( ) } );
		// The model's data set and column names must match the in-memory source, because the
		// provider resolves "events::at" against both.
		ModelBuilder model = new ModelBuilder( ).dataSet( "events", false, new String[]{ "at" }, new int[]{ 6 } );
		QueryElementProvider provider = new QueryElementProvider( model.build( "time-levels", "m" ),
				model.columns( "events::at" ), source );
		ColumnDecorator[] levels = { ColumnDecorator.YEAR, ColumnDecorator.QUARTER, ColumnDecorator.MONTH,
				ColumnDecorator.DAYOFMONTH, ColumnDecorator.DAYOFWEEK, ColumnDecorator.DAYOFYEAR,
				ColumnDecorator.WEEKOFMONTH, ColumnDecorator.WEEKOFYEAR, ColumnDecorator.HOUR,
				ColumnDecorator.MINUTE, ColumnDecorator.SECOND };
		List<IColumnMeta> columns = new ArrayList<IColumnMeta>( );
		List<IGroupDefinition> groups = new ArrayList<IGroupDefinition>( );
		// Every level gets its own column meta over the same source column and a group on it, so
		// the single source row yields exactly one grouped row.
		for ( ColumnDecorator level : levels )
		{
			IColumnMeta column = provider.createColumnMeta( model.column( "events::at" ), level );
			columns.add( column );
			groups.add( new GroupDefinition( column ) );
		}
		TabularQuery query = new TabularQuery( "time-levels", columns, provider.getLinks( ), true );
		query.setContext( new LinkedDataModelQueryContext( ) );
		query.addGroupColumn( groups );
		ITabularCursor cursor = LinkedDataModelQueryExecutor.executeFlatQuery( query );

		// Calendar months are zero-based, so month 4 is May, giving quarter 2 and month 5; 16 May
		// 2019 falls in the third Sunday-started week of May.
		cursor.next( );
		List<Object> values = new ArrayList<Object>( );
		for ( int i = 0; i < levels.length; i++ )
			values.add( cursor.getValue( i ) );
		// day 31 + 28 + 31 + 30 + 16 of the year, Thursday is day 5 from Sunday
		assertEquals( Arrays.<Object>asList( 2019, 2, 5, 16, 5, 136, 3, 20, 13, 45, 30 ), values );
		// A second row would mean some level split the lone timestamp into extra groups.
		assertFalse( cursor.next( ) );
	}

	@Test
	public void hourZeroIsAValueAndANullDateIsNull( ) throws Exception
	{
		// Month 0 is January and month 1 is February, so the rows are midnight on 1 January, a
		// null, and 29 February 2024 at 9:45.
		InMemoryColumnLoaderCreator source = new InMemoryColumnLoaderCreator( ).addDataSet( "visits",
				new String[]{ "at" }, new String[0],
				new Object[]{ new GregorianCalendar( 2024, 0, 1, 0, 0, 0 ).getTime( ) },
				new Object[]{ null },
				new Object[]{ new GregorianCalendar( 2024, 1, 29, 9, 45, 0 ).getTime( ) } );
		ModelBuilder model = new ModelBuilder( ).dataSet( "visits", false, new String[]{ "at" }, new int[]{ 6 } );
		QueryElementProvider provider = new QueryElementProvider( model.build( "time-hour", "m" ),
				model.columns( "visits::at" ), source );
		IColumnMeta hour = provider.createColumnMeta( model.column( "visits::at" ), ColumnDecorator.HOUR );
		TabularQuery query = new TabularQuery( "time-hour", new ArrayList<IColumnMeta>( Arrays.asList( hour ) ),
				provider.getLinks( ), true );
		query.setContext( new LinkedDataModelQueryContext( ) );
		query.addGroupColumn( Arrays.<IGroupDefinition>asList( new GroupDefinition( hour ) ) );
		ITabularCursor cursor = LinkedDataModelQueryExecutor.executeFlatQuery( query );
		List<Object> values = new ArrayList<Object>( );
		while ( cursor.next( ) )
			values.add( cursor.getValue( 0 ) );
		// The null date forms its own group and comes first, while midnight gives hour 0 as a real
		// value rather than merging with the null.
		assertEquals( Arrays.<Object>asList( null, 0, 9 ), values );
	}
}
