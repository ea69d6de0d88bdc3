/*
 * Computes one interpolated percentile per group. The constructor fixes the fraction pctValue from
 * the first argument, either as a literal Number or by evaluating a column formula, and rejects
 * values outside 0 to 1. finish picks a route by fetcher type. Leaf and node fetchers supply
 * values with a repeat factor, so each value is copied that many times to weight it, while the
 * plain aggregation fetcher's values are used once each. Every route ends in
 * getPercentileValueFromList and adds a single result.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.AggregationTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.BaseAggregationInstance;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.INodeColumnTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IStartFinishListener;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.LeafColumnTargetValue;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.LeafColumnTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.NodeColumnTargetValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class Percentile extends BaseAggregationInstance
{
	private IStartFinishListener fetcher;

	private int groupLevel;

	/**
	 * With null arguments this stays 0, so the minimum is returned.
	 */
	private double pctValue = 0;

	public Percentile( List<Object> valueHolder, IStartFinishListener fetcher,
			int groupLevel, Object[] arguments ) throws LinkedDataModelException
	{
		super( valueHolder );
		this.fetcher = fetcher;
		this.groupLevel = groupLevel;

		if ( arguments != null )
		{
			try
			{

				// Evaluate the formula first
				if ( arguments[0] instanceof ColumnMeta )
				{
					ColumnMeta meta = (ColumnMeta) arguments[0];
					pctValue = (Double) DataTypeUtil.convert( meta.getFormula( )
							.evaluate( ),
							DataType.DOUBLE_TYPE );
				}
				else
				{
					pctValue = ( (Number) arguments[0] ).doubleValue( );
				}
			}
			catch ( BirtException ex )
			{
				throw LinkedDataModelException.wrap( ex );
			}
			if ( pctValue < 0 || pctValue > 1 )
			{
				throw new LinkedDataModelException(
						LinkedDataModelException.ErrorCode.IncorrectPercentileArgument, pctValue );
			}
		}
	}

	@Override
	public void start( ) throws LinkedDataModelException
	{

	}

	@Override
	public void finish( ) throws LinkedDataModelException
	{
		// Leaf fetchers are tested before the node interface; any fetcher matching neither is cast
		// to AggregationTargetValueFetcher.
		if ( fetcher instanceof LeafColumnTargetValueFetcher )
		{
			finish( (LeafColumnTargetValueFetcher) fetcher );
		}
		else if ( fetcher instanceof INodeColumnTargetValueFetcher )
		{
			finish( (INodeColumnTargetValueFetcher) fetcher );
		}
		else 
		{
			finish( (AggregationTargetValueFetcher) fetcher );
		}
	}

	private void finish( LeafColumnTargetValueFetcher fetcher )
	{
		List<LeafColumnTargetValue> values = fetcher.getCachedValue( groupLevel );
		List list = new ArrayList( );
		for ( int i = 0; i < values.size( ); i++ )
		{
			list.addAll( getCandidateList( values.get( i ).getValues( ),
					values.get( i ).getFactor( ) ) );
		}
		double result = getPercentileValueFromList( list );
		addValue( result );
	}

	/**
	 * Builds a new list holding each value factor times, in order; a factor of zero or less drops
	 * the value.
	 */
	private List getCandidateList( List values, int factor )
	{
		List list = new ArrayList( );
		for ( Object obj : values )
		{
			for ( int i = 0; i < factor; i++ )
			{
				list.add( obj );
			}
		}
		return list;
	}

	/**
	 * Interpolates linearly between neighbours: n is a 1-based position, k its whole part and
	 * value its fraction. Example: sorted 10, 20, 30, 40, 50 with pctValue 0.3 gives n 2.2 and k
	 * 2, so 20 plus 0.2 times 10, which is 22. An empty list returns 0. Values must be mutually
	 * comparable Numbers.
	 */
	private double getPercentileValueFromList( List list )
	{
		double result = 0;
		double n = 0;
		int k = 0;
		double value = 0;
		if ( list.size( ) > 0 )
		{
			Collections.sort( list );
			n = pctValue * ( list.size( ) - 1 ) + 1;
			k = (int) Math.floor( n );
			value = n - k;
			double d = 0;
			// When n is whole, list.get(k) is skipped; with pctValue 1, k equals the list size and
			// reading it would go past the end.
			if ( value != 0 )
			{
				d = value
						* ( ( (Number) list.get( k ) ).doubleValue( ) - ( (Number) list.get( k - 1 ) ).doubleValue( ) );
			}
			result = ( (Number) list.get( k - 1 ) ).doubleValue( ) + d;
		}
		return result;
	}

	private void finish( INodeColumnTargetValueFetcher fetcher )
	{
		List<NodeColumnTargetValue> values = fetcher.getCachedValue( groupLevel );
		List list = new ArrayList( );
		for ( int i = 0; i < values.size( ); i++ )
		{
			for ( int j = 0; j < values.get( i ).getFactor( ); j++ )
			{
				list.add( values.get( i ).getValue( ) );
			}
		}
		
		double result = getPercentileValueFromList( list );
		addValue( result );
	}

	private void finish( AggregationTargetValueFetcher fetcher )
	{
		List values = fetcher.getValueList( groupLevel );
		
		// Copying with a factor of 1 lets the sort reorder a fresh list rather than the fetcher's
		// own.
		List list = getCandidateList( values, 1 );
		double result = getPercentileValueFromList( list );
		addValue( result );
	}
}
