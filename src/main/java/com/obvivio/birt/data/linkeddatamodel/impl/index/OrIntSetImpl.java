package com.obvivio.birt.data.linkeddatamodel.impl.index;

import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.NoSuchElementException;

/**
 * The union of several int sets, read through one ascending iterator without duplicates. Null
 * members are skipped and the sets themselves are never modified.
 */
public class OrIntSetImpl
{
	private IntSet[] sets;

	public OrIntSetImpl( IntSet[] sets )
	{
		this.sets = sets;
	}

	public IntSet.IntIterator iterator( )
	{
		final IntSet.IntIterator[] its = new IntSet.IntIterator[sets.length];
		final int[] heads = new int[sets.length];
		for ( int i = 0; i < sets.length; i++ )
		{
			if ( sets[i] != null )
			{
				its[i] = sets[i].iterator( );
				advance( its, heads, i );
			}
		}
		return new IntSet.IntIterator( ) {

			public boolean hasNext( )
			{
				for ( int i = 0; i < its.length; i++ )
				{
					if ( its[i] != null )
						return true;
				}
				return false;
			}

			public int next( )
			{
				int min = -1;
				for ( int i = 0; i < its.length; i++ )
				{
					if ( its[i] != null && ( min < 0 || heads[i] < heads[min] ) )
						min = i;
				}
				if ( min < 0 )
					throw new NoSuchElementException( );
				int value = heads[min];
				for ( int i = 0; i < its.length; i++ )
				{
					if ( its[i] != null && heads[i] == value )
						advance( its, heads, i );
				}
				return value;
			}

			public void remove( )
			{
				throw new UnsupportedOperationException( );
			}

			public void skipAllBefore( int element )
			{
				throw new UnsupportedOperationException( );
			}

			public IntSet.IntIterator clone( )
			{
				throw new UnsupportedOperationException( );
			}
		};
	}

	/**
	 * Moves member i on to its next value, or marks it done.
	 */
	private static void advance( IntSet.IntIterator[] its, int[] heads, int i )
	{
		if ( its[i].hasNext( ) )
			heads[i] = its[i].next( );
		else
			its[i] = null;
	}
}
