/*
 * Wraps a fixed value, which may be null, so it can be used wherever a value getter is expected;
 * each call to get returns the same object.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;

public class ConstantValueGetter implements IValueGetter{
	private Object constantValue;
	public ConstantValueGetter(Object constantValue)
	{
		this.constantValue = constantValue;
	}

	public Object get() throws LinkedDataModelException {
		return constantValue;
	}

}
