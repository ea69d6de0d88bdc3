package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader;

/**
 * A procedure for further filtering a RLE loader by some other values.
 */
public class RLELoaderWithFilter implements IRLEColumnLoader {
	/**
	 * start position.
	 */
	private int start;

	/**
	 * end position.
	 */
	private int end;

	/**
	 * filtered position.
	 */
	private int[] filtered;

	/**
	 * leaf offset of the current filtered entry.
	 */
	private int currentLeafIndex;

	/**
	 * current index into the filtered array.
	 */
	private int currentIndex;

	/**
	 * source loader.
	 */
	private IRLEColumnLoader source;

	/**
	 * last valid index of the filtered array.
	 */
	private int filteredIndexMinusOne;

	/**
	 * 
	 * @param source
	 * @param filtered
	 * @throws LinkedDataModelException
	 */
	public RLELoaderWithFilter( IRLEColumnLoader source, int[] filtered )
			throws LinkedDataModelException
	{
		this.source = source;
		this.filtered = filtered;
		// filtered must hold at least one entry, or this throws ArrayIndexOutOfBoundsException.
		// Entries are walked only forward, as ascending leaf offsets.
		currentLeafIndex = filtered[0];
		currentIndex = 0;
		filteredIndexMinusOne = filtered.length -1;
		// Both stay -1 until next() first returns true.
		start = -1;
		end = -1;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader#next()
	 */
	public boolean next() throws LinkedDataModelException {
		while ( source.next() )
		{
			int superStart = source.getBoundaryStart();
			int superEnd = source.getBoundaryEnd();
			// Skips source runs that end before the next filtered leaf offset.
			if ( superEnd < currentLeafIndex )
				continue;
			// check if there has the filtered value in the current range
			start = currentIndex;
			// start and end are indexes into filtered, not leaf offsets. Example: filtered {2,5,9}
			// with source runs [0,3], [4,6] and [7,10] gives (start,end) of (0,0), (1,1) and then
			// (2,2).
			while ( currentIndex < filteredIndexMinusOne )
			{
				currentIndex++;
				currentLeafIndex = filtered[currentIndex];
				if ( superEnd < currentLeafIndex )
				{
					end = currentIndex - 1;
					return true;
				}
			}
			// With the last filtered entry reached, a run that begins after it ends the iteration.
			if ( currentLeafIndex < superStart )
				return false;
			// if no more filter data in the super next. just end.
			end = currentIndex;
			return true;
		}
		
		return false;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader#getEntryCount()
	 */
	public int getEntryCount() throws LinkedDataModelException {
		// The filtered run count is not known in advance, so this always throws.
		throw new LinkedDataModelException(
				LinkedDataModelException.ErrorCode.IncorrectStatus );
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader#getDictionary()
	 */
	public IColumnDictionary getDictionary() throws LinkedDataModelException {
		return source.getDictionary();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader#getValue()
	 */
	public int getValue() throws LinkedDataModelException {
		// Value and dictionary come straight from the source's current run.
		return source.getValue();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader#getBoundaryStart()
	 */
	public int getBoundaryStart() throws LinkedDataModelException {
		return start;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader#getBoundaryEnd()
	 */
	public int getBoundaryEnd() throws LinkedDataModelException {
		return end;
	}
}
