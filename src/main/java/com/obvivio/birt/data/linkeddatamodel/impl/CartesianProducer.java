/*
 * Enumerates every combination that takes one value from each row of joinUnits, like an odometer
 * whose last digit turns fastest, and writes each combination into the caller's resultHolder. next
 * advances one step and counts it, so isFirst and isLast can compare that count with the
 * precomputed total.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

public class CartesianProducer
{
	private int[][] joinUnits;
	private int[] currentOffset;
	private int[] resultHolder;
	private int startingOffset;
	private int size;
	private int count;
	private boolean isFirst;
	
	public CartesianProducer( int[][] joinUnits, int[] resultHolder  )
	{
		this.joinUnits = joinUnits;
		this.currentOffset = new int[this.joinUnits.length];
		// Starting the last digit at -1 makes the first next call yield all zeros.
		this.currentOffset[this.joinUnits.length-1] = -1;
		this.resultHolder = resultHolder;
		this.startingOffset = this.currentOffset.length-1;
		this.size = 1;
		for( int i = 0; i < joinUnits.length; i++ )
			this.size *= joinUnits[i].length;
		this.isFirst = true;
	}
	
	public boolean next( )
	{
		int i;
		for( i = currentOffset.length-1; i >= 0; i-- )
		{
			// When a digit passes its row length it resets to 0 and carries left, so (a,z) is
			// followed by (b,x); overflow of digit 0 ends the enumeration.
			currentOffset[i]++;
			if( currentOffset[i] < joinUnits[i].length )
				break;
			else
			{
				if( i == 0 )
					return false;
				else
					currentOffset[i] = 0;
			}
		}
		
		for( i = 0; i < currentOffset.length; i++ )
			resultHolder[i]  = joinUnits[i][currentOffset[i]];
		
		count++;
		
		return true;
	}
	
	public boolean isFirst( )
	{
		return count == 1;
	}
	
	public boolean isLast( )
	{
		return size == count;
	}
	
	public int size( )
	{
		return this.size;
	}
}
