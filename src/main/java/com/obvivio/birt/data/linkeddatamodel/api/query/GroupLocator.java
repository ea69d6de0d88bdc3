/*
 * Identifies a group level, either as one level or as an x and y pair whose sum is the overall
 * level.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.api.IGroupLocator;

public class GroupLocator implements IGroupLocator {
	private int groupLevel;
	private int xGroupLevel;
	private int yGroupLevel;
	
	/**
	 * The single level is also used as the y level, and the x level stays 0.
	 */
	public GroupLocator( int groupLevel ) {
		this.groupLevel = groupLevel;
		this.yGroupLevel = groupLevel;
	}
	
	public GroupLocator( int xGroupLevel, int yGroupLevel ) {
		this.xGroupLevel = xGroupLevel;
		this.yGroupLevel = yGroupLevel;
		// For example, x 2 and y 3 give an overall level of 5.
		this.groupLevel = this.xGroupLevel + this.yGroupLevel;
	}

	@Override
	public int getGroupLevel( ) {
		return this.groupLevel;
	}

	@Override
	public int getXGroupLevel( ) {
		return this.xGroupLevel;
	}

	@Override
	public int getYGroupLevel( ) {
		return this.yGroupLevel;
	}
	
	
}
