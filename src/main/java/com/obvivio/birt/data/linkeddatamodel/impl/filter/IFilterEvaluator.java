package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * accept() takes no row argument, so implementations read the current row through their value
 * getters.
 */
public interface IFilterEvaluator
{
	// Decides if the row is accepted by the filter
	public boolean accept() throws LinkedDataModelException;
}
