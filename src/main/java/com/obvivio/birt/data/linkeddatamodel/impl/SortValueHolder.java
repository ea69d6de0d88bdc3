/*
 * Mutable record of sort key codes, an index and a start and end measure value, with public fields
 * that callers set directly; toString lists all of them.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

public class SortValueHolder
{
	public int[] values;
	public int index;
	public int targetMeasureStart;
	public int targetMeasureEnd;
	
	public SortValueHolder( int valueSize, int index )
	{
		this.values = new int[valueSize];
		this.index = index;
	}
	
	public String toString()
	{
		String value = "index:"+index+"  values:";
		for( int i=0; i<values.length; i++ )
			value += ( (":")+values[i] );
		value += " Starting: "+this.targetMeasureStart;
		value += " Ending: "+this.targetMeasureEnd;
		return value;
	}
}
