/*
 * Notified when a group at the given level opens and when it closes; either call may throw
 * LinkedDataModelException.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public interface IStartFinishListener
{
	void start(int totalGroupLevel) throws LinkedDataModelException;
	void finish(int totalGroupLevel) throws LinkedDataModelException; 
}
