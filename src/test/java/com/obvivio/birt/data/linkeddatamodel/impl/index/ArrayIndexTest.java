/*
 * Fills an ArrayIndex with one code per row and checks that asking for a set of codes gives the
 * sorted union of their rows without changing the per-code sets.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.index;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ArrayIndexTest
{
	@Test
	public void rowsOfSeveralCodesAreTheirAscendingUnion( ) throws Exception
	{
		ArrayIndex index = new ArrayIndex( 4 );
		// Code 2 sits at rows 0, 2 and 6 and code 0 at rows 1 and 4; code 9 is never added and
		// contributes nothing.
		int[] codes = { 2, 0, 2, 1, 0, 3, 2 };
		for ( int row = 0; row < codes.length; row++ )
			index.addIndex( codes[row], row );

		assertArrayEquals( new int[]{ 0, 1, 2, 4, 6 },
				index.getIndex( new HashSet<Integer>( Arrays.asList( 2, 0 ) ) ).toArray( ) );
		assertArrayEquals( new int[]{ 0, 2, 6 },
				index.getIndex( new HashSet<Integer>( Arrays.asList( 2, 9 ) ) ).toArray( ) );
		// the index's own sets are left as they were
		assertArrayEquals( new int[]{ 0, 2, 6 }, index.getIndex( 2 ).toArray( ) );
	}
}
