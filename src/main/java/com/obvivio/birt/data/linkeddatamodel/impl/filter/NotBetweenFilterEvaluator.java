/*
 * Accepts a row when its value lies strictly below the lower bound or strictly above the upper
 * bound, so a value equal to either bound is rejected.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

//NotBetweenFilterEvaluator
public class NotBetweenFilterEvaluator implements IFilterEvaluator
{
	private IValueGetter variable1;
	private IValueGetter lowerBound;
	private IValueGetter upperBound;

	// Instantiates a new not-between filter evaluator.
	public NotBetweenFilterEvaluator(IValueGetter variable1, Object lowerBound, Object upperBound)
	{
		this.variable1 = variable1;
		
		// Each bound may be a getter read per row, or any other object wrapped as a fixed
		// ConstantValueGetter.
		if(lowerBound instanceof IValueGetter)
			this.lowerBound = (IValueGetter)lowerBound;
		else
			this.lowerBound = new ConstantValueGetter(lowerBound);
		
		if(upperBound instanceof IValueGetter)
			this.upperBound = (IValueGetter)upperBound;
		else
			this.upperBound = new ConstantValueGetter(upperBound);		
	}

	// @see com.obvivio.birt.data.linkeddatamodel.impl.filter.IFilterEvaluator#accept()
	public boolean accept() throws LinkedDataModelException
	{
		Object obj = variable1.get();

		try
		{
			// Before comparing, each bound is converted with DataTypeUtil to the runtime class of
			// the value, so a String bound "10" is compared as a number against an Integer value.
			// A conversion failure is rethrown as LinkedDataModelException.
			return CompareUtil.compareObject(obj,
					DataTypeUtil.convert(lowerBound.get(), obj.getClass()) ) < 0
					|| CompareUtil.compareObject( obj,
							DataTypeUtil.convert(upperBound.get(), obj.getClass()) ) > 0;
		}
		catch (BirtException e)
		{
			throw LinkedDataModelException.wrap(e);
		}
	}
}
