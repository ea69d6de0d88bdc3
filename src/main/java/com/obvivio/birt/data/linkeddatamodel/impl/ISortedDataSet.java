package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;

/**
 * A FlatDataSetIterator which can report its current offset in its base data
 * set.
 */
public interface ISortedDataSet extends IFlatDataSetIterator {

	/**
	 * Gets the current offset in buffer.
	 *
	 * @return the current offset in buffer
	 * @throws LinkedDataModelException the linked data model exception
	 */
	public int[] getCurrentOffsetInBuffer( ) throws LinkedDataModelException;
}
