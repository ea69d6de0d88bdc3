/*
 * Computes a weighted average for one group level from two fetchers, one supplying values and one
 * supplying weights. start() creates fresh value and weight lists, so it must run before finish().
 * finish() fills each list through the overload that matches its fetcher's runtime type, expanding
 * leaf and node entries by their repeat factor. It then pairs the two lists by index to form
 * Σ(value × weight) / Σweight and passes the result to addValue. Because pairing is by index, both
 * lists must line up entry for entry.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.AggregationTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.BaseAggregationInstance;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.INodeColumnTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IStartFinishListener;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.LeafColumnTargetValue;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.LeafColumnTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.NodeColumnTargetValue;

import java.util.ArrayList;
import java.util.List;

public class WeightedAve extends BaseAggregationInstance {
	private IStartFinishListener fetcher, weightFetcher;
	private int groupLevel;
	/**
	 * Both lists are created in start() and filled in finish(), and they stay null until start()
	 * runs.
	 */
	private List valueList, weightList;
	public WeightedAve( List<Object> valueHolder, IStartFinishListener fetcher, int groupLevel, IStartFinishListener weightFetcher)
	{
		super( valueHolder );
		this.fetcher = fetcher;
		this.groupLevel = groupLevel;
		this.weightFetcher = weightFetcher;
	}
	
	public void start( ) throws LinkedDataModelException{
		valueList = new ArrayList( );
		weightList = new ArrayList( );
	}
	
	public void finish( ) throws LinkedDataModelException {
		if ( fetcher instanceof LeafColumnTargetValueFetcher )
		{
			this.finish( (LeafColumnTargetValueFetcher)this.fetcher, valueList );
		}
		else if ( fetcher instanceof INodeColumnTargetValueFetcher )
		{			
			this.finish( (INodeColumnTargetValueFetcher)this.fetcher, valueList );
		}
		else
		{
			this.finish( (AggregationTargetValueFetcher)this.fetcher, valueList );
		}
		
		// Weights are gathered the same way as values, into weightList.
		if ( weightFetcher instanceof LeafColumnTargetValueFetcher )
		{
			this.finish( (LeafColumnTargetValueFetcher)this.weightFetcher, weightList );
		}
		else if ( weightFetcher instanceof INodeColumnTargetValueFetcher )
		{			
			this.finish( (INodeColumnTargetValueFetcher)this.weightFetcher, weightList );
		}
		else
		{
			this.finish( (AggregationTargetValueFetcher)this.weightFetcher, weightList );
		}
		
		calculateWeightAve( valueList, weightList );
	}
	
	/**
	 * For values [10, 20] and weights [1, 3]: wsum = 10 + 60 = 70, weightSum = 4, and the result
	 * is 17.5.
	 */
	private void calculateWeightAve( List valueList, List weightList )
	{
		double wsum = 0;
		double weightSum = 0;
		
		// The loop runs over valueList's size, so weightList needs at least as many entries. A pair
		// whose value or weight is null is left out.
		for ( int i = 0; i < valueList.size( ); i++ )
		{
			if ( valueList.get( i ) == null || weightList.get( i ) == null )
				continue;
			wsum += ((Number)valueList.get( i )).doubleValue( ) * ((Number)weightList.get( i )).doubleValue( );
			weightSum += ((Number)weightList.get( i )).doubleValue( );
		}
		
		// If every pair was skipped or the weights total 0, this double division gives NaN or an
		// infinity rather than throwing.
		this.addValue( wsum / weightSum );
			
	}
	
	private void finish( LeafColumnTargetValueFetcher fetcher, List list )
	{
		List<LeafColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
			for ( int i = 0; i < cachedValues.size( ); i++ )
			{
				// The whole list is repeated factor times, so values [a, b] with factor 2 append
				// [a, b, a, b]. The value and weight fetchers must follow the same layout for the
				// indexes to pair.
				for ( int j = 0; j < cachedValues.get( i ).getFactor( ); j++ )
					list.addAll( cachedValues.get( i ).getValues( ) );
			}
	}
	
	private void finish( INodeColumnTargetValueFetcher fetcher, List list )
	{
		List<NodeColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
	
		for ( int i = 0; i < cachedValues.size( ); i++ )
		{
			for ( int j = 0; j < cachedValues.get( i ).getFactor( ); j++ )
				list.add( cachedValues.get( i ).getValue( ) );
		}
	}
	
	/**
	 * Appends the fetched list as is, with no factor and with nulls kept, so indexes stay aligned
	 * with the other list.
	 */
	private void finish( AggregationTargetValueFetcher fetcher, List list )
	{
		List<Object> values = fetcher.getValueList( groupLevel );
		list.addAll( values );
	}

}
