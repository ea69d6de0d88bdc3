/*
 * Records, per group level, where in a subclass's cache each open group's entries begin. start
 * stores the current cache size for the opened level and every deeper level, emptying the cache
 * first when level is no greater than highestGroupLevel.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public abstract class BaseTargetValueFetcher implements IStartFinishListener
{
	private int totalGroupLevel;
	private int highestGroupLevel;
	/**
	 * Indexed 0..totalGroupLevel; each slot holds the cache size when that level last started.
	 */
	protected int[] currentGroupLevel;
	
	public BaseTargetValueFetcher(int totalGrouplevel,int highestGroupLevel)
	{
		this.totalGroupLevel = totalGrouplevel;
		this.currentGroupLevel = new int[this.totalGroupLevel + 1];
		this.highestGroupLevel = highestGroupLevel;
	}
	
	public void start(int level)
	{
		if(level <= this.highestGroupLevel)
		{
			this.clearCache();
		}
        for ( int i = level; i < this.currentGroupLevel.length; i++ )
        {
        	this.currentGroupLevel[i] = this.getCachedValueSize();
        }
	}
	
	protected int getCachedValueSize()
	{
		return -1;
	}
	
	protected void clearCache()
	{
		
	}

	public void finish(int level) throws LinkedDataModelException
	{
		
	}
}
