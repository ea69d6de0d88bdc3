/*
 * Emits a running total for a group, one result per value, each being the sum of all values up to
 * and including that one. finish reads the values from the fetcher and accumulates them in
 * sumResult. start resets sumResult, so it must be called before each finish or the totals
 * continue from the previous group.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.AggregationTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.BaseAggregationInstance;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IStartFinishListener;
import com.obvivio.birt.data.linkeddatamodel.impl.formula.FormulaTargetValueFetcher;

import java.util.List;

public class RunningSum extends BaseAggregationInstance
{
	private IStartFinishListener fetcher;
	private double sumResult = 0;
	private int groupLevel;

	public RunningSum(List<Object> valueHolder, IStartFinishListener fetcher, int groupLevel)
	{
		super( valueHolder );
		this.fetcher = fetcher;
		this.groupLevel = groupLevel;
	}

	public void start( ) throws LinkedDataModelException
	{
		sumResult = 0;
	}

	public void finish( ) throws LinkedDataModelException
	{
		if( fetcher instanceof AggregationTargetValueFetcher ) {
			finish(((AggregationTargetValueFetcher)fetcher).getValueList(groupLevel));
		}
		else if( fetcher instanceof FormulaTargetValueFetcher )
		{
			finish(((FormulaTargetValueFetcher)fetcher).getRealValueList(groupLevel));
		}
	}

	private void finish( List<Object> values )
	{
		// Example: values 3, 4 and 5 give 3, 7 and 12. Every value must be a Number or the cast
		// fails.
		for( Object o : values )
		{
			sumResult += ( (Number) o ).doubleValue( );
			addValue( sumResult );
		}
	}
}
