package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import java.util.Collections;
import java.util.List;

/**
 * 
 * Used to get all target values of formula to calculate group level aggregation.
 * Will be called at each group start.
 *
 */

public class AggregationTargetValueFetcher implements IStartFinishListener
{
	// current group starting index
	private int[] currentGroupStartingIndex;
	private List<Object> valueHolder;
	
	public AggregationTargetValueFetcher( List<Object> valueHolder, int totalGroup )
	{
		// There is one start index per group level. All indexes start at 0, so before any start()
		// a slice covers the whole list.
		this.currentGroupStartingIndex = new int[totalGroup];
		this.valueHolder = valueHolder;
	}
	
	public void start( int groupLevel )
	{
		// A group starting at level L also starts all deeper levels, so their slices restart at
		// the list's current end.
		for( int i = groupLevel; i < this.currentGroupStartingIndex.length; i++ )
		{
			this.currentGroupStartingIndex[i] = this.valueHolder.size( );
		}
	}
	
	public void finish( int groupLevel )
    {
	}
	
	public void onRow( int factor )
    {
	}
	
	public List<Object> getValueList( int groupLevel )
	{
		// The view spans from the group's start to the current end and is backed by the list.
		// Appending to the list invalidates it, so it must be read before more values are added.
		return Collections.unmodifiableList( this.valueHolder.subList( this.currentGroupStartingIndex[groupLevel],
				this.valueHolder.size( ) ) );
	}
}
