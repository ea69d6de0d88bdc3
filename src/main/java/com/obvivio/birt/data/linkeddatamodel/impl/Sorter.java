package com.obvivio.birt.data.linkeddatamodel.impl;

import java.util.Comparator;

/**
 * Index sorts and searches over int keys. An index sort reorders the index array so that the keys
 * it points at come out in order; the key arrays themselves never move. Sorts are stable.
 */
public class Sorter
{
	/**
	 * Runs shorter than this are sorted by insertion.
	 */
	private static final int INSERTION_LIMIT = 16;

	/**
	 * Ascending on keys[index[i]].
	 */
	public static void sort( int[] keys, int[] index )
	{
		sort( new int[][]{
			keys
		}, index, new boolean[]{
			true
		} );
	}

	/**
	 * By keys[0][r], then keys[1][r] and so on; asc[k] false sorts key k descending. With no keys
	 * nothing moves.
	 */
	public static void sort( int[][] keys, int[] index, boolean[] asc )
	{
		if ( keys.length == 0 || index.length < 2 )
			return;
		int[] temp = index.clone( );
		mergeSort( temp, index, 0, index.length, keys, asc );
	}

	/**
	 * Sorts dest[from, to), using src as scratch; both hold the same values on entry.
	 */
	private static void mergeSort( int[] src, int[] dest, int from, int to, int[][] keys,
			boolean[] asc )
	{
		int length = to - from;
		if ( length < INSERTION_LIMIT )
		{
			for ( int i = from + 1; i < to; i++ )
			{
				int value = dest[i];
				int j = i - 1;
				while ( j >= from && compare( dest[j], value, keys, asc ) > 0 )
				{
					dest[j + 1] = dest[j];
					j--;
				}
				dest[j + 1] = value;
			}
			return;
		}
		int mid = ( from + to ) >>> 1;
		// The halves are sorted into src, then merged back into dest.
		mergeSort( dest, src, from, mid, keys, asc );
		mergeSort( dest, src, mid, to, keys, asc );
		if ( compare( src[mid - 1], src[mid], keys, asc ) <= 0 )
		{
			System.arraycopy( src, from, dest, from, length );
			return;
		}
		for ( int i = from, p = from, q = mid; i < to; i++ )
		{
			// Ties take the left half first, which keeps the sort stable.
			if ( q >= to || p < mid && compare( src[p], src[q], keys, asc ) <= 0 )
				dest[i] = src[p++];
			else
				dest[i] = src[q++];
		}
	}

	private static int compare( int row1, int row2, int[][] keys, boolean[] asc )
	{
		for ( int k = 0; k < keys.length; k++ )
		{
			int result = Integer.compare( keys[k][row1], keys[k][row2] );
			if ( result != 0 )
				return asc[k] ? result : -result;
		}
		return 0;
	}

	/**
	 * As java.util.Arrays.binarySearch with a comparator over a[from, to): the index of a match,
	 * else -(insertion point)-1.
	 */
	public static int binarySearch( int[] a, int from, int to, int key, Comparator<Integer> c )
	{
		int low = from;
		int high = to - 1;
		while ( low <= high )
		{
			int mid = ( low + high ) >>> 1;
			int result = c.compare( a[mid], key );
			if ( result < 0 )
				low = mid + 1;
			else if ( result > 0 )
				high = mid - 1;
			else
				return mid;
		}
		return -( low + 1 );
	}

	/**
	 * Searches sortedPositions, whose entries point into base in ascending order of base values.
	 * Returns the matching position in base, else -(insertion point)-1.
	 */
	public static int binarySearch( int[] base, int[] sortedPositions, int key )
	{
		int low = 0;
		int high = sortedPositions.length - 1;
		while ( low <= high )
		{
			int mid = ( low + high ) >>> 1;
			int value = base[sortedPositions[mid]];
			if ( value < key )
				low = mid + 1;
			else if ( value > key )
				high = mid - 1;
			else
				return sortedPositions[mid];
		}
		return -( low + 1 );
	}
}
