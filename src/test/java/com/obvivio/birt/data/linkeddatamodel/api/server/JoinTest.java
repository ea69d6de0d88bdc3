/*
 * Tests of joins that a caller sets up in the model, checked by rendering the query rows as
 * strings. The rows helper runs a flat tabular query over the given links, sorted ascending on one
 * column, and joins each row's values with spaces. The self-join test builds the model by hand:
 * two aliases of one staff data set, with employee.boss linked to manager.id. The pre-join test
 * builds the same orders-to-customers model as persisted and as not persisted. It checks that only
 * the persisted one is prepared as a pre-join and that both give identical rows.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILink;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.SortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.example.InMemoryColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.example.ModelBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * Joins a caller sets up in the model: a self-join through two aliases of one data set, and the
 * N-to-1 pre-join of persisted data sets.
 */
public class JoinTest
{
	/**
	 * The sort column is passed separately from the printed columns; the callers here sort on
	 * their first printed column. Row values are read by position in the column list, so a row
	 * renders as, for example, "Cy Bob".
	 */
	private static List<String> rows( List<ILink> links, IColumnMeta sort, IColumnMeta... columns )
			throws Exception
	{
		TabularQuery query = new TabularQuery( "join", new ArrayList<IColumnMeta>( Arrays.asList( columns ) ),
				links, false );
		query.setContext( new LinkedDataModelQueryContext( ) );
		// The expected lists are in ascending order of the sort column (names Ann to Di, amounts
		// 3.0 to 10.0), which is what the true flag gives here.
		query.addSorts( Arrays.<ISortDefinition>asList( new SortDefinition( sort, true ) ) );
		ITabularCursor cursor = LinkedDataModelQueryExecutor.executeFlatQuery( query );
		List<String> result = new ArrayList<String>( );
		while ( cursor.next( ) )
		{
			String row = "";
			for ( int i = 0; i < columns.length; i++ )
				row += ( i == 0 ? "" : " " ) + cursor.getValue( i );
			result.add( row );
		}
		return result;
	}

	@Test
	public void selfJoinThroughTwoAliases( ) throws Exception
	{
		// Ann's boss is herself (boss 1 is id 1), so she also appears as her own manager in the
		// result.
		InMemoryColumnLoaderCreator source = new InMemoryColumnLoaderCreator( ).addDataSet( "staff",
				new String[]{ "id", "name", "boss" }, new String[0],
				new Object[]{ 1, "Ann", 1 }, new Object[]{ 2, "Bob", 1 },
				new Object[]{ 3, "Cy", 2 }, new Object[]{ 4, "Di", 2 } );
		DataSetDefinition staff = new DataSetDefinition( "staff", false );
		// The integer is the column's data type: 2 for integer, 5 for string.
		ColumnDefinition id = new ColumnDefinition( "id", staff, 2 );
		ColumnDefinition name = new ColumnDefinition( "name", staff, 5 );
		ColumnDefinition boss = new ColumnDefinition( "boss", staff, 2 );
		// Two aliases over the same staff data set. Each exposes only the columns added to it, so
		// one physical table plays both sides of the join.
		AliasDataSetDefinition employee = new AliasDataSetDefinition( "employee", staff );
		AliasDataSetDefinition manager = new AliasDataSetDefinition( "manager", staff );
		AliasColumnDefinition employeeName = new AliasColumnDefinition( employee, name );
		AliasColumnDefinition employeeBoss = new AliasColumnDefinition( employee, boss );
		AliasColumnDefinition managerId = new AliasColumnDefinition( manager, id );
		AliasColumnDefinition managerName = new AliasColumnDefinition( manager, name );
		employee.addColumn( employeeName );
		employee.addColumn( employeeBoss );
		manager.addColumn( managerId );
		manager.addColumn( managerName );
		LinkedDataModel model = new LinkedDataModel( "join-alias", "m",
				new HashSet<IAliasDataSetDefinition>( Arrays.asList( employee, manager ) ),
				new HashSet<ILinkDefinition>( Arrays.asList( new LinkDefinition( employeeBoss, managerId ) ) ) );
		// Only the two name columns are passed as used; the boss and id columns reach the query
		// solely through the link.
		QueryElementProvider provider = new QueryElementProvider( model,
				new HashSet<IAliasColumnDefinition>( Arrays.asList( employeeName, managerName ) ), source );

		IColumnMeta employeeNameMeta = provider.createColumnMeta( employeeName );
		// Each employee's boss value is matched to a manager id. For example, Cy's boss 2 matches
		// Bob's id 2, which gives "Cy Bob".
		assertEquals( Arrays.asList( "Ann Ann", "Bob Ann", "Cy Bob", "Di Bob" ), rows( provider.getLinks( ),
				employeeNameMeta, employeeNameMeta, provider.createColumnMeta( managerName ) ) );
	}

	@Test
	public void preJoinOfPersistedDataSetsGivesThePlainJoinRows( ) throws Exception
	{
		// Region is a node column of customers, so its rows are stably sorted to East Bob, West
		// Ann, West Cy. Orders has no node columns and keeps its order.
		InMemoryColumnLoaderCreator source = new InMemoryColumnLoaderCreator( )
				.addDataSet( "orders", new String[]{ "customer", "amount" }, new String[0],
						new Object[]{ 2, 4.5 }, new Object[]{ 1, 10.0 }, new Object[]{ 3, 8.0 },
						new Object[]{ 1, 3.0 } )
				.addDataSet( "customers", new String[]{ "region", "id", "name" }, new String[]{ "region" },
						new Object[]{ "West", 1, "Ann" }, new Object[]{ "East", 2, "Bob" },
						new Object[]{ "West", 3, "Cy" } );
		// Each order's amount, followed by its customer's region and name, ascending by amount.
		// For example, 3.0 belongs to customer 1, Ann in the West.
		List<String> expected = Arrays.asList( "3.0 West Ann", "4.5 East Bob", "8.0 West Cy", "10.0 West Ann" );
		for ( boolean persist : new boolean[]{ true, false } )
		{
			ModelBuilder b = new ModelBuilder( )
					.dataSet( "orders", persist, new String[]{ "customer", "amount" }, new int[]{ 2, 3 } )
					.dataSet( "customers", persist, new String[]{ "region", "id", "name" }, new int[]{ 5, 2, 5 } )
					.link( "orders::customer", "customers::id" );
			LinkedDataModelCache cache = new LinkedDataModelCache( );
			IPreparedLinkedDataSet prepared = cache.prepare( b.build( "join-prejoin", "m" ),
					b.columns( "orders::amount", "customers::region", "customers::name" ), source );
			// Only the persisted model is prepared as a pre-join; the non-persisted one takes
			// another path, yet both must give the expected rows.
			assertEquals( persist, prepared instanceof PreparedLinkedDataSetForPreJoin );
			IColumnMeta amount = prepared.createColumnMeta( b.column( "orders::amount" ) );
			assertEquals( expected, rows( prepared.getLinks( ), amount, amount,
					prepared.createColumnMeta( b.column( "customers::region" ) ),
					prepared.createColumnMeta( b.column( "customers::name" ) ) ) );
			// Each pass uses its own cache and releases it before the next pass.
			cache.release( );
		}
	}
}
