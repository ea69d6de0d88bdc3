/*
 * Tests of the singleton cache server. The private read helper fetches the cache registered under
 * an id with model name "m" and prepares one data set's column from a shared in-memory source. The
 * source's load count shows whether a read was served from the cache or loaded the column again.
 * Each test registers its own id and deregisters it in a finally block, and the size-limit test
 * also restores the limit, because the singleton's state outlives a single test.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvivio.birt.data.linkeddatamodel.example.InMemoryColumnLoaderCreator;
import com.obvivio.birt.data.linkeddatamodel.example.ModelBuilder;

import org.junit.Before;
import org.junit.Test;

/**
 * The cache server: models registered under an id, and the cache size limit.
 */
public class CacheServerTest
{
	/**
	 * Three identical one-column data sets, so each costs the same in the cache and only the order
	 * of reads decides which one is dropped.
	 */
	private InMemoryColumnLoaderCreator source = new InMemoryColumnLoaderCreator( )
			.addDataSet( "a", new String[]{ "x" }, new String[0], new Object[]{ 1 }, new Object[]{ 2 } )
			.addDataSet( "b", new String[]{ "x" }, new String[0], new Object[]{ 1 }, new Object[]{ 2 } )
			.addDataSet( "c", new String[]{ "x" }, new String[0], new Object[]{ 1 }, new Object[]{ 2 } );

	private ModelBuilder model = new ModelBuilder( );

	@Before
	public void setUp( ) throws Exception
	{
		// Each data set is declared persisted (true), with column x of type 2.
		for ( String name : new String[]{ "a", "b", "c" } )
			model.dataSet( name, true, new String[]{ "x" }, new int[]{ 2 } );
	}

	private void read( String id, String dataSet ) throws Exception
	{
		// The id must be registered first: after deregistering, get returns null for it.
		LinkedDataModelCacheServer.getInstance( ).get( id, "m" ).prepare( model.build( id, "m" ),
				model.columns( dataSet + "::x" ), source );
	}

	@Test
	public void deregisteringDropsTheCachedDataSets( ) throws Exception
	{
		LinkedDataModelCacheServer server = LinkedDataModelCacheServer.getInstance( );
		server.register( "server-register" );
		try
		{
			read( "server-register", "a" );
			assertEquals( 1, source.getLoadCount( ) );
			server.deregister( "server-register" );
			// Deregistering drops the model under the id, so the next read after registering again
			// has to load column x once more, and the count goes to 2.
			assertNull( server.get( "server-register", "m" ) );
			server.register( "server-register" );
			read( "server-register", "a" );
			assertEquals( 2, source.getLoadCount( ) );
		}
		finally
		{
			server.deregister( "server-register" );
		}
	}

	@Test
	public void cacheSizeLimitDropsTheLeastRecentlyReadDataSet( ) throws Exception
	{
		LinkedDataModelCacheServer server = LinkedDataModelCacheServer.getInstance( );
		server.register( "server-lru" );
		// each data set: 2 rows of 4 bytes and 2 dictionary values of 8 bytes, 24; two fit in 60
		server.updateMaxiumCacheSize( 60 );
		try
		{
			read( "server-lru", "a" );
			// The pauses keep the reads apart in time, so their order of last use is distinct.
			Thread.sleep( 5 );
			read( "server-lru", "b" );
			Thread.sleep( 5 );
			read( "server-lru", "a" );
			// The second read of a is served from the cache: only a and b have been loaded.
			assertEquals( 2, source.getLoadCount( ) );
			Thread.sleep( 5 );
			read( "server-lru", "c" );
			read( "server-lru", "a" );
			// Reading c loads a third data set, and 3 × 24 bytes exceeds the limit of 60, so one
			// of them has to go; a, read just after, is still cached, so the count stays at 3.
			assertEquals( 3, source.getLoadCount( ) );
			// b, read before a, was dropped for c
			read( "server-lru", "b" );
			assertEquals( 4, source.getLoadCount( ) );
		}
		finally
		{
			// Restores an unbounded limit so later tests on the shared server are not affected.
			server.updateMaxiumCacheSize( Long.MAX_VALUE );
			server.deregister( "server-lru" );
		}
	}
}
