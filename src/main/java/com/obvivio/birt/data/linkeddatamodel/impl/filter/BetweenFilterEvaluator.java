/*
 * Accepts a value when it lies in the closed range between a lower and an upper bound, either of
 * which may be a constant or another value getter read at evaluation time.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class BetweenFilterEvaluator implements IFilterEvaluator{

	private IValueGetter variable1;
	private IValueGetter lowerBound;
	private IValueGetter upperBound;
	
	public BetweenFilterEvaluator(IValueGetter variable1,Object lowerBound, Object upperBound)
	{
		this.variable1 = variable1;
		// Plain bounds are wrapped in ConstantValueGetter so accept can read both bounds the same
		// way.
		if(lowerBound instanceof IValueGetter)
			this.lowerBound = (IValueGetter)lowerBound;
		else
			this.lowerBound = new ConstantValueGetter(lowerBound);
		if(upperBound instanceof IValueGetter)
			this.upperBound = (IValueGetter)upperBound;
		else
			this.upperBound = new ConstantValueGetter(upperBound);
	}
	
	public boolean accept() throws LinkedDataModelException {
		Object obj = variable1.get();
		try {
			// Each bound is converted to the value's runtime class before comparison, so an
			// Integer 5 against bounds "1" and "10" compares 1 and 10 numerically; a null value is
			// compared with null bounds; both ends are inclusive.
			return CompareUtil.compareObject(obj, obj==null?null: DataTypeUtil.convert( lowerBound.get(), obj.getClass() )) >= 0 &&
				    CompareUtil.compareObject(obj, obj==null?null: DataTypeUtil.convert( upperBound.get(), obj.getClass() )) <= 0;
		} catch (BirtException e) {
			// A bound that cannot be converted surfaces as a wrapped exception, not as a
			// rejection.
			throw LinkedDataModelException.wrap(e);
		}
	}
}
