/*
 * Process-wide cache of LinkedDataModelCache objects, grouped first by a unique ID and then by a
 * data model name. Callers register an ID, then fetch a cache per name with get, which creates it
 * on demand. Deregistering the ID releases every cache in its group. Two size limits are kept
 * alongside the map; both start at Long.MAX_VALUE and only positive values replace them.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class LinkedDataModelCacheServer {
	private static Logger logger = Logger.getLogger( LinkedDataModelCacheServer.class.getName( ) );
	public static String MAX_CACHE_SIZE_APP_CONTEXT_KEY = "com.obvivio.birt.data.linkeddatamodel.LinkedDataModelCacheSize";
	public static String MAX_DATA_MODEL_SIZE_APP_CONTEXT_KEY = "com.obvivio.birt.data.linkeddatamodel.LinkedDataModelDataModeSize";
	
	/**
	 * Created eagerly when the class loads, so getInstance always returns this one object.
	 */
	private static LinkedDataModelCacheServer instance = new LinkedDataModelCacheServer( );
	private long maxCacheSize = Long.MAX_VALUE;
	private long maxDataModelSize = Long.MAX_VALUE;
	/**
	 * Synchronized so register, deregister and get can be called from several threads; register on
	 * an ID already present puts a fresh, empty group in place of the old one.
	 */
	private Map<String, LinkedDataModelCaches> cache = Collections.synchronizedMap( new HashMap<String, LinkedDataModelCaches>( ) );
	
	private LinkedDataModelCacheServer( ) {
		
	}
	
	public static LinkedDataModelCacheServer getInstance( ) throws LinkedDataModelException {
		return instance;
	}
	
	public void updateMaxiumCacheSize( long size ) throws LinkedDataModelException {
		logger.info( "Current Max Data Model Cache Size:" + size );
		// Zero or negative sizes are ignored and the previous limit stays, yet the log line above
		// still reports the rejected value.
		if ( size > 0 ) {
			this.maxCacheSize = size;
		}
	}
	
	public void updateMaxiumDataModelSize( long size ) throws LinkedDataModelException {
		logger.info( "Current Max Data Mode Size:" + size );
		if ( size > 0 ) {
			this.maxDataModelSize = size;
		}
	}
	
	public long getMaxiumCacheSize( ) {
		return this.maxCacheSize;
	}

	public long getMaxiumDataModelSize( ) {
		return this.maxDataModelSize;
	}
	
	public void register( String uniqueID ) throws LinkedDataModelException {
		cache.put( uniqueID, new LinkedDataModelCaches( ) );
	}
	
	public void deregister( String uniqueID ) throws LinkedDataModelException {
		// The group is removed before it is released, so get can no longer reach it while its
		// caches are released; an unknown ID does nothing.
		LinkedDataModelCaches caches = cache.remove( uniqueID );
		if ( caches != null ) {
			caches.release( );
		}
	}
	
	public LinkedDataModelCache get( String uniqueID, String linkedDataModelName ) throws LinkedDataModelException {
		LinkedDataModelCaches result = cache.get( uniqueID );
		// Null only when the ID is not registered; for a registered ID, a cache for the name is
		// always returned, created if needed.
		if ( result == null )
			return null;
		return result.get( linkedDataModelName );
	}
	
	class LinkedDataModelCaches implements ISizeable {
		private Map<String, LinkedDataModelCache> caches = Collections.synchronizedMap( new HashMap<String, LinkedDataModelCache>( ) );
		public LinkedDataModelCaches() {
			
		}
		
		/**
		 * The unlocked containsKey skips the lock on the common path; the re-check inside
		 * synchronized(caches), the lock the synchronized map itself uses, stops two threads from
		 * both creating a cache for one name.
		 */
		public LinkedDataModelCache get( String linkedDataModelName ) {
			if ( !caches.containsKey( linkedDataModelName ) ) {
				synchronized ( caches ) {
					if ( !caches.containsKey( linkedDataModelName ) ) {
						caches.put( linkedDataModelName, new LinkedDataModelCache( ) );
					}
				}
			}
			return caches.get( linkedDataModelName );
		}

		public void release( ) throws LinkedDataModelException {
			for ( LinkedDataModelCache cache : caches.values( ) ) {
				cache.release( );
			}
		}

		@Override
		public long getSize( ) throws LinkedDataModelException {
			// Copying the values into a list first means the summing loop does not iterate the
			// live synchronized view, which would need the map's lock held.
			ArrayList<ISizeable> sizeables = new ArrayList<ISizeable>(caches.values( ) );
			long size = 0;
			for ( ISizeable obj : sizeables ) {
				size += obj.getSize( );
			}
			return size;
		}
		
	}
}
