/*
 * Pairs an int key with an int array of values in package-visible fields.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

public class JoinUnit
{
	int key;
	int[] values;
	
	public JoinUnit( int key, int[] values )
	{
		this.key = key;
		this.values = values;
	}
}
