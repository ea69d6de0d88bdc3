/*
 * Holds the list that addValue appends results to; getResultFromValueList here returns null.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import java.util.List;

public abstract class BaseAggregationInstance implements
		IAggregationInstance
{
	private List<Object> valueList;
	
	
	/**
	 * This constructor leaves the list null.
	 */
	public BaseAggregationInstance( )
	{
		
	}
	
	public BaseAggregationInstance( List<Object> valueList )
	{
		this.valueList = valueList;
	}
	
	protected void addValue( Object value )
	{
		this.valueList.add( value );
	}
	
	public Object getResultFromValueList( List<Object> valueList )
	{
		return null;
	}
}
