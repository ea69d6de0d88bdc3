/*
 * Computes one internal-rate-of-return value per group when finish runs, by passing the group's
 * values and intrate to Finance.irr. The constructor fixes the fetcher, group level and intrate,
 * and start does nothing. finish picks a route by the fetcher's runtime type. Leaf and node
 * fetchers pair values with a repeat factor, so each value is copied factor times before the
 * calculation. The single result is appended through addValue.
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
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

@SuppressWarnings("unchecked")
public class Irr extends BaseAggregationInstance
{
	private IStartFinishListener fetcher;

	private int groupLevel;
	/**
	 * Stays 0 when arguments is null; otherwise it is set once in the constructor and passed
	 * unchanged to every Finance.irr call.
	 */
	private double intrate = 0;

	public Irr( List<Object> valueHolder, IStartFinishListener fetcher,
			int groupLevel, Object[] arguments ) throws LinkedDataModelException
	{
		super( valueHolder );
		this.fetcher = fetcher;
		this.groupLevel = groupLevel;

		if ( arguments != null )
		{
			try
			{
				// A ColumnMeta argument is evaluated through its formula and converted to double;
				// any other first argument is only cast, so it must already be a Number.
				if ( arguments[0] instanceof ColumnMeta )
				{
					ColumnMeta meta = (ColumnMeta) arguments[0];
					this.intrate = ( (Double) DataTypeUtil.convert( meta.getFormula( )
							.evaluate( ), DataType.DOUBLE_TYPE ) ).doubleValue( );
				}
				else
				{
					this.intrate = ( (Number) arguments[0] ).doubleValue( );
				}
			}
			catch ( BirtException ex )
			{
				throw LinkedDataModelException.wrap( ex );
			}
		}
	}

	public void start( ) throws LinkedDataModelException
	{

	}

	/**
	 * Any fetcher that is neither a leaf nor a node fetcher is cast to
	 * AggregationTargetValueFetcher by the last branch.
	 */
	public void finish( ) throws LinkedDataModelException
	{
		if ( fetcher instanceof LeafColumnTargetValueFetcher )
			finish( (LeafColumnTargetValueFetcher) fetcher );
		else if ( fetcher instanceof INodeColumnTargetValueFetcher )
			finish( (INodeColumnTargetValueFetcher) fetcher );
		else
			finish( (AggregationTargetValueFetcher) fetcher );
	}

	private void finish( LeafColumnTargetValueFetcher fetcher )
	{
		List<LeafColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
		List<Object> values = new ArrayList<Object>( );
		for ( int i = 0; i < cachedValues.size( ); i++ )
		{
			values.addAll( getCandidateList( cachedValues.get( i )
					.getValues( ),
					cachedValues.get( i ).getFactor( ) ) );
		}
		addValue( getIrrValueFromList( values ) );
	}

	/**
	 * Repeats each value factor times in input order, e.g. [3, 5] with factor 2 gives [3, 3, 5,
	 * 5]; a factor of 0 or less drops the values.
	 */
	private List getCandidateList( List values, int factor )
	{
		List result = new ArrayList( );
		for ( Object o : values )
		{
			for ( int i = 0; i < factor; i++ )
			{
				result.add( o );
			}
		}
		return result;
	}

	/**
	 * An empty list and any exception from Finance.irr both yield 0, the same result as a genuine
	 * zero rate.
	 */
	private double getIrrValueFromList( List list )
	{
		if ( list.size( ) > 0 )
			try
			{
				return Finance.irr( list.toArray( ), intrate );
			}
			catch ( Exception e )
			{
				return 0;
			}
		return 0;
	}

	private void finish( INodeColumnTargetValueFetcher fetcher )
	{
		List<NodeColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );

		List<Object> values = new ArrayList<Object>( );
		for ( int i = 0; i < cachedValues.size( ); i++ )
		{
			for ( int j = 0; j < cachedValues.get( i ).getFactor( ); j++ )
			{
				values.add( cachedValues.get( i ).getValue( ) );
			}
		}
		addValue( getIrrValueFromList( values ) );
	}

	private void finish( AggregationTargetValueFetcher fetcher )
	{
		// Factor 1 turns the fetched list into a copy without repeats.
		List values = getCandidateList( fetcher.getValueList( groupLevel ), 1 );
		addValue( getIrrValueFromList( values ) );
	}
}
