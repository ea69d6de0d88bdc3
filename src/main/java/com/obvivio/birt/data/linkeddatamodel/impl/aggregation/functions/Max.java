/*
 * Finds the largest non-null value of a group, either from a fetcher when finish runs or from a
 * list given to getResultFromValueList, and appends it through addValue. maxResult and
 * isRowAvailable carry running state across the helpers. Only start resets them, so start must run
 * before each finish, or an earlier group's maximum carries into the next.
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

import java.util.List;

public class Max extends BaseAggregationInstance
{

	private IStartFinishListener fetcher;

	private int groupLevel;
	private Object maxResult;
	/**
	 * False until the first non-null value arrives; that value is accepted without comparison, so
	 * maxResult needs no starting value.
	 */
	private boolean isRowAvailable;

	public Max( List<Object> valueHolder, IStartFinishListener fetcher,
			int groupLevel )
	{
		super( valueHolder );
		this.fetcher = fetcher;
		this.groupLevel = groupLevel;
	}

	/**
	 * getResultFromValueList does not reset this state, so repeated calls on one instance return
	 * the maximum over every list seen so far.
	 */
	public Max( )
	{
		this.maxResult = null;
		this.isRowAvailable = false;
	}

	public void start( ) throws LinkedDataModelException
	{
		this.maxResult = null;
		this.isRowAvailable = false;
	}

	public void finish( ) throws LinkedDataModelException
	{
		if ( fetcher instanceof LeafColumnTargetValueFetcher )
			finish( (LeafColumnTargetValueFetcher) fetcher );
		else if ( fetcher instanceof INodeColumnTargetValueFetcher )
			finish( (INodeColumnTargetValueFetcher) fetcher );
		else
			finish( (AggregationTargetValueFetcher) fetcher );
	}

	/**
	 * The maximum runs across all cached lists of the group, not per list. Repeat factors are
	 * ignored, as copies cannot change a maximum.
	 */
	private void finish( LeafColumnTargetValueFetcher fetcher )
	{
		List<LeafColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
		for ( int i = 0; i < cachedValues.size( ); i++ )
		{
			maxOnList( cachedValues.get( i ).getValues( ) );
		}
		addValue( this.maxResult );
	}

	private void maxOnList( List<Object> values )
	{
		for ( Object o : values )
		{
			if ( isGreaterThan( o, this.maxResult ) )
				this.maxResult = o;
		}
	}

	private void finish( INodeColumnTargetValueFetcher fetcher )
	{
		List<NodeColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );

		for ( int i = 0; i < cachedValues.size( ); i++ )
		{
			if ( isGreaterThan( cachedValues.get( i ).getValue( ), this.maxResult ) )
				this.maxResult = cachedValues.get( i ).getValue( );
		}
		addValue( this.maxResult );
	}

	private void finish( AggregationTargetValueFetcher fetcher )
	{
		List<Object> values = fetcher.getValueList( groupLevel );
		maxOnList( values );
		addValue( this.maxResult );
	}

	/**
	 * A null origin is never greater, so nulls are skipped, and an all-null or empty group yields
	 * null. After the first value both operands must be Comparable, or a RuntimeException is
	 * thrown. For [null, 3, 7, 5], 3 is accepted first, 7 replaces it and 5 does not, giving 7.
	 */
	@SuppressWarnings("unchecked")
	private boolean isGreaterThan( Object origin, Object target )
	{
		if ( !isRowAvailable && origin != null )
		{
			isRowAvailable = true;
			return true;
		}
		else if ( origin == null )
		{
			return false;
		}

		if ( origin instanceof Comparable && target instanceof Comparable )
		{
			return ( (Comparable) origin ).compareTo( target ) > 0 ? true
					: false;
		}
		else
		{
			throw new RuntimeException( );
		}

	}

	@Override
	public Object getResultFromValueList( List<Object> valueList )
	{
		maxOnList( valueList );
		return this.maxResult;
	}
}
