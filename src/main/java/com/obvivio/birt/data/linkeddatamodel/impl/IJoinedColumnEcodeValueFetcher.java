package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * Interface for getting joined column ecode by data set position.
 */
public interface IJoinedColumnEcodeValueFetcher {
	
	/**
	 * Gets the ecode.
	 * 
	 * @param position
	 *            the data set corresponding to position
	 * @return the ecode value
	 * 
	 * @throws LinkedDataModelException
	 *             the linked data model exception
	 */
	public int getEcode( int position ) throws LinkedDataModelException;

}
