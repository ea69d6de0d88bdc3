/*
 * Holds one compressed integer set per ecode in a fixed-size array covering ecodes 0 to size-1;
 * every set is created empty up front so addIndex can append without null checks.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.index;

import com.obvivio.birt.data.linkeddatamodel.api.IIndex;

import it.uniroma3.mat.extendedset.intset.ConciseSet;
import it.uniroma3.mat.extendedset.intset.IntSet;

public class ArrayIndex extends AbstractIndex implements IIndex
{
	private IntSet[] indexes;
	
	public ArrayIndex( int size )
	{
		indexes = new IntSet[size];
		
		for( int i = 0; i < indexes.length; i++ )
		{
			indexes[i] = new ConciseSet( );
		}
	}

	public IntSet getIndex( int columnEcode )
	{
		// Ecodes outside the array, including negatives, get a fresh empty set rather than an
		// exception.
		if( columnEcode >=0 && columnEcode < indexes.length )
			return indexes[columnEcode];
		else
			return new ConciseSet( );
	}

	public void addIndex( int columnEcode, int index )
	{
		// An out-of-range ecode throws ArrayIndexOutOfBoundsException here.
		indexes[columnEcode].add( index );
	}

}
