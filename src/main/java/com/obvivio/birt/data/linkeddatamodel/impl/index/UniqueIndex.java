/*
 * Stores one row index per column value in an int array indexed by the value, and answers both set
 * and single lookups from it.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.index;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import it.uniroma3.mat.extendedset.intset.ConciseSet;
import it.uniroma3.mat.extendedset.intset.IntSet;

/**
 * This is the UniqueIndex implementation
 * Note: You need make sure the input column is sorted and unique
 */

public class UniqueIndex extends AbstractIndex implements IUniqueIndex
{
	private int[] indexes;
	
	public UniqueIndex( int size )
	{
		// Slots never written hold 0, so a value never added reads as row 0.
		indexes = new int[size];
	}

	public IntSet getIndex( int columnValue ) throws LinkedDataModelException
	{
		ConciseSet result = new ConciseSet( );
		
		try
		{
			result.add(indexes[columnValue]);
			return result;
		}
		catch ( Exception e )
		{
			// Any failure, such as a value outside the array, becomes an empty set only for
			// Integer.MAX_VALUE or MIN_VALUE; other values raise IncorrectStatus with the cause.
			if ( columnValue == Integer.MAX_VALUE
					|| columnValue == Integer.MIN_VALUE )
				return result;

			throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.IncorrectStatus, e);
		}

	}

	public void addIndex( int columnValue, int index ) throws LinkedDataModelException
	{
			indexes[columnValue] = index;
	}

	public int getUniqueIndex( int columnValue ) throws LinkedDataModelException
	{
		try
		{
			return indexes[columnValue];
		}
		catch ( Exception e )
		{
			// Only Integer.MAX_VALUE is answered here, with -1; MIN_VALUE and other out-of-range
			// values raise IncorrectStatus.
			if ( columnValue == Integer.MAX_VALUE )
				return - 1;

			throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.IncorrectStatus, e);
		}

	}

}
