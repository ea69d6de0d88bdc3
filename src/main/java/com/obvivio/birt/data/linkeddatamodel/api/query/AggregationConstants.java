/*
 * Lists the built-in aggregation functions and classifies an aggregation definition by them. It
 * decides whether the function is running, whether the aggregation can be computed directly from a
 * raw data-set column, and which BIRT data type the result has. useDirectAggregation relies on
 * isRunning. getTargetDataType recurses through nested target aggregations to find the type that
 * FIRST, LAST, MAX, MIN and MODE pass through.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import org.eclipse.birt.core.data.DataType;

public class AggregationConstants
{

	/**
	 * Build-in aggregation functions
	 */
	public enum AggregationFunction {

		SUM,
		COUNT,
		COUNTDISTINCT,
		MAX,
		RANK,
		MIN,
		AVE,
		FIRST,
		LAST,
		MEDIAN,
		MODE,
		CONCATENATE,
		VARIANCE,
		STDDEV,
		IRR,
		MIRR,
		NPV,
		RUNNINGSUM,
		RUNNINGNPV,
		RUNNINGCOUNT,
		MOVINGAVE,
		ISTOPN,
		ISBOTTOMN,
		ISTOPNPERCENT,
		ISBOTTOMNPERCENT,
		PERCENTSUM,
		PERCENTRANK,
		PERCENTILE,
		QUARTILE,
		WEIGHTEDAVE;
	}

	/**
	 * If the aggregation should use the direct way for aggregation, usually
	 * only the aggregation builton in {@link AggregationFunction} and with
	 * target column being the raw column in the data set
	 * 
	 * @param ad
	 * @return
	 * @throws LinkedDataModelException 
	 */
	public static boolean useDirectAggregation( IAggregationDefinition ad ) throws LinkedDataModelException
	{
		// An aggregation over another aggregation, or one using a running function, is never
		// direct; neither is a target column whose data set is null.
		if ( ad.getTargetAggregation( ) != null
				|| isRunning( ad.getFunction( ) ) )
			return false;
		else if ( ad.getTargetColumn( ).getDataSet( ) == null )
			return false;
		else{
			// Only these eleven functions qualify, so MEDIAN over a raw column still returns
			// false.
			switch ( ad.getFunction( ) )
			{
				case AVE:
				case COUNT:
				case FIRST:
				case LAST:
				case MAX:
				case MIN:
				case STDDEV:
				case SUM:
				case VARIANCE:
				case WEIGHTEDAVE:
				case COUNTDISTINCT:
					return true;
				default:
					return false;
			}
		}
	}

	/**
	 * If the aggregation will return running aggregate value
	 * 
	 * @param af
	 * @return
	 */
	public static boolean isRunning(
			AggregationFunction af )
	{
		// Eleven functions count as running, including RANK, the top/bottom-N tests and the
		// percent functions; any other value, null included, falls through to false.
		if ( af == AggregationFunction.RANK )
		{
			return true;
		}
		else if ( af == AggregationFunction.RUNNINGSUM )
		{
			return true;
		}
		else if ( af == AggregationFunction.RUNNINGNPV )
		{
			return true;
		}
		else if ( af == AggregationFunction.RUNNINGCOUNT )
		{
			return true;
		}
		else if ( af == AggregationFunction.MOVINGAVE )
		{
			return true;
		}
		else if ( af == AggregationFunction.ISTOPN )
		{
			return true;
		}
		else if ( af == AggregationFunction.ISBOTTOMN )
		{
			return true;
		}
		else if ( af == AggregationFunction.ISTOPNPERCENT )
		{
			return true;
		}
		else if ( af == AggregationFunction.ISBOTTOMNPERCENT )
		{
			return true;
		}
		else if ( af == AggregationFunction.PERCENTSUM )
		{
			return true;
		}
		else if ( af == AggregationFunction.PERCENTRANK )
		{
			return true;
		}

		return false;
	}

	/**
	 * Get the target data type of a aggregation
	 * 
	 * @param aggrDefn
	 * @return
	 * @throws LinkedDataModelException 
	 */
	public static int getTargetDataType(
			IAggregationDefinition aggrDefn )
			throws LinkedDataModelException
	{
		// The input type is always resolved, through the innermost target column when aggregations
		// are nested, but only pass-through functions use it. For example, MAX of a SUM gets
		// DOUBLE_TYPE from the SUM and returns it.
		int dataType = DataType.ANY_TYPE;
		if ( aggrDefn.getTargetAggregation( ) != null )
			dataType = getTargetDataType( aggrDefn.getTargetAggregation( ) );
		else
			dataType = aggrDefn.getTargetColumn( ).getDataType( );
		// Numeric statistics map to double, counts and ranks to integer, CONCATENATE to string and
		// the top/bottom-N tests to boolean.
		switch ( aggrDefn.getFunction( ) )
		{
			case AVE:
			case STDDEV:
			case SUM:
			case VARIANCE:
			case WEIGHTEDAVE:
			case IRR:
			case MIRR:
			case NPV:
			case RUNNINGSUM:
			case RUNNINGNPV:
			case MOVINGAVE:
			case PERCENTSUM:
			case PERCENTRANK:
			case PERCENTILE:
			case QUARTILE:
			case MEDIAN:
				return DataType.DOUBLE_TYPE;
			case COUNT:
			case COUNTDISTINCT:
			case RANK:
			case RUNNINGCOUNT:
				return DataType.INTEGER_TYPE;
			case FIRST:
			case LAST:
			case MAX:
			case MIN:
			case MODE:
				return dataType;
			case CONCATENATE:
				return DataType.STRING_TYPE;
			case ISTOPN:
			case ISBOTTOMN:
			case ISTOPNPERCENT:
			case ISBOTTOMNPERCENT:
				return DataType.BOOLEAN_TYPE;
			default:
				// Every current enum constant has a case above, so this is reached only by a
				// constant that has none; a null function fails the switch with a
				// NullPointerException instead.
				throw new LinkedDataModelException(
						LinkedDataModelException.ErrorCode.UnsupportedAggregationType,
						aggrDefn.getName( ) );
		}
	}
}
