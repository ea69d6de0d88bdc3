/*
 * Computes one interpolated quartile per group, using the same method as a percentile but with the
 * fraction chosen by a quartile number from 0 to 4. The constructor reads that number from the
 * first argument, as a literal Number or as a column formula converted to an integer. It then maps
 * the number to 0, 0.25, 0.5, 0.75 or 1. finish gathers the group's values by fetcher type,
 * weighting leaf and node values by their repeat factor, and adds a single result.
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

public class Quartile extends BaseAggregationInstance
{
	private IStartFinishListener fetcher;

	private int groupLevel;

	/**
	 * Stays 0 when arguments is null, which yields the minimum.
	 */
	private double pctValue = 0;

	public Quartile( List<Object> valueHolder, IStartFinishListener fetcher,
			int groupLevel, Object[] arguments ) throws LinkedDataModelException
	{
		super( valueHolder );
		this.fetcher = fetcher;
		this.groupLevel = groupLevel;

		if ( arguments != null )
		{
			int i = 0;
			try
			{
				if ( arguments[0] instanceof ColumnMeta )
				{
					ColumnMeta meta = (ColumnMeta) arguments[0];
					i = (Integer) DataTypeUtil.convert( meta.getFormula( ).evaluate( ),
							DataType.INTEGER_TYPE );
				}
				else
				{
					// intValue truncates, so an argument of 2.9 selects quartile 2.
					i = ( (Number) arguments[0] ).intValue( );
				}
			}
			catch ( BirtException e )
			{
				throw LinkedDataModelException.wrap( e );
			}
			if( i<0 || i>4 )
			{
				throw new LinkedDataModelException(
						LinkedDataModelException.ErrorCode.IncorrectQuartileArgument,
						i );
			}
			// Each of these fractions is exactly representable as a float, so widening to double
			// loses nothing.
			if ( i == 0 )
			{
				pctValue = 0f;
			}
			else if ( i == 1 )
			{
				pctValue = 0.25f;
			}
			else if ( i == 2 )
			{
				pctValue = 0.5f;
			}
			else if ( i == 3 )
			{
				pctValue = 0.75f;
			}
			else if ( i == 4 )
			{
				pctValue = 1f;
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
		// Leaf fetchers are checked before the node interface; any other fetcher is cast to
		// AggregationTargetValueFetcher.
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
	 * Weights each value by repeating it factor times in a new list; a factor of zero or less
	 * drops it.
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
	 * Example: quartile 1 over sorted 1, 2, 3, 4 gives n = 0.25 times 3 plus 1 = 1.75 and k 1, so
	 * 1 plus 0.75 times (2 minus 1), which is 1.75. An empty list returns 0.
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
			// Skipping list.get(k) when n is whole keeps quartile 4 in range, since k then equals
			// the list size.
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
		
		// Copying with a factor of 1 means the sort reorders a fresh list, not the fetcher's own.
		List list = getCandidateList( values, 1 );
		double result = getPercentileValueFromList( list );
		addValue( result );
	}
}
