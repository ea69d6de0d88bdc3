/*
 * Level-free start and finish lifecycle for a single aggregation instance.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public interface IAggregationInstance
{
	void start() throws LinkedDataModelException;
	void finish() throws LinkedDataModelException;
}
