/*
 * Tests whether the row's value from the first getter is greater than the second operand's value,
 * or at least equal to it when includeEqual is set. CompareUtil.compareObject orders the two
 * values, and both are read again on each accept call.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;

public class GreaterThanFilterEvaluator implements IFilterEvaluator //variable1>variable2
{
	private IValueGetter variable1;
	private IValueGetter variable2;
	private boolean includeEqual;
	
	// Instantiates a new greater than filter evaluator
	public GreaterThanFilterEvaluator(IValueGetter variable1, Object constantValue,
			boolean includeEqual)
	{
		this.variable1 = variable1;
		// A getter passed as the bound is used as is, so the bound can vary from row to row; any
		// other object is wrapped as a fixed constant.
		if(constantValue instanceof IValueGetter)
			this.variable2 = (IValueGetter)constantValue;
		else
			variable2 = new ConstantValueGetter(constantValue);
		
		this.includeEqual = includeEqual;
	}
	
	// @see com.obvivio.birt.data.linkeddatamodel.impl.filter.IFilterEvaluator#accept()
	public boolean accept() throws LinkedDataModelException
	{
		if (includeEqual)
			return CompareUtil.compareObject(variable1.get(), variable2.get()) >= 0;
		else
			return CompareUtil.compareObject(variable1.get(), variable2.get()) > 0;	
	}
}
