package com.obvivio.birt.data.linkeddatamodel.api;

/**
 * Reports a group level and separate X and Y group levels; getGroupLevel counts from one.
 */
public interface IGroupLocator
{
	/**Align to MDX, the group level begins from ONE
	 * 
	 */
	int getGroupLevel();
	
	int getXGroupLevel();
	
	int getYGroupLevel();
}
