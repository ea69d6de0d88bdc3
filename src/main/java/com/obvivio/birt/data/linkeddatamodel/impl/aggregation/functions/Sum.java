/*
 * Adds up the numeric values of a column for one group level, skipping nulls. finish() chooses a
 * path by the runtime type of the fetcher. Leaf and node fetchers give cached entries carrying a
 * repeat factor, and each value counts factor times; other fetchers give a plain list. sumResult
 * accumulates across each path and is reset only by start(), so start() must run before each
 * finish() or a previous total carries over. With cacheValues set, the leaf and node paths pass
 * the expanded value list instead, and getResultFromValueList sums it later.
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
 * Description:
 * This function returns the total sum for the specified expression
 * calculated for a given set of records.
 */
public class Sum extends BaseAggregationInstance {
	private IStartFinishListener fetcher;
	/**
	 * Running total that every non-caching finish path adds to rather than assigns.
	 */
	private double sumResult = 0;
	private int groupLevel;
	private boolean cacheValues;
	
	public Sum( ){
	}
	
	public Sum( List<Object> valueHolder, IStartFinishListener fetcher, int groupLevel, boolean cacheValues ){
		super( valueHolder );
		this.fetcher = fetcher;
		this.groupLevel = groupLevel;
		this.cacheValues = cacheValues;
	}
	
	public void start( ) throws LinkedDataModelException{
		sumResult = 0;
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
			this.finish( (AggregationTargetValueFetcher)this.fetcher );
		}
	}
	
	private void finish( LeafColumnTargetValueFetcher fetcher )
	{
		List<LeafColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
		if ( cacheValues )
		{
			List valueList = new ArrayList( );
			for ( int i = 0; i < cachedValues.size( ); i++ )
			{
				// The whole value list is appended factor times, so values [1, 2] with factor 2
				// give [1, 2, 1, 2].
				for ( int j = 0; j < cachedValues.get( i ).getFactor( ); j++ )
					valueList.addAll( cachedValues.get( i ).getValues( ) );
			}
			this.addValue( valueList );
		}
		else
		{
			for ( int i = 0; i < cachedValues.size( ); i++ )
			{
				// Multiplying a list's sum by its factor equals summing the repeated values:
				// values [1, null, 2] with factor 3 add 3 × 3 = 9.
				sumResult += sumOnList( cachedValues.get( i ).getValues( ) ) * cachedValues.get( i ).getFactor( );
			}
			this.addValue( sumResult );
		}
	}
	
	/**
	 * Skips nulls, returns 0.0 for an empty or all-null list, and throws ClassCastException on a
	 * non-Number entry.
	 */
	private double sumOnList( List<Object> values )
	{
		double result = 0;
		for ( Object o: values )
		{
			if ( o == null )
			{
				continue;
			}
			else
				result += ((Number)o).doubleValue( );
		}
		return result;
	}
	
	private void finish( INodeColumnTargetValueFetcher fetcher )
	{
		List<NodeColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
		if ( cacheValues )
		{
			List valueList = new ArrayList( );
			for ( int i = 0; i < cachedValues.size( ); i++ )
			{
				for ( int j = 0; j < cachedValues.get( i ).getFactor( ); j++ )
					valueList.add( cachedValues.get( i ).getValue( ) );
			}
			this.addValue( valueList );
		}
		else
		{
			for ( int i = 0; i < cachedValues.size( ); i++ )
			{
				// A null node value contributes nothing, whatever its factor.
				if ( cachedValues.get( i ).getValue( ) != null )
					sumResult += ((Number)cachedValues.get( i ).getValue( )).doubleValue( ) * cachedValues.get( i ).getFactor( );
			}
			this.addValue( sumResult );
		}
	}
	
	/**
	 * This path ignores cacheValues and always passes the numeric total; no factors apply here.
	 */
	private void finish( AggregationTargetValueFetcher fetcher )
	{
		List<Object> values = fetcher.getValueList( groupLevel );
		for ( Object o: values )
		{
			if ( o == null )
			{
				continue;
			}
			else
			{
				sumResult += ((Number)o).doubleValue( );
			}
		}
		this.addValue( sumResult );
	}
	
	@Override
	public Object getResultFromValueList( List<Object> valueList )
	{
		return sumOnList( valueList );
	}	
}
