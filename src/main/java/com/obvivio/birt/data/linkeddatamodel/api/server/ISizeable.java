package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * Implemented by objects that can report their own size.
 */
public interface ISizeable {
	/**
	 * @return size of the object
	 * @throws LinkedDataModelException
	 */
	public long getSize() throws LinkedDataModelException;
}
