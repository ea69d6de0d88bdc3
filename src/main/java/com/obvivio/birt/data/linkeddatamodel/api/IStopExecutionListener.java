/*
 * Callback whose stop() LinkedDataModelQueryContext.stopQueryExecution calls on every registered
 * listener.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public abstract interface IStopExecutionListener
{

	public abstract void stop() throws LinkedDataModelException;
}
