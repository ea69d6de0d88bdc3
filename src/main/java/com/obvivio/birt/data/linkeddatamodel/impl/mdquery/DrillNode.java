/*
 * Stores a set of value paths as a sorted tree, one tree level per edge column, and answers
 * whether a tuple of values or ecodes follows a path in it. add puts each level's values into the
 * child list at the position binarySearch reports, so each child list stays ordered by
 * CompareUtil.compareObject. The acceptTuple and accept walks rely on that order to find a child
 * at each level. A root built with the boolean constructor carries a placeholder value and records
 * whether the tree holds ecodes or plain values.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DrillNode
{
	private boolean isEcodeBased;
	/**
	 * Kept sorted by nodeValue; binarySearch gives wrong answers if entries are inserted out of
	 * order.
	 */
	private List<DrillNode> child = new ArrayList<DrillNode>( );
	private Object nodeValue;
	
	public DrillNode( boolean isEcodeBased )
	{
		// The conditional mixes an int and a String, so the Object constructor runs: an ecode root
		// holds Integer -1 and a value root holds the string ROOT.
		this( isEcodeBased ? -1 : "ROOT" );
		this.isEcodeBased = isEcodeBased;
	}
	
	public DrillNode( Object nodeValue )
	{
		this.nodeValue = nodeValue;
	}
	
	public boolean isEcodeBased( )
	{
		return this.isEcodeBased;
	}
	
	public List<DrillNode> getChild( ) throws LinkedDataModelException
	{
		return child;
	}
	
	public Object getValue( ) throws LinkedDataModelException
	{
		return this.nodeValue;
	}
	
	public void add( List<Object[]> tupe ) throws LinkedDataModelException
	{
		assert tupe.size( )>0;
		
		Object[] values = tupe.get( 0 );
		// Each element of the first array becomes a child here, with an existing equal child
		// reused. The remaining arrays are added below every one of them, so the levels form a
		// cross product of the arrays given.
		for( int i=0; i<values.length; i++ )
		{
			int index = binarySearch( values[i] );
			if( index < 0 )
			{
				//doesn't exist yet, insert at the sorted position
				index = ( index + 1 ) * -1;
				child.add( index, new DrillNode( values[i] ) );
			}
			if( tupe.size( ) > 1 )
				child.get( index ).add( tupe.subList( 1, tupe.size( ) ) );
		}
	}
	
	public boolean acceptTuple( int[] tuple ) throws LinkedDataModelException
	{
		return acceptTuple( tuple, 0 );
	}
	
	private boolean acceptTuple( int[] tuple, int start ) throws LinkedDataModelException
	{
		// A leaf accepts only a tuple whose length matches the path depth exactly.
		if( child.size( ) == 0 )
			return start == tuple.length;
		
		// A tuple shorter than the tree is accepted as a prefix.
		if( tuple.length <= start )
			return true;
		
		int index = binarySearch( tuple[start] );
		// Reached only with start below tuple.length, so a value missing from the children still
		// yields true.
		if( index < 0 )
			return start < tuple.length;
		
		return child.get( index ).acceptTuple( tuple, start+1 );
	}
	
	public boolean acceptTuple( Object[] tuple ) throws LinkedDataModelException
	{
		return acceptTuple( tuple, 0 );
	}
	
	private boolean acceptTuple( Object[] tuple, int start ) throws LinkedDataModelException
	{
		if( child.size( ) == 0 )
			return start == tuple.length;
		
		if( tuple.length <= start )
			return true;
		
		int index = binarySearch( tuple[start] );
		if( index < 0 )
			return start < tuple.length;
		
		return child.get( index ).acceptTuple( tuple, start+1 );
	}
	
	public int accept( Object[] tupe ) throws LinkedDataModelException
	{
		return accept( tupe, 0 );
	}
	
	private int accept( Object[] tuple, int start ) throws LinkedDataModelException
	{
		// At a leaf the result is the number of tuple entries left past the path, and a value not
		// found on the way gives -1. Callers must pass a tuple at least as deep as the path, since
		// the lookup reads tuple[start] without checking its length.
		if( child.size( ) == 0 )
			return tuple.length - start;
		
		int index = binarySearch( tuple[start] );
		if( index < 0 )
			return -1;
		
		return child.get( index ).accept( tuple, start+1 );
	}
	
	public int accept( int[] tupe ) throws LinkedDataModelException
	{
		return accept( tupe, 0 );
	}
	
	private int accept( int[] tuple, int start ) throws LinkedDataModelException
	{
		// Unlike the Object[] overload, this returns the depth reached at a leaf, and tuple.length
		// when a value is missing.
		if( child.size( ) == 0 )
			return start;
		
		int index = binarySearch( tuple[start] );
		if( index < 0 )
			return tuple.length;
		
		return child.get( index ).accept( tuple, start+1 );
	}
	
	/**
	 * A hit gives the child's index and a miss gives -(insertionPoint+1). With children 10, 20, 30
	 * and key 25 the search ends with low 2 and returns -3.
	 */
	public int binarySearch( Object key )
	{
		int low = 0;
        int high = child.size( )-1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            int cmp = CompareUtil.compareObject(child.get( mid ).nodeValue, key);

            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return mid; 
        }
        return -(low + 1); 
	}
	
	public Set<Object> getChildValue(int childLevel) throws LinkedDataModelException
	{
		Set<Object> values = new HashSet<Object>();
		// Each level down adds the Set returned for every child as one element, so childLevel 1
		// yields a set of single-value sets.
		if(childLevel > 0)
		{
			childLevel--;
			for(DrillNode node : child)
			{
				values.add(node.getChildValue(childLevel));
			}
		}
		else{
			values.add(nodeValue);
		}
		return values;
	}
	
	public String toString( )
	{
		return String.valueOf( nodeValue );
	}
	
}
