/*
 * Tracks cached data set entries in a single shared instance and frees memory from them when space
 * is needed. register and release add and remove entries. freeMemory works out how much room
 * remains under the server's maximum cache size after reserving the requested amount, walks the
 * entries in their natural sort order, and drops those that no longer fit. It also drops every
 * entry of size zero. All three methods synchronize on the one instance.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class LRUUtil {
	private static Logger logger = Logger
			.getLogger(LRUUtil.class.getName());
	/**
	 * Created eagerly, and the private constructor keeps it the only instance.
	 */
	private static LRUUtil instance = new LRUUtil();

	private LRUUtil() {
	}

	public static LRUUtil getInstance() {
		return instance;
	}

	/**
	 * Guarded by the instance lock through the synchronized methods.
	 */
	private Set<LinkedDataModelCache.DataSetAndColumn> cached = new HashSet<LinkedDataModelCache.DataSetAndColumn>();

	public synchronized void register(LinkedDataModelCache.DataSetAndColumn ds)
			throws LinkedDataModelException {
		logger.info("Cache Data Set:" + ds.getDataSet());
		cached.add(ds);
	}

	public synchronized void release(LinkedDataModelCache.DataSetAndColumn ds)
			throws LinkedDataModelException {
		logger.info("Release Data Set:" + ds.getDataSet());
		cached.remove(ds);
	}

	public synchronized void freeMemory(long size)
			throws LinkedDataModelException {
		// Budget left for the cached entries once the requested size is reserved.
		long expected = LinkedDataModelCacheServer.getInstance()
				.getMaxiumCacheSize()
				- size;
		List<LinkedDataModelCache.DataSetAndColumn> cachedList = new ArrayList<LinkedDataModelCache.DataSetAndColumn>(
				cached);
		// The entry type's compareTo decides which entries keep their budget first.
		Collections.sort(cachedList);
		List<LinkedDataModelCache.DataSetAndColumn> tobeRemoved = new ArrayList<LinkedDataModelCache.DataSetAndColumn>();
		for (int i = 0; i < cachedList.size(); i++) {
			LinkedDataModelCache.DataSetAndColumn ds = cachedList.get(i);
			// Entries of size zero are always dropped and use no budget.
			if (ds.getSize() == 0) {
				tobeRemoved.add(ds);
			} else {
				expected -= ds.getSize();
				// Example: a maximum of 100 and a request of 30 give 70. Sorted sizes 40, 20 and
				// 25 leave 30, then 10, then -15, so only the third entry is released.
				if (expected < 0) {
					tobeRemoved.add(cachedList.get(i));
					logger.info("Release Data Set "
							+ cachedList.get(i).getDataSet().getName()
							+ " with size: " + cachedList.get(i).getSize());
				}
			}
		}
		// Entries are removed from the tracked set first and then have their data set cleared,
		// which lets the data be released.
		cached.removeAll(tobeRemoved);
		for (LinkedDataModelCache.DataSetAndColumn ds : tobeRemoved) {
			ds.setDataSet(null);
		}
	}
}
