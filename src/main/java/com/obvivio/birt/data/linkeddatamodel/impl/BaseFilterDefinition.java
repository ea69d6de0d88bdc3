/*
 * Base for filter definitions: it holds an operator and its operands and inherits from
 * BasePrioritizable. The varargs array is stored as passed, not copied. setOperands can replace it
 * after construction.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.api.BasePrioritizable;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;

public abstract class BaseFilterDefinition extends BasePrioritizable
		implements
			IFilterDefinition {

	private FilterFunction operator;
	private Object[] operands;

	public BaseFilterDefinition(FilterFunction operator, Object... operands) {
		super();
		this.operator = operator;
		this.operands = operands;
	}

	public FilterFunction getOperator() {
		return operator;
	}

	public Object[] getOperands() {
		return operands;
	}

	public void setOperands( Object...operands )
	{
		this.operands = operands;
	}
}
