/*
 * Accepts a row only when its current value, converted to Boolean by DataTypeUtil, equals true;
 * other results reject the row.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class TrueFilterEvaluator implements IFilterEvaluator
{
	private IValueGetter variable1;
	private static Boolean trueValue = true;

	// Instantiates a new true filter evaluator.
	public TrueFilterEvaluator(IValueGetter variable1)
	{
		this.variable1 = variable1;
	}

	// @see com.obvivio.birt.data.linkeddatamodel.impl.filter.IFilterEvaluator#accept()
	public boolean accept() throws LinkedDataModelException
	{
		try
		{
			return trueValue.equals(DataTypeUtil.convert(variable1.get(),
					Boolean.class));
		}
		catch (BirtException e)
		{
			// A value that cannot be converted to Boolean rejects the row instead of raising an
			// error.
			return false;
		}
	}
}
