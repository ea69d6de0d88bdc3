/*
 * Accepts a row when the getter yields a non-null current value, reading the getter once per
 * accept call.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;

public class NotNullFilterEvaluator implements IFilterEvaluator
{
	private IValueGetter variable1;

	// Instantiates a new not null evaluator
	public NotNullFilterEvaluator(IValueGetter variable1)
	{
		this.variable1 = variable1;
	}

	// @see com.obvivio.birt.data.linkeddatamodel.impl.filter.IFilterEvaluator#accept()
	public boolean accept() throws LinkedDataModelException
	{
		return variable1.get() != null;
	}

}
