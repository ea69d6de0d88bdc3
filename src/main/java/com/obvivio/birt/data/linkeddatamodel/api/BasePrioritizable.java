/*
 * Stores one Priority, FIRST unless given, and reports whether its code shares any bit with a
 * requested priority's code.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

public class BasePrioritizable implements IPrioritizable
{
	private Priority priority;
	
	public BasePrioritizable( )
	{
		this.priority = Priority.FIRST;
	}
	
	public BasePrioritizable( Priority priority )
	{
		this.priority = priority;
	}	

	public boolean atPriority( Priority priority )
	{
		// For example, codes 3 and 2 share bit 2 and give true; codes 1 and 2 give false.
		return ( priority.priorityCode( ) & this.priority.priorityCode( ) ) > 0; 
	}
	
	/**
	 * @param priority the priority to set
	 */
	public void setPriority( Priority priority )
	{
		this.priority = priority;
	}
}
