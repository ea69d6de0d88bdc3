package com.obvivio.birt.data.linkeddatamodel.impl;

/**
 * Yields indexes one per call; each implementation defines how the end of the sequence is
 * signalled.
 */
public interface IFilterProcessor {
	
	/**
	 * Next index.
	 *
	 * @return the int
	 */
	public int nextIndex( );
}
