/*
 * Emits a running count for a group: the first value gets 1, the second 2, and so on, one result
 * per value. finish reads the group's values from the fetcher only to learn how many there are;
 * their contents are ignored. start resets the counter and must precede each finish, since finish
 * keeps adding to it.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.AggregationTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.BaseAggregationInstance;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IStartFinishListener;
import com.obvivio.birt.data.linkeddatamodel.impl.formula.FormulaTargetValueFetcher;

import java.util.List;

public class RunningCount extends BaseAggregationInstance
{
	private IStartFinishListener fetcher;
	private int countResult = 0;
	private int groupLevel;

	public RunningCount( List<Object> valueHolder, IStartFinishListener fetcher, int groupLevel )
	{
		super( valueHolder );
		this.fetcher = fetcher;
		this.groupLevel = groupLevel;
	}

	public void start( ) throws LinkedDataModelException
	{
		countResult = 0;
	}

	public void finish( ) throws LinkedDataModelException
	{
		// For a fetcher of neither type nothing is added.
		if( fetcher instanceof AggregationTargetValueFetcher )
		{
			finish( ( (AggregationTargetValueFetcher) fetcher ).getValueList( groupLevel ) );
		}
		else if( fetcher instanceof FormulaTargetValueFetcher )
		{
			finish( ( (FormulaTargetValueFetcher) fetcher ).getRealValueList( groupLevel ) );
		}
	}

	private void finish( List<Object> values )
	{
		for ( int i = 0; i < values.size( ); i++ )
		{
			countResult++;
			addValue( countResult );
		}
	}

}
