/*
 * Accepts a row when its current value compares unequal to a fixed operand according to
 * CompareUtil.compareObject.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;

public class NonEqualFilterEvaluator implements IFilterEvaluator
{
	private IValueGetter variable1;
	private Object constantValue;
	
	// Instantiates a new non-equal filter evaluator
	public NonEqualFilterEvaluator(IValueGetter variable1, Object constantValue)
	{
		this.variable1 = variable1;
		// The operand is stored as given and compared directly, without the getter wrapping used
		// by the ordered comparisons.
		this.constantValue = constantValue;
	}

	// @see com.obvivio.birt.data.linkeddatamodel.impl.filter.IFilterEvaluator#accept()
	public boolean accept() throws LinkedDataModelException
	{
		return CompareUtil.compareObject(variable1.get(), constantValue) != 0;
	}

}
