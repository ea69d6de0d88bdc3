/*
 * Computes, for each value of a group, its relative position in sorted order as a fraction from 0
 * to 1, and emits one result per input value in the input's order. finish pulls the group's values
 * from whichever fetcher was supplied and wraps each in an ObjectAndIndex. It then sorts a second
 * list holding the same wrappers and writes each sorted position back into its wrapper, so the
 * original list can read the positions in input order. start does nothing; all the work happens in
 * finish.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.AggregationTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.BaseAggregationInstance;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IStartFinishListener;
import com.obvivio.birt.data.linkeddatamodel.impl.formula.FormulaTargetValueFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PercentRank extends BaseAggregationInstance
{
	private IStartFinishListener fetcher;
	private int groupLevel;
	
	public PercentRank( List<Object> valueHolder, IStartFinishListener fetcher, int groupLevel )
	{
		super( valueHolder );
		this.fetcher = fetcher;
		this.groupLevel = groupLevel;
	}
	
	public void start( ) throws LinkedDataModelException
	{
	}

	public void finish( ) throws LinkedDataModelException
	{
		// Only these two fetcher types are handled; for any other type nothing is added.
		if( fetcher instanceof AggregationTargetValueFetcher)
		{
			finish( ( (AggregationTargetValueFetcher) fetcher ).getValueList( groupLevel )  );
		}
		else if( fetcher instanceof FormulaTargetValueFetcher )
		{
			finish( ( (FormulaTargetValueFetcher) fetcher ).getRealValueList( groupLevel ) );
		}
		
	}
	
	private void finish( List<Object> values)
	{
		// A single value would make the divisor below zero, so it is given 1 directly.
		if ( values.size( ) == 1 )
		{
			this.addValue( 1d );
			return;
		}
		List<ObjectAndIndex> original = new ArrayList<>( );
		for( Object obj : values )
		{
			original.add( new ObjectAndIndex( obj ) );
		}
		// The copy shares the wrapper objects, so indexes written while walking the sorted copy
		// are visible through original, which keeps input order.
		List<ObjectAndIndex> toBeSorted = new ArrayList<>( original );
		Collections.sort( toBeSorted );
		// reset the index
		for(int i=0; i<toBeSorted.size( ); i++ )
		{
			toBeSorted.get( i ).index = i;
		}
		
		// Example: values 30, 10 and 20 sort to positions 2, 0 and 1; with length 2 the results
		// are 1.0, 0.0 and 0.5. Equal values get distinct positions, since the stable sort keeps
		// them in input order.
		double length = original.size( ) - 1;
		
		for( int i=0; i<original.size( ); i++ )
		{
			ObjectAndIndex object = original.get( i );
			int index = object.index;
			addValue( index/length );
		}
	}
	
	
	private class ObjectAndIndex implements Comparable<ObjectAndIndex>
	{
		private Object obj;
		private int index;
		
		public ObjectAndIndex( Object obj )
		{
			this.obj = obj;
		}
		
		public int compareTo( ObjectAndIndex o )
		{
			return CompareUtil.compareObject( obj, o.obj );
		}
	}
}
