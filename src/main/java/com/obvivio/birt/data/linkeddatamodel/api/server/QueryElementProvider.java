/*
 * Prepares a linked data set for a query and forwards column meta and link requests to it. Two
 * flags choose the cache the preparation runs in. By default it is the shared cache held by
 * LinkedDataModelCacheServer for the model's unique ID and name. With useOneTime it is a cache
 * owned by this provider and released by finish. In pure presentation mode it is a fresh cache fed
 * by column loaders that carry no data. The shorter constructors pass false for each flag they
 * omit.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IBaseColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILink;

import java.util.List;
import java.util.Set;

public class QueryElementProvider implements IQueryElementProvider {
	
	private IPreparedLinkedDataSet prepared;
	private LinkedDataModelCache onetimeCache;
	
	public QueryElementProvider(ILinkedDataModelDefinition linkedDataModel, Set<IAliasColumnDefinition> usedColumns,
			IColumnLoaderCreator columnLoaderCreator) throws LinkedDataModelException {
		this(linkedDataModel, usedColumns, columnLoaderCreator, false, false);
	}
	
	public QueryElementProvider(ILinkedDataModelDefinition linkedDataModel, Set<IAliasColumnDefinition> usedColumns,
			IColumnLoaderCreator columnLoaderCreator, boolean purePresentationMode) throws LinkedDataModelException {
		this(linkedDataModel, usedColumns, columnLoaderCreator, purePresentationMode, false);
	}
	
	public QueryElementProvider(ILinkedDataModelDefinition linkedDataModel, Set<IAliasColumnDefinition> usedColumns,
			IColumnLoaderCreator columnLoaderCreator, boolean purePresentationMode, boolean useOneTime) throws LinkedDataModelException {
		if (!purePresentationMode) {
			LinkedDataModelCache cache;
			if (!useOneTime) {
				// The server returns null only when the unique ID is not registered; register
				// creates an empty group, and the second get then creates the named cache inside
				// it.
				cache = LinkedDataModelCacheServer.getInstance().get( linkedDataModel.getUniqueId( ), linkedDataModel.getName( ) );
				if ( cache == null ) {
					LinkedDataModelCacheServer.getInstance( ).register( linkedDataModel.getUniqueId( ) );
					cache = LinkedDataModelCacheServer.getInstance().get( linkedDataModel.getUniqueId( ), linkedDataModel.getName( ) );
				}
			} else {
				// Kept in onetimeCache so finish can release it; the shared cache on the other
				// path is never released by this class.
				cache = new LinkedDataModelCache( true );
				onetimeCache = cache;
			}
			prepared = cache.prepare(linkedDataModel, usedColumns, columnLoaderCreator);
		} else {
			LinkedDataModelCache cache = new LinkedDataModelCache();
			// The caller's columnLoaderCreator is ignored here and every column goes through
			// ColumnLoaderCreator4Presentation; this cache is neither registered nor kept, so
			// finish does not release it.
			prepared = cache.prepare(linkedDataModel, usedColumns, new ColumnLoaderCreator4Presentation());;
		}
	}

	@Override
	public IColumnMeta createColumnMeta(IAliasColumnDefinition column) throws LinkedDataModelException {
		return prepared.createColumnMeta(column);
	}

	@Override
	public IColumnMeta createColumnMeta(IAliasColumnDefinition column, IColumnMeta.ColumnDecorator decorator)
			throws LinkedDataModelException {
		return prepared.createColumnMeta(column, decorator);
	}
	
	@Override
	public List<ILink> getLinks() throws LinkedDataModelException {
		return prepared.getLinks();
	}

	/**
	 * Creates placeholder loaders: each returns an empty int array and a dictionary that reports
	 * the definition's name and data type, with size 0, index 0 for every value, and null for
	 * values, adjacency and data.
	 */
	public class ColumnLoaderCreator4Presentation implements IColumnLoaderCreator {
		@Override
		public IBaseColumnLoader createColumn(IColumnDefinition column) throws LinkedDataModelException {
			return new IColumnLoader() {
				@Override
				public int[] getColumn() throws LinkedDataModelException {
					return new int[0];
				}
				
				@Override
				public IColumnDictionary getDictionary() throws LinkedDataModelException {
					return new IColumnDictionary() {
						@Override
						public Object getValue(int valueIndex) throws LinkedDataModelException {
							return null;
						}
						
						@Override
						public int getIndex(Object value) throws LinkedDataModelException {
							return 0;
						}
						
						@Override
						public int getDataType() throws LinkedDataModelException {
							return column.getDataType( );
						}
						
						@Override
						public int getColumnSize() throws LinkedDataModelException {
							return 0;
						}
						
						@Override
						public String getName() throws LinkedDataModelException {
							return column.getName( );
						}
						
						@Override
						public int[] getAdjacent(Object value) throws LinkedDataModelException {
							return null;
						}

						@Override
						public Object[] getData( ) throws LinkedDataModelException {
							return null;
						}

						@Override
						public long getSize( ) throws LinkedDataModelException {
							return 0;
						}
					};
				}
			};
		}
	}

	@Override
	public void finish( ) throws LinkedDataModelException {
		// Releases only the one-time cache; clearing the field makes a second finish do nothing.
		// Shared caches stay in the server until their ID is deregistered.
		if ( onetimeCache != null ) {
			onetimeCache.release( );
			onetimeCache = null;
		}
	}
}
