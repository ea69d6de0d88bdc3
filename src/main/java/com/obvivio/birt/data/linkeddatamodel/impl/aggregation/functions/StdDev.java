/*
 * Computes the sample standard deviation of a column's values for one group level once the
 * aggregation finishes. finish() picks a path by the runtime type of the fetcher given to the
 * constructor. Leaf and node fetchers supply cached entries with a repeat factor, and these are
 * expanded into one flat list. Any other fetcher supplies a plain value list. With cacheValues
 * set, the leaf and node paths pass the expanded list itself to addValue instead of a number, and
 * getResultFromValueList later reduces such a list with the same formula.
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

/**
 * Stdev()
 * This function returns the standard deviation of the specified expression evaluated across all rows.
 *
 */
public class StdDev extends BaseAggregationInstance{
	private IStartFinishListener fetcher;
	private int groupLevel;
	private boolean cacheValues;

	public StdDev( List<Object> valueHolder, IStartFinishListener fetcher, int groupLevel, boolean cacheValues ){
		super( valueHolder );
		this.fetcher = fetcher;
		this.groupLevel = groupLevel;
		this.cacheValues = cacheValues;
	}
	
	public StdDev( ){
	}
	
	public void start( ) throws LinkedDataModelException{
	}
	
	public void finish( ) throws LinkedDataModelException {
		// Each check is for a distinct type. A fetcher that is neither a leaf nor a node fetcher
		// is cast to AggregationTargetValueFetcher in the last branch, and a different type there
		// throws ClassCastException.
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
			this.finish( (AggregationTargetValueFetcher)this.fetcher );
		}		
	}
	
	private void finish( LeafColumnTargetValueFetcher fetcher )
	{
		List<LeafColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
		List values = new ArrayList();
		for ( int i = 0; i < cachedValues.size( ); i++ )
		{
			// Each value is repeated factor times so that it weighs as that many rows; a factor of
			// 0 drops the entry's values.
			values.addAll( getCandidateList( cachedValues.get( i ).getValues( ), cachedValues.get( i ).getFactor( ) ) );
		}
		
		// When caching, the expanded list is passed on unreduced, so the calculation happens later
		// in getResultFromValueList.
		if ( cacheValues )
			this.addValue( values );
		else
			this.addValue( getStdDevValueFromList( values ) );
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
	 * Uses the one-pass form (n·Σx² − (Σx)²) / (n·(n−1)), which divides by n−1. For 2, 4, 6: n=3,
	 * Σx=12, Σx²=56, (168−144)/6 = 4, so the result is 2.0. Returns null when fewer than two
	 * non-null numbers remain, and a non-Number entry throws ClassCastException.
	 */
	private Object getStdDevValueFromList ( List list )
	{
		Object stddev = null;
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
			// count holds only the non-null entries, since null entries add
			// nothing to the sums.
			if ( count > 1 )
				stddev = Math.sqrt( (count*squareSum - sum*sum) / ((double) count * (count-1)) );
		}
		return stddev;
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
			this.addValue( getStdDevValueFromList( values ) );
		}
	}
	
	/**
	 * Factor 1 makes getCandidateList a plain copy; this path ignores cacheValues and always
	 * passes a computed value.
	 */
	private void finish( AggregationTargetValueFetcher fetcher )
	{
		List values = getCandidateList( fetcher.getValueList( groupLevel ), 1 );
		this.addValue( getStdDevValueFromList( values ) );
	}
	
	@Override
	public Object getResultFromValueList( List<Object> valueList )
	{
		return getStdDevValueFromList( valueList );
	}
	
}
