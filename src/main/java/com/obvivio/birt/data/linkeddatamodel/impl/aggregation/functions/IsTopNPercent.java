/*
 * Marks each value of a group true when its descending rank divided by the group size is at most a
 * given percentage, appending one boolean per value in original order. The sorted copy and the
 * input-order list share ObjectAndIndex wrappers, so ranks written through one can be read through
 * the other.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.AggregationTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.BaseAggregationInstance;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IStartFinishListener;
import com.obvivio.birt.data.linkeddatamodel.impl.formula.FormulaTargetValueFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class IsTopNPercent extends BaseAggregationInstance
{
	private IStartFinishListener fetcher;
	private int groupLevel;
	/**
	 * Held as a fraction: the converted double argument is divided by 100, so 50 becomes 0.5. The
	 * default of 1 marks every value.
	 */
	private double N = 1;
	private class ObjectAndIndex implements Comparable<ObjectAndIndex>
	{
		private Object obj;
		private int index;

		public ObjectAndIndex( Object obj )
		{
			this.obj = obj;
		}

		/**
		 * Swapped operands sort in descending order, so the largest value gets rank 1.
		 */
		public int compareTo( ObjectAndIndex o )
		{
			return CompareUtil.compareObject( o.obj, this.obj );
		}
	}

	public IsTopNPercent( List<Object> valueHolder,
			IStartFinishListener fetcher, int groupLevel, Object[] arguments )
			throws LinkedDataModelException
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

					this.N = ( (Number) DataTypeUtil.convert( meta.getFormula( )
							.evaluate( ), DataType.DOUBLE_TYPE ) ).doubleValue( ) / 100;
				}
				else
				{
					this.N = ( (Number) DataTypeUtil.convert( arguments[0],
							DataType.DOUBLE_TYPE ) ).doubleValue( ) / 100;
				}
			}
			catch ( BirtException e )
			{
				throw LinkedDataModelException.wrap( e );
			}
		}
	}

	public void start( ) throws LinkedDataModelException
	{

	}

	/**
	 * A fetcher of any other type adds no values.
	 */
	public void finish( ) throws LinkedDataModelException
	{
		if ( fetcher instanceof AggregationTargetValueFetcher )
			finish( ( (AggregationTargetValueFetcher) fetcher ).getValueList( groupLevel ) );
		else if ( fetcher instanceof FormulaTargetValueFetcher )
			finish( ( (FormulaTargetValueFetcher) fetcher ).getRealValueList( groupLevel ) );
	}

	private void finish( List<Object> values )
	{
		List<ObjectAndIndex> originalList = new ArrayList<ObjectAndIndex>( );
		for ( Object obj : values )
		{
			originalList.add( new ObjectAndIndex( obj ) );
		}

		List<ObjectAndIndex> toBeSorted = new ArrayList<ObjectAndIndex>( originalList );
		Collections.sort( toBeSorted );
		for ( int i = 0; i < toBeSorted.size( ); i++ )
		{
			toBeSorted.get( i ).index = i + 1;
		}
		// A double len keeps the division fractional. With [4, 8, 6, 1] and N = 0.5, the ranks are
		// 3, 1, 2 and 4 and the ratios 0.75, 0.25, 0.5 and 1.0, giving [false, true, true, false].
		double len = originalList.size( );
		for ( int i = 0; i < originalList.size( ); i++ )
		{
			int index = originalList.get( i ).index;
			addValue( index / len <= N );
		}

	}
}
