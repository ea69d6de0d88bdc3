/*
 * Per-row callback; factor is a weight applied to the values fetched for that row.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public interface IOnRowListener
{
	void onRow(int factor) throws LinkedDataModelException;
}
