/*
 * One target-column value with its weight: the row factor scaled by the number of leaves it
 * covers.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

public class NodeColumnTargetValue 
{
	private Object value;
	private int factor;
	
	public NodeColumnTargetValue(Object value,int factor)
	{
		this.value = value;
		this.factor = factor;
	}

	public Object getValue()
	{
		return value;
	}

	public int getFactor()
	{
		return factor;
	}
}
