/*
 * Runs a grouped tabular query with a per-region subquery and a multi-dimensional query while both
 * contexts wrap a FileArchiveWriter on a temporary file, and turns their cursors into strings. The
 * writer is then finished, the same query objects get contexts over a FileArchiveReader on that
 * file, and they must give back identical strings. The rows helper flattens the tabular cursor,
 * and the multi-dimensional side reuses the model, query and walk of MultiDimensionalQueryTest.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.document;

import static org.junit.Assert.assertEquals;

import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants.AggregationFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.GroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.GroupLocator;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.MultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.SortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.MultiDimensionalQueryTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.birt.core.archive.FileArchiveReader;
import org.eclipse.birt.core.archive.FileArchiveWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Results executed with a document writer in the context, then read back with a reader.
 */
public class SavedResultsTest
{
	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so the archive file
	 * never outlives the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder( );

	/**
	 * One line per row: its values, starting and ending group levels, the region sum, city count
	 * and total, and on the first row of a region the rows of the subquery over that region.
	 */
	private static List<String> rows( TabularQuery query ) throws Exception
	{
		List<String> result = new ArrayList<String>( );
		ITabularCursor cursor = LinkedDataModelQueryExecutor.executeFlatQuery( query );
		while ( cursor.next( ) )
		{
			String line = "";
			for ( int i = 0; i < 4; i++ )
				line += cursor.getValue( i ) + " ";
			// The two levels are joined with no space between them. Level 0 is the whole result, 1
			// a region, 2 a city and 3 a single row, so the first row reads 03 and SF, the last
			// row, reads 20.
			line += cursor.getStartingGroupLevel( ) + "" + cursor.getEndingGroupLevel( ) + " "
					+ cursor.getAggregationValue( "regionSum" ) + " " + cursor.getAggregationValue( "cityCount" )
					+ " " + cursor.getAggregationValue( "total" );
			// A starting level of 0 or 1 marks the first row of a region, where the subquery
			// attached at group level 1 is read. Its rows are that region's product and amount,
			// sorted ascending by amount.
			if ( cursor.getStartingGroupLevel( ) <= 1 )
			{
				ITabularCursor inner = (ITabularCursor) cursor.getSubqueryCursor( "byAmount" );
				while ( inner.next( ) )
					line += " [" + inner.getValue( 0 ) + " " + inner.getValue( 1 ) + "]";
				inner.close( );
			}
			result.add( line );
		}
		cursor.close( );
		return result;
	}

	@Test
	public void tabularAndMultiDimensionalResultsReadBackFromTheArchive( ) throws Exception
	{
		MultiDimensionalQueryTest model = new MultiDimensionalQueryTest( );
		model.setUp( );
		TabularQuery tabular = new TabularQuery( "tabular",
				new ArrayList<IColumnMeta>( Arrays.asList( model.region, model.city, model.product, model.amount ) ),
				model.provider.getLinks( ), false );
		tabular.addGroupColumn( Arrays.<IGroupDefinition>asList( new GroupDefinition( model.region ),
				new GroupDefinition( model.city ) ) );
		// The second argument is the group level. regionSum is taken per region (East 10+5+7+1 =
		// 23, West 14), cityCount per city (SF has 1 row), and total over all rows (37).
		tabular.addAggregation( Arrays.<IAggregationDefinition>asList(
				new AggregationDefinition( "regionSum", 1, AggregationFunction.SUM, null, model.amount ),
				new AggregationDefinition( "cityCount", 2, AggregationFunction.COUNT, null, model.amount ),
				new AggregationDefinition( "total", 0, AggregationFunction.SUM, null, model.amount ) ) );
		TabularQuery byAmount = new TabularQuery( "byAmount",
				new ArrayList<IColumnMeta>( Arrays.asList( model.product, model.amount ) ), model.provider.getLinks( ), false );
		byAmount.addSorts( Arrays.<ISortDefinition>asList( new SortDefinition( model.amount, true ) ) );
		tabular.addSubquery( new GroupLocator( 1 ), byAmount );
		MultiDimensionalQuery md = model.query( "md" );

		String file = folder.newFile( "document" ).getPath( );
		FileArchiveWriter writer = new FileArchiveWriter( file );
		writer.initialize( );
		// Both contexts wrap the one writer, so both results go into the same archive.
		tabular.setContext( new LinkedDataModelQueryContext( writer ) );
		md.setContext( new LinkedDataModelQueryContext( writer ) );
		List<String> tabularRows = rows( tabular );
		List<String> cells = MultiDimensionalQueryTest.walk( LinkedDataModelQueryExecutor.executeMultiDimensionalQuery( md ) );
		// The archive is completed here, before the reader opens the same file.
		writer.finish( );

		assertEquals( Arrays.asList(
				"East Boston pen 10.0 03 23.0 2 37.0 [pen 1.0] [ink 5.0] [pen 7.0] [pen 10.0]",
				"East Boston ink 5.0 32 23.0 2 37.0",
				"East NYC pen 7.0 23 23.0 2 37.0",
				"East NYC pen 1.0 31 23.0 2 37.0",
				"West LA ink 8.0 13 14.0 2 37.0 [pen 2.0] [ink 4.0] [ink 8.0]",
				"West LA pen 2.0 32 14.0 2 37.0",
				"West SF ink 4.0 20 14.0 1 37.0" ), tabularRows );
		assertEquals( Arrays.asList( "East Boston 23.0 | ink 5.0 3 pen 10.0 4",
				"East NYC 23.0 | ink null 3 pen 8.0 4",
				"West LA 14.0 | ink 8.0 3 pen 2.0 4",
				"West SF 14.0 | ink 4.0 3 pen null 4" ), cells );

		FileArchiveReader reader = new FileArchiveReader( file );
		// The queries themselves are unchanged and only the context now reads from the archive.
		// The re-run output must equal what was recorded while writing.
		tabular.setContext( new LinkedDataModelQueryContext( reader ) );
		md.setContext( new LinkedDataModelQueryContext( reader ) );
		assertEquals( tabularRows, rows( tabular ) );
		assertEquals( cells, MultiDimensionalQueryTest.walk( LinkedDataModelQueryExecutor.executeMultiDimensionalQuery( md ) ) );
		reader.close( );
	}
}
