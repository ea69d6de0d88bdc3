/*
 * Adapts a grouped data set to IValueGetter. The named aggregation is looked up on every get()
 * call, not captured at construction, so the value returned reflects the data set's state when
 * get() is called.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;

public class AggregationValueGetterFromGroupedDataSet implements IValueGetter
{
	private GroupedDataSet ds;
	private String aggrName;
	public AggregationValueGetterFromGroupedDataSet(GroupedDataSet ds, String aggrName)
	{
		this.ds = ds;
		this.aggrName = aggrName;
	}

	public Object get( ) throws LinkedDataModelException {
		return ds.getAggregationValue(aggrName);
	}

}
