/*
 * Turns each base value into an ecode through the fetcher. The whole array is built on the first
 * getData call and reused after that.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public class JoinedColumnDataGetter implements IColumnDataGetter
{
	private int[] baseValues;

	private volatile int[] data;
	
	private IJoinedColumnEcodeValueFetcher column2ColumnJoinValueFetcher;
	
	public JoinedColumnDataGetter( int[] values, IJoinedColumnEcodeValueFetcher column2ColumnJoinValueFetcher ) throws LinkedDataModelException
	{
		this.baseValues = values;
		this.data = null;
		this.column2ColumnJoinValueFetcher = column2ColumnJoinValueFetcher;
	}

	public int[] getData( ) throws LinkedDataModelException
	{
		// Double-checked locking. The volatile field lets the read without the lock see a fully
		// built array. The second check stops a thread that waited on the lock from calling
		// populate again.
		if ( data == null )
		{
			synchronized ( this )
			{
				if ( data == null )
				{
					data = populate( );
				}
			}
		}
		return data;
	}

	private int[] populate( ) throws LinkedDataModelException
	{
		int[] result = new int[baseValues.length];
		for ( int i = 0; i < baseValues.length; i++ )
		{
			result[i] = column2ColumnJoinValueFetcher.getEcode( baseValues[i] );
		}
		return result;
	}

}
