/*
 * Assigns each value of a group its rank and emits one result per value in input order. The
 * constructor builds the comparator from an optional single argument that picks ascending or
 * descending order. finish wraps the values, sorts a copy with that comparator, and writes ranks
 * into the shared wrappers so the original list can emit them. Equal values share a rank and the
 * next distinct value skips ahead, so ranks can have gaps.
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
import java.util.Comparator;
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class Rank extends BaseAggregationInstance
{
	private IStartFinishListener fetcher;
	private int groupLevel;
	private Comparator<ObjectAndRank> comparator;

	public Rank( List<Object> valueHolder, IStartFinishListener fetcher,
			int groupLevel, Object[] arguments )
			throws LinkedDataModelException
	{
		super( valueHolder );
		this.fetcher = fetcher;
		this.groupLevel = groupLevel;

		boolean asc = true;
		// Any argument count other than one leaves the order ascending.
		if ( arguments != null && arguments.length == 1 )
		{
			try
			{
				if ( arguments[0] instanceof ColumnMeta )
				{
					ColumnMeta meta = (ColumnMeta) arguments[0];
					asc = (Boolean) DataTypeUtil.convert( meta.getFormula( ).evaluate( ),
							DataType.BOOLEAN_TYPE );
				}
				else
				{
					// Boolean.valueOf is true only for the text "true", ignoring case; any other
					// text gives descending order.
					asc = Boolean.valueOf( arguments[0].toString( ) )
							.booleanValue( );
				}
			}
			catch ( BirtException ex )
			{
				throw LinkedDataModelException.wrap( ex );
			}
		}

		if ( asc )
		{
			comparator = new Comparator<ObjectAndRank>( ) {

				public int compare( ObjectAndRank o1, ObjectAndRank o2 )
				{
					return CompareUtil.compareObject( o1.obj, o2.obj );
				}

			};
		}
		else
		{
			comparator = new Comparator<ObjectAndRank>( ) {

				public int compare( ObjectAndRank o1, ObjectAndRank o2 )
				{
					return CompareUtil.compareObject( o2.obj, o1.obj );
				}

			};
		}

	}

	public void start( ) throws LinkedDataModelException
	{

	}

	public void finish( ) throws LinkedDataModelException
	{
		if( fetcher instanceof AggregationTargetValueFetcher)
		{
			finish( ( (AggregationTargetValueFetcher) fetcher ).getValueList( groupLevel ) );
		}
		else if( fetcher instanceof FormulaTargetValueFetcher )
		{
			finish( ( (FormulaTargetValueFetcher) fetcher ).getRealValueList( groupLevel ) );
		}
		
	}

	private void finish( List<Object> valueList )
	{
		// An empty or one-element list adds exactly one rank of 1.
		if ( valueList.size( ) <= 1 )
		{
			addValue( 1 );
			return;
		}
		List<ObjectAndRank> originalList = new ArrayList<>( );
		for( Object obj : valueList )
		{
			originalList.add( new ObjectAndRank( obj ) );
		}
		// The copy shares the wrappers, so ranks set on the sorted copy are read back through
		// originalList in input order.
		List<ObjectAndRank> toBeSorted = new ArrayList<>( originalList );
		Collections.sort( toBeSorted, comparator );

		// Example: ascending 9, 5, 7, 7 sorts to 5, 7, 7, 9 with ranks 1, 2, 2, 4; emitted in
		// input order that is 4, 1, 2, 2.
		int currentRank = 1;
		toBeSorted.get( 0 ).rank = currentRank;
		for ( int i = 1; i < toBeSorted.size( ); i++ )
		{
			// Ties are found by comparing sorted neighbours directly, which works for either
			// direction since only equality matters.
			if ( CompareUtil.compareObject( toBeSorted.get( i - 1 ).obj,
					toBeSorted.get( i ).obj ) != 0 )
			{
				currentRank = i + 1;
			}
			toBeSorted.get( i ).rank = currentRank;
		}

		for ( ObjectAndRank oar : originalList )
		{
			addValue( oar.rank );
		}
	}


	private class ObjectAndRank
	{
		private Object obj;
		private int rank;

		public ObjectAndRank( Object obj )
		{
			this.obj = obj;
		}
	}
}
