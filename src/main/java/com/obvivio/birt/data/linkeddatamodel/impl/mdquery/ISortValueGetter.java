/*
 * Collects one sort key per row through add and returns the key for a row's position through
 * getSortKey.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

public interface ISortValueGetter
{
	void add( int[] ecodes );

	Object getSortKey( int index );
}
