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
 * Adds the first value of the group as it arrives; no comparison is made.
 */
public class First extends BaseAggregationInstance
{

	private IStartFinishListener fetcher;
	private int groupLevel;

	/**
	 * overloaded constructor which takes fetcher and group level. by which the
	 * instance knows which fetcher to read values from and group level shows
	 * what value list of the fetcher to read.
	 */
	public First( List<Object> valueHolder, IStartFinishListener fetcher,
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
	public First( )
	{

	}

	public void start( ) throws LinkedDataModelException
	{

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

	private void finish( LeafColumnTargetValueFetcher fetcher )
	{
		List<LeafColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
		addValue( cachedValues.get( 0 ).getValues( ).get( 0 ) );
	}

	private void finish( INodeColumnTargetValueFetcher fetcher )
	{
		List<NodeColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
		addValue( cachedValues.get( 0 ).getValue( ) );
	}

	private void finish( AggregationTargetValueFetcher fetcher )
	{
		List<Object> values = fetcher.getValueList( groupLevel );
		addValue( values.get( 0 ) );
	}

	@Override
	public Object getResultFromValueList( List<Object> valueList )
	{
		// An empty list has no first value.
		return valueList.isEmpty( ) ? null : valueList.get( 0 );
	}
}
