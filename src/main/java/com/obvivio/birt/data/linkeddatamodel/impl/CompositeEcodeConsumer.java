/*
 * Fans a single ecode array out to several consumers, calling them in the order they were added.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.IEcodeConsumer;

import java.util.ArrayList;
import java.util.List;

public class CompositeEcodeConsumer implements IEcodeConsumer
{
	private List<IEcodeConsumer> consumers;

	public CompositeEcodeConsumer( )
	{
		consumers = new ArrayList<IEcodeConsumer>( );
	}

	public void add( IEcodeConsumer consumer )
	{
		consumers.add( consumer );
	}

	public void consumeEcodes( int[] ecodes )
			throws LinkedDataModelException
	{
		for( IEcodeConsumer consumer : consumers )
			consumer.consumeEcodes( ecodes );
	}

	public IEcodeConsumer get( int index )
	{
		// Indexes follow insertion order.
		return this.consumers.get( index );
	}
}
