/*
 * Builds a run-length encoded column of ecodes. First feed is called once per row, then finishFeed
 * freezes the runs into arrays. Only after that do next, getValue and the boundary getters walk
 * the runs, so the calls must come in that order.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader;

public class JoinTargetNodeColumnLoader implements IRLEColumnLoader
{
	private IColumnDictionary dict;

	private ArrayFeeder valueFeeder = new ArrayFeeder( );

	private ArrayFeeder startFeeder = new ArrayFeeder( );

	private int[] values;
	private int[] starts;
	private int last;
	private int offset;
	
	private int size;

	public JoinTargetNodeColumnLoader( IColumnDictionary dict )
	{
		this.size = 0;
		this.dict = dict;
		// Starting at Integer.MAX_VALUE makes the first fed ecode open a run, unless it equals
		// that value.
		this.last = Integer.MAX_VALUE;
		// At -1, the first next moves to run 0.
		this.offset = -1;
	}

	// Run-length encodes the fed ecodes: a new entry starts whenever the value changes
	public void feed( int ecode )
	{
		// For example, feeding 5, 5, 7 gives values {5, 7} and starts {0, 2}, with size ending at
		// 3.
		if ( ecode != this.last )
		{
			this.last = ecode;
			this.valueFeeder.add( ecode );
			this.startFeeder.add( size );
		}
		size++;
	}

	public void finishFeed( )
	{
		// Adds a closing start so getBoundaryEnd works for the last run as well. With starts {0,
		// 2, 3}, run 7 ends at 3 - 1 = 2.
		this.startFeeder.add( size );
		this.values = this.valueFeeder.get( );
		this.starts = this.startFeeder.get( );
		valueFeeder = null;
		startFeeder = null;
	}

	public IColumnDictionary getDictionary( ) throws LinkedDataModelException
	{
		return dict;
	}

	public int getValue( ) throws LinkedDataModelException
	{
		return values[offset];
	}

	public boolean next( ) throws LinkedDataModelException
	{
		offset++;
		return offset < values.length;
	}

	public int getEntryCount( ) throws LinkedDataModelException
	{
		return values.length;
	}

	public int getBoundaryStart( ) throws LinkedDataModelException
	{
		return starts[offset];
	}

	public int getBoundaryEnd( ) throws LinkedDataModelException
	{
		return starts[offset + 1] - 1;
	}
}
