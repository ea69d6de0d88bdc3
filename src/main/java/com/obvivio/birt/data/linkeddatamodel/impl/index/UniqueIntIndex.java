/*
 * Finds the single row holding a value by binary search over baseValue read through the
 * sortedValues permutation; nothing is stored per value, so the index is read-only.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.index;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.impl.Sorter;

import it.uniroma3.mat.extendedset.intset.ArraySet;
import it.uniroma3.mat.extendedset.intset.IntSet;

public class UniqueIntIndex extends AbstractIndex implements IUniqueIndex
{
	private int[] sortedValues;
	private int[] baseValue;

	public UniqueIntIndex( int[] baseValue, int[] sortedValues )
	{
		this.sortedValues = sortedValues;
		this.baseValue = baseValue;

		// Requires baseValue read through sortedValues to rise strictly: baseValue {30,10,20} with
		// sortedValues {1,2,0} reads 10, 20, 30 and passes; any tie or descent throws.
		for ( int i = 1; i < sortedValues.length; i++ )
		{
			if ( this.baseValue[sortedValues[i - 1]] >= this.baseValue[sortedValues[i]] )
			{
				throw new RuntimeException( );
			}
		}
	}
	
	public IntSet getIndex( int columnValue ) throws LinkedDataModelException
	{
		IntSet result = new ArraySet( );
		
		int index = getUniqueIndex(columnValue );
		
		// A negative search result counts as absent and gives an empty set.
		if( index >= 0 )
			result.add( index );
			
		return result;
	}

	public int getUniqueIndex( int columnValue ) throws LinkedDataModelException
	{
		return Sorter.binarySearch( baseValue, sortedValues, columnValue );
	}

	public void addIndex( int columnValue, int index )
			throws LinkedDataModelException
	{
	    throw new UnsupportedOperationException();
	}
}
