/*
 * Maps sparse column values to sets of row indexes, creating the set for a value on its first
 * addIndex.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.index;

import com.obvivio.birt.data.linkeddatamodel.api.IIndex;

import it.uniroma3.mat.extendedset.intset.ArraySet;
import it.uniroma3.mat.extendedset.intset.ConciseSet;
import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.HashMap;

public class HashIndex extends AbstractIndex implements IIndex
{
	private HashMap<Integer, IntSet> indexHolder = new HashMap<Integer, IntSet>( );

	public IntSet getIndex( int columnValue )
	{
		IntSet result = indexHolder.get( columnValue );

		// An unseen value yields a new empty set, not null; that set is not stored, so adding to
		// it leaves the index unchanged.
		if ( result == null )
		{
			return new ConciseSet();
		}

		return result;
	}

	public void addIndex( int columnValue, int index )
	{
		if ( indexHolder.get( columnValue ) == null )
		{
			indexHolder.put( columnValue, new ArraySet( ) );
		}

		indexHolder.get( columnValue ).add( index );
	}
}
