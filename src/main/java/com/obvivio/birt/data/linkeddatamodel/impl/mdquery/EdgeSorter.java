/*
 * Orders edge rows by several sort keys without changing the rows. It sorts row positions: a
 * comparator asks each ISortValueGetter for the key at a position, so every getter must have been
 * fed the rows in the same order as the list. The first key that differs decides the order, and
 * asc flips that key when false. Rows tied on every key keep their input order, because
 * Arrays.sort on objects is stable.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class EdgeSorter
{
	private ISortValueGetter[] sortValueGetter;
	private boolean[] asc;
	
	public EdgeSorter( ISortValueGetter[] sortValueGetter, boolean[] asc )
	{
		this.sortValueGetter = sortValueGetter;
		this.asc = asc;
	}

	public List<int[]> sort( List<int[]> ecodes ) throws LinkedDataModelException
	{
		Integer[] offsets = new Integer[ecodes.size( )];
		for ( int i = 0; i < offsets.length; i++ )
		{
			offsets[i] = i;
		}

		Arrays.sort( offsets, new Comparator<Integer>( ) {
			public int compare( Integer o1, Integer o2 )
			{
				for( int i = 0; i < sortValueGetter.length; i++)
				{
					int result = CompareUtil.compareObject( sortValueGetter[i].getSortKey( o1 ), sortValueGetter[i].getSortKey( o2 ) );
					if( result != 0 )
					{
						// A key with asc false inverts the comparison, which gives descending
						// order for that key.
						return result * ( asc[i] ? 1 : -1 );
					}
				}
				return 0;
			}
		} );

		// The result is a new list, and the input list is not reordered.
		List<int[]> sortedEcodes = new ArrayList<int[]>( );
		for ( int i = 0; i < offsets.length; i++ )
		{
			sortedEcodes.add( ecodes.get( offsets[i] ) );
		}
		return sortedEcodes;
	}
	
}
