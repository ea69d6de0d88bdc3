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

/**
 * Adds the last value of the group as it arrives; no comparison is made.
 */
public class Last extends BaseAggregationInstance
{

	private IStartFinishListener fetcher;
	private int groupLevel;

	/**
	 * overloaded constructor which takes fetcher and group level. by which the
	 * instance knows which fetcher to read values from and group level shows
	 * what value list of the fetcher to read.
	 */
	public Last( List<Object> valueHolder, IStartFinishListener fetcher,
			int groupLevel )
	{
		super( valueHolder );

		this.fetcher = fetcher;
		this.groupLevel = groupLevel;
	}

	/**
	 * creates an instance without fetcher and group level; results are then
	 * taken from value lists passed to getResultFromValueList.
	 */
	public Last( )
	{

	}

	public void start( ) throws LinkedDataModelException
	{

	}

	public void finish( ) throws LinkedDataModelException
	{
		// The leaf type is tested first; any fetcher that is neither type is cast to
		// AggregationTargetValueFetcher and fails with ClassCastException if it is not one.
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

		// Takes the last value of the last cached entry. An empty cache or an empty last entry
		// makes get(-1) throw IndexOutOfBoundsException.
		List<Object> lastList = cachedValues.get( cachedValues.size( ) - 1 )
				.getValues( );
		addValue( lastList.get( lastList.size( ) - 1 ) );
	}

	private void finish( INodeColumnTargetValueFetcher fetcher )
	{
		List<NodeColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
		// An empty cache throws IndexOutOfBoundsException.
		addValue( cachedValues.get( cachedValues.size( ) - 1 ).getValue( ) );
	}

	private void finish( AggregationTargetValueFetcher fetcher )
	{
		List<Object> values = fetcher.getValueList( groupLevel );
		addValue( values.get( values.size( ) - 1 ) );
	}

	@Override
	public Object getResultFromValueList( List<Object> valueList )
	{
		// The value is returned as stored, null included; an empty list throws
		// IndexOutOfBoundsException.
		return valueList.get( valueList.size( ) - 1 );
	}
}
