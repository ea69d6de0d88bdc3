/*
 * Receives group start and finish calls by level, plus one onRow per row without a factor.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public interface IAggregationCalculator
{
	void start(int totalGroupLevel) throws LinkedDataModelException;
	void finish(int totalGroupLevel) throws LinkedDataModelException; 
	void onRow()  throws LinkedDataModelException;
}
