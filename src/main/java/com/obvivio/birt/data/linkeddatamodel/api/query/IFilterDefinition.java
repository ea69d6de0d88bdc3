/*
 * A prioritizable filter given by an operator from a fixed set and an array of operands.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.api.IPrioritizable;

public interface IFilterDefinition extends IPrioritizable
{
	public enum FilterFunction{
		EQ, NE, LT, LE, GE, GT, BETWEEN, NOT_BETWEEN, NULL, NOT_NULL, TRUE, FALSE, LIKE, MATCH, TOP_N, BOTTOM_N, TOP_PERCENT, BOTTOM_PERCENT, NOT_LIKE, NOT_MATCH, IN, NOT_IN, IN_INDEX
	}
	
	public FilterFunction getOperator( );
	
	public Object[] getOperands( );
	
	/**
	 * Varargs lets callers pass one value or several.
	 */
	public void setOperands( Object... operand );
}
