/*
 * Accepts only values that convert to Boolean false.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class FalseFilterEvaluator implements IFilterEvaluator{
	private IValueGetter variable1;
	private static Boolean falseValue = false;
	
	public FalseFilterEvaluator(IValueGetter variable1)
	{
		this.variable1 = variable1;
	}
	
	public boolean accept() throws LinkedDataModelException {
		try
		{
			// The constant is the receiver of equals, so a null conversion result is rejected
			// instead of failing.
			return falseValue.equals( DataTypeUtil.convert(variable1.get( ), Boolean.class));
		}
		catch ( BirtException e )
		{
			// A value that cannot be converted to Boolean is rejected silently rather than
			// reported.
			return false;
		}
	}
}
