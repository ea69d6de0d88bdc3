/*
 * A runnable walk-through of the API, printing its results to standard output. It describes orders
 * and customers twice: once as in-memory rows in the source and once as a model with the same data
 * set names, columns and types. The provider prepares the model and turns model columns into
 * column metas. Those metas, together with the provider's links, feed a flat query grouped by
 * region with sum aggregations, and then a crosstab with regions across and customer names down.
 * Each query gets its own context before it runs, and the provider is finished at the end.
 */
package com.obvivio.birt.data.linkeddatamodel.example;

import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants.AggregationFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.GroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.MultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.server.QueryElementProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A caller's first steps: a model of two linked data sets (orders and customers) from an in-memory
 * data source, one grouped tabular query and one multi-dimensional query, printed.
 */
public class Example
{
	public static void main( String[] args ) throws Exception
	{
		// The caller's part: its data, and the model that describes it (type 2 integer, 3 double,
		// 5 string).
		InMemoryColumnLoaderCreator source = new InMemoryColumnLoaderCreator( )
				.addDataSet( "orders", new String[]{ "region", "customer", "amount" },
						new String[]{ "region" },
						new Object[]{ "East", 1, 10.0 },
						new Object[]{ "West", 2, 4.5 },
						new Object[]{ "East", 2, 3.0 },
						new Object[]{ "West", 1, 7.5 },
						new Object[]{ "East", 1, 2.0 } )
				.addDataSet( "customers", new String[]{ "id", "name" }, new String[0],
						new Object[]{ 1, "Ann" }, new Object[]{ 2, "Bob" } );
		// The model mirrors the source's data set and column names. The link lets a query reach a
		// customer's name from an order's customer number.
		ModelBuilder model = new ModelBuilder( )
				.dataSet( "orders", false, new String[]{ "region", "customer", "amount" },
						new int[]{ 5, 2, 3 } )
				.dataSet( "customers", false, new String[]{ "id", "name" }, new int[]{ 2, 5 } )
				.link( "orders::customer", "customers::id" );

		// All five columns are declared as used, including the two link columns, though only three
		// are queried.
		QueryElementProvider provider = new QueryElementProvider( model.build( "example", "example" ),
				model.columns( "orders::region", "orders::customer", "orders::amount",
						"customers::id", "customers::name" ),
				source );
		IColumnMeta region = provider.createColumnMeta( model.column( "orders::region" ) );
		IColumnMeta amount = provider.createColumnMeta( model.column( "orders::amount" ) );
		IColumnMeta name = provider.createColumnMeta( model.column( "customers::name" ) );

		// Orders grouped by region, with the customer's name on each row.
		TabularQuery orders = new TabularQuery( "orders", Arrays.asList( region, name, amount ),
				provider.getLinks( ), false );
		// Rows are grouped by region, and regionTotal is printed on each row. The total
		// aggregation is defined here but is not read below.
		orders.addGroupColumn( Collections.<IGroupDefinition>singletonList( new GroupDefinition( region ) ) );
		orders.addAggregation( Arrays.<IAggregationDefinition>asList(
				new AggregationDefinition( "regionTotal", 1, AggregationFunction.SUM, null, amount ),
				new AggregationDefinition( "total", 0, AggregationFunction.SUM, null, amount ) ) );
		orders.setContext( new LinkedDataModelQueryContext( ) );
		ITabularCursor rows = LinkedDataModelQueryExecutor.executeFlatQuery( orders );
		while ( rows.next( ) )
		{
			System.out.println( rows.getValue( 0 ) + "\t" + rows.getValue( 1 ) + "\t"
					+ rows.getValue( 2 ) + "\tregion total " + rows.getAggregationValue( "regionTotal" ) );
		}
		// The cursor is closed before the second query runs.
		rows.close( );

		// Amounts by region (columns) and customer (rows).
		List<IAggregationDefinition> sums = Arrays.<IAggregationDefinition>asList(
				new AggregationDefinition( "sum", 1, 1, AggregationFunction.SUM, null, amount ) );
		// Region forms the column edge and name the row edge. For example, Ann's cells would be
		// East 10.0 + 2.0 = 12.0 and West 7.5.
		MultiDimensionalQuery crosstab = new MultiDimensionalQuery( "crosstab", provider.getLinks( ),
				Arrays.asList( region ), Arrays.asList( name ), sums, null );
		crosstab.setContext( new LinkedDataModelQueryContext( ) );
		IMultiDimensionalCursor cells = LinkedDataModelQueryExecutor.executeMultiDimensionalQuery( crosstab );
		// x walks the region columns and y walks the customer rows. A cell value is read at the
		// pair of positions where both cursors stand.
		IEdgeCursor x = cells.getXEdge( ), y = cells.getYEdge( );
		StringBuilder header = new StringBuilder( );
		while ( x.next( ) )
			header.append( "\t" ).append( x.getDimensionCursors( ).get( 0 ).getValue( 0 ) );
		System.out.println( header );
		while ( y.next( ) )
		{
			StringBuilder line = new StringBuilder( String.valueOf( y.getDimensionCursors( ).get( 0 ).getValue( 0 ) ) );
			// The x edge is rewound for each customer. Without this, the inner loop would print no
			// cells after the first row.
			x.beforeFirst( );
			while ( x.next( ) )
				line.append( "\t" ).append( cells.getValue( "sum" ) );
			System.out.println( line );
		}
		// Called once, after both queries are done with the provider's columns.
		provider.finish( );
	}
}
