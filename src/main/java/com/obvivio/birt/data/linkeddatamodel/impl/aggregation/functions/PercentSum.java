/*
 * Emits each value of a group divided by the group's total, one share per value in input order.
 * finish reads the values from the fetcher, sums them into sumResult in a first pass, then divides
 * each value by that sum in a second pass. start resets the sum and must be called before each
 * finish.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.AggregationTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.BaseAggregationInstance;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IStartFinishListener;
import com.obvivio.birt.data.linkeddatamodel.impl.formula.FormulaTargetValueFetcher;

import java.util.List;

public class PercentSum extends BaseAggregationInstance
{
	private IStartFinishListener fetcher;
	/**
	 * Reset only in start, so a second finish without a start adds onto the earlier total.
	 */
	private double sumResult = 0;
	private int groupLevel;

	public PercentSum( List<Object> valueHolder,IStartFinishListener fetcher, int groupLevel )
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
		if( fetcher instanceof AggregationTargetValueFetcher)
		{
			finish( ( (AggregationTargetValueFetcher) fetcher ).getValueList( groupLevel )  );
		}
		else if( fetcher instanceof FormulaTargetValueFetcher )
		{
			finish( ( (FormulaTargetValueFetcher) fetcher ).getRealValueList( groupLevel ) );
		}
		
	}

	private void finish( List<Object> values )
	{
		for( Object o : values )
		{
			sumResult += ( (Number) o ).doubleValue( );
		}
		
		// Example: 1, 3 and 4 total 8, giving 0.125, 0.375 and 0.5. Every value must be a Number
		// or the cast fails.
		for( Object o : values )
		{
			addValue( ((Number) o ).doubleValue( )/sumResult );
		}
	}
}
