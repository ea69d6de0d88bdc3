/*
 * Composes offset arrays: a chain entry maps the rows of one join to rows of the join before it,
 * and a base entry maps rows to a base column's offsets.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.join.merge;

/**
 * Resolves the offsets of a base column through the chain of cached merge
 * join offsets.
 */

public class MergeJoinColumnActualOffsetFetchUtil
{
	private int[][] cachedBaseColumnOffset;

	private int[][] cachedOffsetForOffset;

	public MergeJoinColumnActualOffsetFetchUtil( int[][] cachedBaseColumnOffset,
			int[][] cachedOffsetForOffset )
	{
		this.cachedBaseColumnOffset = cachedBaseColumnOffset;
		this.cachedOffsetForOffset = cachedOffsetForOffset;
	}
	
	public int[] fetchActualOffset ( int targetBase, int startingOffsetForOffset )
	{
		// With no chain entry at the start, or a target base added after that join, the cached
		// base array itself is returned, not a copy.
		if ( this.cachedOffsetForOffset[startingOffsetForOffset] == null
				|| targetBase > startingOffsetForOffset )
		{
			return this.cachedBaseColumnOffset[targetBase];
		}

		// Copied so that composing in place leaves the cached chain intact.
		int[] init = new int[this.cachedOffsetForOffset[startingOffsetForOffset].length];
		System.arraycopy( this.cachedOffsetForOffset[startingOffsetForOffset],
						0,
						init,
						0,
						init.length );

		// Example: start 2, target 0, chain[2]={1,0}, chain[1]={3,5}: init becomes {5,3} and then
		// {base0[5], base0[3]}; the loop stops before chain entry 0.
		for ( int i = startingOffsetForOffset - 1;
				i >= targetBase && i > 0;
				i-- )
		{
			int[] previous = this.cachedOffsetForOffset[i];

			for ( int j = 0; j < init.length; j++ )
			{
				init[j] = previous[init[j]];
			}
		}

		int[] target = this.cachedBaseColumnOffset[targetBase];

		for ( int i = 0; i < init.length; i++ )
		{
			init[i] = target[init[i]];
		}

		return init;
	}
}
