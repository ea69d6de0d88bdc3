/*
 * Accepts when the variable's value compares equal to an operand, which may be a constant or
 * another value getter.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;

public class EqualFilterEvaluator implements IFilterEvaluator{

	private IValueGetter variable1;
	private IValueGetter variable2;
	
	public EqualFilterEvaluator(IValueGetter variable1, Object constantValue){
		this.variable1 = variable1;
		// Non-getter operands are wrapped so accept reads both sides uniformly.
		if(constantValue instanceof IValueGetter)
			variable2 = (IValueGetter)constantValue;
		else
			variable2 = new ConstantValueGetter(constantValue);
	}
	
	public boolean accept() throws LinkedDataModelException {
		// Equality means CompareUtil returns zero rather than equals, and no conversion happens
		// here, so the operand must already match the variable's type.
		return CompareUtil.compareObject(variable1.get(), variable2.get()) == 0;
	}
}
