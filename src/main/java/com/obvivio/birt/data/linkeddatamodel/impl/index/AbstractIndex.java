/*
 * Answers lookups for a set of ecodes by calling the subclass's single-key getIndex once per ecode
 * and combining the resulting per-key sets into one.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.index;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IIndex;

import it.uniroma3.mat.extendedset.intset.ArraySet;
import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.Iterator;
import java.util.Set;

public abstract class AbstractIndex implements IIndex
{
	public IntSet getIndex( Set<Integer> ecodes ) throws LinkedDataModelException
	{
		IntSet[] temp = new IntSet[ecodes.size( )];

		Iterator<Integer> ecodesIt = ecodes.iterator( );

		for ( int i = 0; i < temp.length; i++ )
		{
			temp[i] = getIndex( ecodesIt.next( ).intValue( ) );
		}

		// A single key returns the subclass's own set as is; otherwise the iterator of
		// OrIntSetImpl over all per-key sets is drained into a new ArraySet.
		if ( temp.length == 1 )
		{
			return temp[0];
		}
		else
		{
			ArraySet result = new ArraySet( );

			IntSet.IntIterator it = new OrIntSetImpl( temp ).iterator( );

			while ( it.hasNext( ) )
			{
				result.add( it.next( ) );
			}

			return result;
		}
	}
}
