/*
 * Emits a running net present value for a group: after each value, the discounted sum of all
 * values so far. The constructor takes the discount rate from the first argument, as a literal
 * Number or an evaluated column formula. finish reads the group's values from the fetcher, and
 * addNpvValueFromList adds one result per value. The sum is local to each call, so nothing carries
 * between groups and start does nothing.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.AggregationTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.BaseAggregationInstance;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IStartFinishListener;
import com.obvivio.birt.data.linkeddatamodel.impl.formula.FormulaTargetValueFetcher;

import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class RunningNpv extends BaseAggregationInstance
{
	private IStartFinishListener fetcher;
	private int groupLevel;
	/**
	 * With null arguments the rate stays 0 and the results reduce to a plain running sum.
	 */
	private double rate = 0;

	public RunningNpv( List<Object> valueHolder, IStartFinishListener fetcher,
			int groupLevel, Object[] arguments ) throws LinkedDataModelException
	{
		super( valueHolder );
		this.fetcher = fetcher;
		this.groupLevel = groupLevel;

		if ( arguments != null )
		{
			try
			{
				if ( arguments[0] instanceof ColumnMeta )
				{
					ColumnMeta meta = (ColumnMeta) arguments[0];
					rate = (Double) DataTypeUtil.convert( meta.getFormula( ).evaluate( ),
							DataType.DOUBLE_TYPE );
				}
				else
				{
					rate = ( (Number) arguments[0] ).doubleValue( );
				}
			}
			catch ( BirtException e )
			{
				throw LinkedDataModelException.wrap( e );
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
		if ( fetcher instanceof AggregationTargetValueFetcher )
		{
			finish( ( (AggregationTargetValueFetcher) fetcher ).getValueList( groupLevel ) );
		}
		else if ( fetcher instanceof FormulaTargetValueFetcher )
		{
			finish( ( (FormulaTargetValueFetcher) fetcher ).getRealValueList( groupLevel ) );
		}
	}

	private void addNpvValueFromList( List list )
	{
		if ( list.size( ) > 0 )
		{
			double npv = 0;
			// i starts at 1 so the first value is discounted by one full period rather than left
			// as is.
			for ( int i = 1; i <= list.size( ); i++ )
			{
				double o = ( (Number) list.get( i-1 ) ).doubleValue( );
				// npv = v1/(1+r) + v2/(1+r)^2 + ... + vn/(1+r)^n
				npv = npv + o / ( Math.pow( 1.0 + rate, i ) );
				// Example: a rate of 0.1 with values 110 and 121 gives 100, then 100 plus 100,
				// which is 200.
				addValue( npv );
			}
		}
	}

	private void finish( List<Object> values )
	{
		addNpvValueFromList( values );
	}
}
