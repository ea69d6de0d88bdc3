/*
 * Declares a callback that receives an array of int ECodes and may throw LinkedDataModelException.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public interface IEcodeConsumer
{
	// Consumes the input ECode array.
	public void consumeEcodes(int[] ecodes) throws LinkedDataModelException;
}
