/*
 * Lets an object be given a Priority and asked whether it is at a given one; each Priority
 * constant carries a fixed integer code, read through priorityCode().
 */
package com.obvivio.birt.data.linkeddatamodel.api;

public abstract interface IPrioritizable
{

	public abstract boolean atPriority(Priority paramPriority);

	public abstract void setPriority(Priority paramPriority);

	public static enum Priority
	{
		DEFAULT(255), FIRST(1), LAST(128);

		private final int priorityCode;

		private Priority(int priorityCode)
		{
			this.priorityCode = priorityCode;
		}

		public int priorityCode()
		{
			return this.priorityCode;
		}
	}
}
