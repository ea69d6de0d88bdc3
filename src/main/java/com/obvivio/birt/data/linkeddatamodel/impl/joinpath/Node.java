/*
 * Graph vertex holding a value and a set of neighbouring nodes; equals(Node) compares the two
 * nodes' values.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.joinpath;

import java.util.HashSet;
import java.util.Set;

public class Node
{
	private Object value;
	private Set<Node> surroundings;

	public Node( Object value )
	{
		this.value = value;
		surroundings = new HashSet<Node>( );
	}

	public void add( Node node )
	{
		surroundings.add( node );
	}

	public boolean equals( Node o )
	{
		return o.value.equals( value );
	}
}
