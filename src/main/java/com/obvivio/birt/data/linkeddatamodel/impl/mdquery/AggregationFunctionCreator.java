/*
 * Turns an aggregation function constant into a new aggregation instance for evaluation.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.BaseAggregationInstance;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Ave;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Count;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.CountDistinct;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.First;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Last;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Max;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Median;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Min;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Mode;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.StdDev;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Sum;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Variance;

class AggregationFunctionCreator
{
	/**
	 * Each call builds a new instance, so no state is shared between callers. Twelve constants are
	 * handled. Only COUNT receives nestedAggr, and every other branch ignores it. An unhandled
	 * constant, or null, falls through to a null return, so callers must check the result before
	 * they use it. The comparisons use ==, so a null func reaches that branch without an
	 * exception.
	 */
	public static BaseAggregationInstance createAggregationFunction( AggregationConstants.AggregationFunction func,
			boolean nestedAggr )
	{
		if ( func == AggregationConstants.AggregationFunction.SUM )
		{
			return new Sum( );
		}
		else if ( func == AggregationConstants.AggregationFunction.COUNT )
		{
			return new Count( nestedAggr );
		}
		else if ( func == AggregationConstants.AggregationFunction.MAX )
		{
			return new Max( );
		}
		else if ( func == AggregationConstants.AggregationFunction.MIN )
		{
			return new Min( );
		}
		else if ( func == AggregationConstants.AggregationFunction.FIRST )
		{
			return new First( );
		}
		else if ( func == AggregationConstants.AggregationFunction.AVE )
		{
			return new Ave( );
		}
		else if ( func == AggregationConstants.AggregationFunction.MEDIAN )
		{
			return new Median( );
		}
		else if ( func == AggregationConstants.AggregationFunction.MODE )
		{
			return new Mode( );
		}
		else if ( func == AggregationConstants.AggregationFunction.STDDEV )
		{
			return new StdDev( );
		}
		else if ( func == AggregationConstants.AggregationFunction.VARIANCE )
		{
			return new Variance( );
		}
		else if ( func == AggregationConstants.AggregationFunction.LAST )
		{
			return new Last( );
		}
		else if ( func == AggregationConstants.AggregationFunction.COUNTDISTINCT )
		{
			return new CountDistinct( );
		}
		else
		{
			return null;
		}
	}
}
