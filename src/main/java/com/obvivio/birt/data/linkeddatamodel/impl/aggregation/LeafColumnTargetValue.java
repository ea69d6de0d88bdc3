/*
 * Holds the target-column values gathered for one source row, together with the factor passed with
 * that row.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import java.util.List;

public class LeafColumnTargetValue 
{
	private List<Object> values;
	private int factor;
	
	public LeafColumnTargetValue(List<Object> values,int factor)
	{
		this.values = values;
		this.factor = factor;
	}

	public List<Object> getValues()
	{
		return values;
	}

	public int getFactor()
	{
		return factor;
	}
}
