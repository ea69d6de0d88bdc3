/*
 * A growable buffer of doubles. Values are appended at a cursor, the storage doubles in size from
 * 4096 when it fills, and get returns a copy trimmed to the appended length.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import java.util.Arrays;

public class DoubleArrayFeeder
{
	private int currsor = 0;
	private double[] array = new double[4096];
	
	public void add (double value, int length)
	{
		// One doubling may not be enough for a long run, hence the loop. The >= check also grows
		// the array when the run would exactly fill it.
		while (currsor + length >= array.length)
			ensureCapacity( );
		Arrays.fill( array, currsor, currsor + length, value );
		currsor += length;
	}
	
	public void add(double value)
	{
		if (currsor >= array.length)
			ensureCapacity( );
		array[currsor] = value;
		currsor++;
	}

	private void ensureCapacity( )
	{
		double[] newArray = new double[array.length * 2];
		System.arraycopy( array, 0, newArray, 0, array.length );
		array = newArray;
	}
	
	public int getCurrentLength()
	{
		return currsor;
	}
	
	public double[] get ()
	{
		double[] newArray = new double[currsor];
		System.arraycopy( array, 0, newArray, 0, currsor );
		return newArray;
	}
}
