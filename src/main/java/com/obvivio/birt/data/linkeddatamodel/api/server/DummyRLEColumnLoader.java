/*
 * Presents the filtered rows as a run-length column made of a single run of value 0. The run
 * covers positions 0 to size minus 1. next returns true only on its first call, so a caller loops
 * exactly once. The dictionary comes from the wrapped loader.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader;

public class DummyRLEColumnLoader implements IRLEColumnLoader {
	private IRLEColumnLoader source;
	private int size;
	/**
	 * Records whether the single run has already been handed out by next.
	 */
	private boolean next;

	public DummyRLEColumnLoader(IRLEColumnLoader source, int[] filtered) {
		size = filtered.length;
		this.source = source;
		this.next = false;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader#getDictionary()
	 */
	public IColumnDictionary getDictionary() throws LinkedDataModelException {
		// Only the dictionary is read from the source loader. Its values are never used.
		return source.getDictionary();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader#getValue()
	 */
	public int getValue() throws LinkedDataModelException {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader#next()
	 */
	public boolean next() throws LinkedDataModelException {
		// The first call returns true and later calls return false. The flag is never reset, so
		// the loader can be walked only once.
		if (!next) {
			next = true;
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader#getEntryCount()
	 */
	public int getEntryCount() throws LinkedDataModelException {
		return 1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader#getBoundaryStart
	 * ()
	 */
	public int getBoundaryStart() throws LinkedDataModelException {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader#getBoundaryEnd
	 * ()
	 */
	public int getBoundaryEnd() throws LinkedDataModelException {
		// With 5 filtered rows the run spans 0 to 4. With no filtered rows the end is -1.
		return size - 1;
	}

}
