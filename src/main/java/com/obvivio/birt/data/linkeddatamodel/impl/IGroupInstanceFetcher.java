package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * Interface for fetching group instance ids.
 */
public interface IGroupInstanceFetcher {
	
	/**
	 * Gets the group instance id.
	 *
	 * @param level
	 *            the level
	 * @return the group instance id
	 * @throws LinkedDataModelException
	 *             the linked data model exception
	 */
	public int getGroupInstanceId( int level ) throws LinkedDataModelException;
}
