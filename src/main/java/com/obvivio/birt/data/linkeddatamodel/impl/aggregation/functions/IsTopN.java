/*
 * Marks each value of a group true when its rank in descending order is within the first N,
 * appending one boolean per value in original order. ObjectAndIndex wrappers are shared between
 * the input-order list and a sorted copy, so ranks written through the copy can be read back in
 * input order.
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

public class IsTopN extends BaseAggregationInstance
{
	private IStartFinishListener fetcher;
	private int groupLevel;
	/**
	 * Defaults to 1 when arguments is null; otherwise the first argument is converted to an
	 * integer, directly or through a ColumnMeta's formula.
	 */
	private int N = 1;
	private class ObjectAndIndex implements Comparable<ObjectAndIndex>
	{
		private Object obj;
		private int index;

		public ObjectAndIndex( Object obj )
		{
			this.obj = obj;
		}

		/**
		 * Swapping the operands reverses CompareUtil's order, so sorting puts the largest value at
		 * rank 1.
		 */
		public int compareTo( ObjectAndIndex o )
		{
			return CompareUtil.compareObject( o.obj,this.obj );
		}
	}

	public IsTopN( List<Object> valueHolder, IStartFinishListener fetcher,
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

					this.N = ( (Integer) DataTypeUtil.convert( meta.getFormula( )
							.evaluate( ), DataType.INTEGER_TYPE ) ).intValue( );
				}
				else
				{
					this.N = ( (Integer) DataTypeUtil.convert( arguments[0],
							DataType.INTEGER_TYPE ) ).intValue( );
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
		List<ObjectAndIndex> originalList = new ArrayList<ObjectAndIndex>();
		for(Object obj:values)
		{
			originalList.add( new ObjectAndIndex(obj));
		}

		List<ObjectAndIndex> toBeSorted = new ArrayList<ObjectAndIndex>(originalList);
		Collections.sort( toBeSorted );
		// Ranks are 1-based and distinct even for ties: [5, 2, 9] with N = 2 sorts to [9, 5, 2]
		// and yields [true, false, true].
		for( int i = 0;i<toBeSorted.size( ); i++)
		{
			toBeSorted.get( i ).index = i + 1;
		}

		// Reading through originalList emits the flags in input order, not in rank order.
		for(int i = 0;i<originalList.size( ); i++)
		{
			int index = originalList.get( i ).index;
			addValue( index<=N );
		}
		
	}
}
