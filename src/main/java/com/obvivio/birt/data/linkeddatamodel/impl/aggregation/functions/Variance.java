/*
 * Computes the sample variance of a column's values for one group level when the aggregation
 * finishes. finish() dispatches on the runtime type of the fetcher. Leaf and node fetchers yield
 * cached entries with a repeat factor, which are expanded into one flat list; other fetchers yield
 * a plain list. When cacheValues is set, the leaf and node paths pass that list itself to
 * addValue, leaving getResultFromValueList to reduce it later; otherwise they pass the variance.
 * The arithmetic matches StdDev's without the square root.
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

public class Variance extends BaseAggregationInstance {
	private IStartFinishListener fetcher;
	private int groupLevel;
	private boolean cacheValues;
	public Variance( List<Object> valueHolder, IStartFinishListener fetcher, int groupLevel, boolean cacheValues ){
		super( valueHolder );
		this.fetcher = fetcher;
		this.groupLevel = groupLevel;
		this.cacheValues = cacheValues;
	}
	
	public Variance( )
	{		
	}
	
	public void start( ) throws LinkedDataModelException{
	}
	
	public void finish( ) throws LinkedDataModelException {
		if ( fetcher instanceof LeafColumnTargetValueFetcher )
		{
			this.finish( (LeafColumnTargetValueFetcher)this.fetcher );
		}
		else if ( fetcher instanceof INodeColumnTargetValueFetcher )
		{
			this.finish( (INodeColumnTargetValueFetcher)this.fetcher );
		}
		else
		{
			// Any fetcher that is neither a leaf nor a node fetcher is cast here, and a different
			// type throws ClassCastException.
			this.finish( (AggregationTargetValueFetcher)this.fetcher );
		}		
	}
	
	private void finish( LeafColumnTargetValueFetcher fetcher )
	{
		List<LeafColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
		List values = new ArrayList( );
		for ( int i = 0; i < cachedValues.size( ); i++ )
		{
			values.addAll( getCandidateList( cachedValues.get( i ).getValues( ), cachedValues.get( i ).getFactor( ) ) );
		}
		
		if ( cacheValues )
			this.addValue( values );
		else
		{
			this.addValue( getVarianceValueFromList( values ) );
		}
	}
	
	/**
	 * Repeats each value in place, so [2, 4] with factor 2 becomes [2, 2, 4, 4]; a factor of 0 or
	 * less yields an empty list.
	 */
	private List getCandidateList( List<Object> values, int factor )
	{
		List result = new ArrayList( );
		for ( Object o: values )
		{
			for ( int i = 0; i < factor; i++ )
			{
				result.add( o );
			}
		}
		return result;
	}
	
	/**
	 * One-pass sample variance (n·Σx² − (Σx)²) / (n·(n−1)). For [2, 2, 4, 4]: n=4, Σx=12, Σx²=40,
	 * (160−144)/12 ≈ 1.333. Returns null when fewer than two non-null numbers remain.
	 */
	private Object getVarianceValueFromList ( List list )
	{
		Object variance = null;
		// This size check counts nulls, so the count test below is what guards the division.
		if ( list.size( ) > 1 )
		{
			double sum = 0;
			double squareSum = 0;
			int count = 0;
			for ( Object o: list )
			{
				if ( o == null )
				{
					continue;
				}
				else
				{
					double num = ((Number) o).doubleValue( );
					sum += num;
					squareSum += num * num;
					count++;
				}
			}
			// count holds only the non-null entries, since null entries add nothing to the sums.
			if ( count > 1 )
				variance = (count*squareSum - sum*sum) / ((double) count * (count-1));
		}
		return variance;
	}
	
	private void finish( INodeColumnTargetValueFetcher fetcher )
	{
		List<NodeColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
		List values = new ArrayList( );
		for ( int i = 0; i < cachedValues.size( ); i++ )
		{
			for ( int j = 0; j < cachedValues.get( i ).getFactor( ); j++ )
				values.add( cachedValues.get( i ).getValue( ) );
		}
		
		if ( cacheValues )
			this.addValue( values );
		else 
		{
			this.addValue( getVarianceValueFromList( values ) );
		}
	}
	
	private void finish( AggregationTargetValueFetcher fetcher )
	{
		// Factor 1 only copies the fetched list, and cacheValues is not consulted on this path.
		List values = getCandidateList( fetcher.getValueList( groupLevel ), 1 );
		this.addValue( getVarianceValueFromList( values ) );
	}

	@Override
	public Object getResultFromValueList( List<Object> valueList )
	{
		return getVarianceValueFromList( valueList );
	}
}
