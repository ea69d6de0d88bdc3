/*
 * Computes grouped aggregations while rows of a sorted data set stream past. The outer calculator
 * splits the aggregation definitions by target data set and keeps one per-data-set calculator for
 * each, with the group of null-target definitions placed last. Each per-data-set calculator builds
 * shared value fetchers for the targets that need them and one per-group calculator for each group
 * level. Callers drive it with start(level), onRow() for every row, and finish(level); each call
 * fans out to the fetchers and the per-group calculators. stop() makes the next onRow throw
 * QueryExecutionStopped.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.BaseFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IStopExecutionListener;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.FactorFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.ISortedDataSet;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Ave;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Concatenate;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Count;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.CountDistinct;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.DirectAve;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.DirectCount;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.DirectCountDistinct;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.DirectFirst;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.DirectLast;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.DirectMax;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.DirectMin;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.DirectStdDev;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.DirectSum;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.DirectVariance;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.DirectWeightedAve;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.First;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Irr;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.IsBottomN;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.IsBottomNPercent;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.IsTopN;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.IsTopNPercent;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Last;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Max;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Median;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Min;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Mirr;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Mode;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.MovingAve;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Npv;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.PercentRank;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.PercentSum;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Percentile;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Quartile;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Rank;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.RunningCount;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.RunningNpv;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.RunningSum;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.StdDev;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Sum;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Variance;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.WeightedAve;
import com.obvivio.birt.data.linkeddatamodel.impl.formula.FormulaGroupTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.formula.FormulaTargetValueFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans every lifecycle call out to the per-data-set calculators in array order, so the calculator
 * for definitions without a target data set always runs after the others.
 */
public class AggregationCalculator implements IAggregationCalculator, IStopExecutionListener
{
	/**
	 * One entry per distinct target data set among the definitions; if any definition has a null
	 * target data set, its calculator sits in the last slot.
	 */
	private AggregationCalculatorPerDataSet[] aggregationPerDataSets;
	
	/**
	 * Definitions are bucketed by identity of getTargetDataSet(), with null as a valid key, and
	 * each bucket gets its own per-data-set calculator. aggrName2Value and numberOfGroup are
	 * passed unchanged to every calculator.
	 */
	public AggregationCalculator( ISortedDataSet sortedDataSet,
			List<IAggregationDefinition> aggregationDefinition, 
			FactorFetcher factorFetcher, 
			Map<String, List<Object>> aggrName2Value,
			int numberOfGroup )
			throws LinkedDataModelException
	{
		// HashMap iteration order is arbitrary, so the order of the non-null data sets in the
		// array is unspecified; only the last slot of the null bucket is fixed.
		Map<IDataSet,List<IAggregationDefinition>> dataSet2AggrMap = new HashMap<IDataSet, List<IAggregationDefinition>>( );
		for( IAggregationDefinition aggr: aggregationDefinition )
		{
			List<IAggregationDefinition> temp = dataSet2AggrMap.get( aggr.getTargetDataSet( ) );
			if( temp == null )
			{
				temp = new ArrayList<IAggregationDefinition>( );
				dataSet2AggrMap.put( aggr.getTargetDataSet( ), temp );
			}
			temp.add( aggr );
		}
		AggregationCalculatorPerDataSet formulaDataSet = null;
		// Sized to the number of buckets, so with a null bucket the loop fills slots 0..size-2 and
		// the null bucket takes slot size-1; without one every slot is filled by the loop.
		aggregationPerDataSets = new AggregationCalculatorPerDataSet[dataSet2AggrMap.size( )];
		int i = 0;
		for( Map.Entry<IDataSet, List<IAggregationDefinition>> entry : dataSet2AggrMap.entrySet( ) )
		{
			AggregationCalculatorPerDataSet temp = new AggregationCalculatorPerDataSet( sortedDataSet,
					entry.getValue( ),
					factorFetcher,
					aggrName2Value,
					numberOfGroup );
			// The null-key calculator is held back instead of being stored at i, which keeps i
			// pointing at the last free slot when the loop ends.
			if( entry.getKey( ) == null )
				formulaDataSet = temp;
			else
			{
				aggregationPerDataSets[i] = temp;	
				i++;
			}
		}
		if( formulaDataSet != null )
		{
			// Put formula data set at the end of the array
			aggregationPerDataSets[i] = formulaDataSet;
		}
	}

	/**
	 * Forwards the group start to each per-data-set calculator, which starts its fetchers and then
	 * its per-group calculators from the innermost level down to groupLevel.
	 */
	public void start( int groupLevel ) throws LinkedDataModelException
	{
		for( AggregationCalculatorPerDataSet aggr : aggregationPerDataSets )
		{
			aggr.start( groupLevel );
		}
	}

	/**
	 * Forwards in the same order as start, so the formula calculator, being last, finishes after
	 * the data-set calculators.
	 */
	public void finish( int groupLevel ) throws LinkedDataModelException
	{
		for( AggregationCalculatorPerDataSet aggr : aggregationPerDataSets )
		{
			aggr.finish( groupLevel );
		}
	}

	/**
	 * Each row reaches every per-data-set calculator once, in array order.
	 */
	public void onRow( ) throws LinkedDataModelException
	{
		for( int i=0; i<aggregationPerDataSets.length; i++)
		{
			aggregationPerDataSets[i].onRow( );
		}
	}
	
	/**
	 * Holds all aggregations aimed at one target data set. Target value fetchers, keyed by target,
	 * are shared across group levels, and per-group calculators hold the aggregations. On each
	 * row, fetchers and formula group fetchers are notified first and per-group direct
	 * aggregations after them, because the listeners are appended in that order.
	 */
	private class AggregationCalculatorPerDataSet implements IStopExecutionListener
	{
		/**
		 * Supplies the per-row factor for columnInSortedDataSet, and onRow passes that factor to
		 * every listener.
		 */
		private FactorFetcher factorFetcher;
		/**
		 * First column of the sorted data set whose data set is the same object as this bucket's
		 * target; null when none matches, which is the case the formula branches test for.
		 */
		private IColumn columnInSortedDataSet;
		/**
		 * Indexed by group level, 0 to numberOfGroup-1.
		 */
		private AggregationCalculatorPerGroup[] aggregationCalculatorPerGroup;
		/**
		 * Notified on each row with the factor; holds fetchers that implement IOnRowListener,
		 * formula group fetchers, per-group calculators that own direct aggregations, and any stop
		 * sentinels.
		 */
		private List<IOnRowListener> onRowListener;
		/**
		 * Deduplicated fetchers that get start/finish calls; several column metas of one formula
		 * share a fetcher, so it appears once here.
		 */
		private List<IStartFinishListener> startFinishListener;
		private int numberOfGroup;
		
		/**
		 * Builds the fetchers first, then optimize may rewrite target columns, then the
		 * aggregation objects are built group by group. The bucket is never empty, so reading
		 * element 0 for the target data set is valid.
		 */
		public AggregationCalculatorPerDataSet( ISortedDataSet sds,
				List<IAggregationDefinition> aggregationDefinition,
				FactorFetcher factorFetcher,
				Map<String, List<Object>> aggrName2Value,
				int numberOfGroup )
				throws LinkedDataModelException
		{
			this.factorFetcher = factorFetcher;
			this.columnInSortedDataSet = getCorrespondingColumnOfDataSet(aggregationDefinition.get( 0 ).getTargetDataSet( ), 
					sds.getColumns( ) );
			this.numberOfGroup = numberOfGroup;
			
			// This list must exist before populateTarget2TargetValueMap runs, because that method
			// appends formula group fetchers to it. stop() may append to it from another thread
			// while onRow walks it.
			onRowListener = new CopyOnWriteArrayList<IOnRowListener>( );
			// Maps each target (aggregation definition or column meta) to the fetcher that
			// supplies its values; targets of direct aggregations without a time function get no
			// entry.
			Map<Object, IStartFinishListener> target2ValueFetcherMap = populateTarget2TargetValueMap( sds, 
					aggregationDefinition, 
					aggrName2Value, 
					numberOfGroup ); 
			
			// The contains check keeps a fetcher that serves several keys, or that was already
			// added as a formula group fetcher, from being notified twice per row.
			for( Iterator iterator = target2ValueFetcherMap.values( ).iterator( ); iterator.hasNext( ); )
			{
				IStartFinishListener listener = (IStartFinishListener) iterator.next( );
				if( listener instanceof IOnRowListener && !onRowListener.contains( listener ))
					onRowListener.add( (IOnRowListener) listener );
			}
			// The HashSet removes fetchers shared by several keys; the order in which they receive
			// start and finish is therefore unspecified.
			startFinishListener = new ArrayList<IStartFinishListener>( new HashSet<IStartFinishListener>( target2ValueFetcherMap.values( ) ) );
			
			aggregationCalculatorPerGroup = new AggregationCalculatorPerGroup[numberOfGroup];
			// Runs after the fetcher map is built, so fetcher keys use the original target
			// columns, while the aggregations built below read the possibly rewritten target
			// column.
			optimize( aggregationDefinition, columnInSortedDataSet );
			// Group level i only collects definitions whose getGroupLevel() equals i; a level with
			// no definitions still gets an empty per-group calculator.
			for( int i=0; i< aggregationCalculatorPerGroup.length; i++)
			{
				List<IDirectAggregation> directAggregation = new ArrayList<IDirectAggregation>( );
				List<IAggregationInstance> indirectAggregation = new ArrayList<IAggregationInstance>( );
				for( IAggregationDefinition aggr : aggregationDefinition )
				{
					if( aggr.getGroupLevel( ) == i )
					{
						// A definition that aggregates another aggregation is keyed by that
						// aggregation; otherwise its target column is the key, matching how
						// populateTarget2TargetValueMap registers fetchers, including formula
						// columns, which are registered under each column meta.
						Object candidateTargetValueFetcherKey = aggr.getTargetAggregation( );
						if( candidateTargetValueFetcherKey == null )
							candidateTargetValueFetcherKey = aggr.getTargetColumn( );
						// The direct path is taken for the aggregations that
						// populateTarget2TargetValueMap gave no fetcher: those that can run
						// directly and have no time function. The rest read their target's fetcher.
						if( AggregationConstants.useDirectAggregation( aggr ) && 
								aggr.getTimeFunction( ) == null)
						{
							// Each direct aggregation reads its value from the target column of
							// the sorted data set row and writes into the value list registered
							// under the definition's name.
							if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.SUM )
							{
								DirectSum sum = new DirectSum( columnInSortedDataSet,
										aggr.getTargetColumn( ), 
										aggrName2Value.get( aggr.getName( ) ) );
								directAggregation.add( sum );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.COUNT )
							{
								DirectCount count = new DirectCount( columnInSortedDataSet,
										aggr.getTargetColumn( ), 
										aggrName2Value.get( aggr.getName( ) ) );
								directAggregation.add( count );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.MIN )
							{
								DirectMin min = new DirectMin( columnInSortedDataSet,
										aggr.getTargetColumn( ), 
										aggrName2Value.get( aggr.getName( ) ) );
								directAggregation.add( min );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.MAX )
							{
								DirectMax max = new DirectMax( columnInSortedDataSet,
										aggr.getTargetColumn( ), 
										aggrName2Value.get( aggr.getName( ) ) );
								directAggregation.add( max );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.AVE )
							{
								DirectAve ave = new DirectAve( columnInSortedDataSet,
										aggr.getTargetColumn( ), 
										aggrName2Value.get( aggr.getName( ) ) );
								directAggregation.add( ave );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.FIRST )
							{
								DirectFirst first = new DirectFirst( columnInSortedDataSet,
										aggr.getTargetColumn( ), 
										aggrName2Value.get( aggr.getName( ) ) );
								directAggregation.add( first );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.LAST )
							{
								DirectLast last = new DirectLast( columnInSortedDataSet,
										aggr.getTargetColumn( ), 
										aggrName2Value.get( aggr.getName( ) ) );
								directAggregation.add( last );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.VARIANCE )
							{
								DirectVariance variance = new DirectVariance( columnInSortedDataSet,
										aggr.getTargetColumn( ), 
										aggrName2Value.get( aggr.getName( ) ) );
								directAggregation.add( variance );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.STDDEV )
							{
								DirectStdDev stddev = new DirectStdDev( columnInSortedDataSet,
										aggr.getTargetColumn( ), 
										aggrName2Value.get( aggr.getName( ) ) );
								directAggregation.add( stddev );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.WEIGHTEDAVE )
							{
								// Direct weighted average also gets the argument array, whose
								// first element is the weight.
								DirectWeightedAve weightedave = new DirectWeightedAve( columnInSortedDataSet,
										aggr.getTargetColumn( ), 
										aggrName2Value.get( aggr.getName( ) ),
										aggr.getArguments() );
								directAggregation.add( weightedave );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.COUNTDISTINCT )
							{
								DirectCountDistinct countDistinct = new DirectCountDistinct( columnInSortedDataSet,
										aggr.getTargetColumn( ), 
										aggrName2Value.get( aggr.getName( ) ) );
								directAggregation.add( countDistinct );
							}
							else
								throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.UnsupportedAggregationType, aggr.getName( ) );
						}
						else
						{
							// Indirect aggregations receive values from the target's shared
							// fetcher and know their group level i; the boolean passed to several
							// of them is true exactly when a time function is set.
							if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.SUM )
							{
								Sum rsum = new Sum( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getTimeFunction() != null );
								indirectAggregation.add( rsum );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.COUNT )
							{
								Count count = new Count( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i );
								indirectAggregation.add( count );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.MAX )
							{
								Max max = new Max( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i );
								indirectAggregation.add( max );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.MIN )
							{
								Min min = new Min( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i );
								indirectAggregation.add( min );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.AVE )
							{
								Ave ave = new Ave( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getTimeFunction() != null );
								indirectAggregation.add( ave );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.FIRST )
							{
								First first = new First( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i );
								indirectAggregation.add( first );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.LAST )
							{
								Last last = new Last( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i );
								indirectAggregation.add( last );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.MEDIAN )
							{
								Median median = new Median( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getTimeFunction() != null );
								indirectAggregation.add( median );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.MODE )
							{
								Mode mode = new Mode( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getTimeFunction() != null );
								indirectAggregation.add( mode );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.CONCATENATE )
							{
								Concatenate mode = new Concatenate( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getArguments() );
								indirectAggregation.add( mode );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.VARIANCE )
							{
								Variance variance = new Variance( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getTimeFunction() != null );
								indirectAggregation.add( variance );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.STDDEV )
							{
								StdDev stddev = new StdDev( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getTimeFunction() != null );
								indirectAggregation.add( stddev );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.IRR )
							{
								Irr irr = new Irr( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getArguments() );
								indirectAggregation.add( irr );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.MIRR )
							{
								Mirr mirr = new Mirr( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getArguments() );
								indirectAggregation.add( mirr );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.NPV )
							{
								Npv npv = new Npv( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getArguments() );
								indirectAggregation.add( npv );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.PERCENTILE )
							{
								Percentile percentile = new Percentile( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getArguments() );
								indirectAggregation.add( percentile );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.QUARTILE )
							{
								Quartile quartile = new Quartile( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getArguments() );
								indirectAggregation.add( quartile );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.WEIGHTEDAVE )
							{
								// The weight is looked up by arguments[0]; in the formula group
								// this argument may have been replaced by
								// populateTarget2TargetValueMap with a column meta wrapping a
								// DummyFormula, which is a key that method registers.
								WeightedAve weightedave = new WeightedAve( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										target2ValueFetcherMap.get( aggr.getArguments()[0] ) );
								indirectAggregation.add( weightedave );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.COUNTDISTINCT )
							{
								CountDistinct countDistinct = new CountDistinct( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getTimeFunction() != null );
								indirectAggregation.add( countDistinct );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.RUNNINGCOUNT )
							{
								RunningCount rcount = new RunningCount( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i );
								indirectAggregation.add( rcount );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.RANK )
							{
								Rank rank = new Rank( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getArguments() );
								indirectAggregation.add( rank );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.RUNNINGSUM )
							{
								RunningSum rsum = new RunningSum( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i );
								indirectAggregation.add( rsum );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.PERCENTSUM )
							{
								PercentSum psum = new PercentSum( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i );
								indirectAggregation.add( psum );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.PERCENTRANK )
							{
								PercentRank prank = new PercentRank( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i );
								indirectAggregation.add( prank );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.RUNNINGNPV )
							{
								RunningNpv rnpv = new RunningNpv( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getArguments() );
								indirectAggregation.add( rnpv );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.MOVINGAVE )
							{
								MovingAve mave = new MovingAve( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getArguments() );
								indirectAggregation.add( mave );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.ISTOPN )
							{
								IsTopN istopn = new IsTopN( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getArguments() );
								indirectAggregation.add( istopn );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.ISTOPNPERCENT )
							{
								IsTopNPercent istopnp = new IsTopNPercent( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getArguments() );
								indirectAggregation.add( istopnp );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.ISBOTTOMN )
							{
								IsBottomN isbottomn = new IsBottomN( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getArguments() );
								indirectAggregation.add( isbottomn );
							}
							else if( aggr.getFunction( ) == AggregationConstants.AggregationFunction.ISBOTTOMNPERCENT )
							{
								IsBottomNPercent isbottomnp = new IsBottomNPercent( aggrName2Value.get( aggr.getName( ) ),
										target2ValueFetcherMap.get( candidateTargetValueFetcherKey ),
										i,
										aggr.getArguments() );
								indirectAggregation.add( isbottomnp );
							}
						}					
					}
				}
				
				// Direct aggregations become the per-group row listeners; the indirect ones only
				// get start and finish from it.
				aggregationCalculatorPerGroup[i] = new AggregationCalculatorPerGroup( directAggregation, indirectAggregation );
			}

			// Only groups with at least one direct aggregation are added, after all fetchers, so
			// on each row the fetchers have already been notified when the direct aggregations
			// run.
			for( int i=0;i<aggregationCalculatorPerGroup.length;i++)
			{
				if( aggregationCalculatorPerGroup[i].onRowListener.size( ) > 0 )
					onRowListener.add( aggregationCalculatorPerGroup[i] );
			}
		}
		
		/**
		 * Applies only when the bucket's column sits before the data set's leaf columns, meaning
		 * it is not a leaf column. SUM and AVE without a time function whose target column lies
		 * after it get that target wrapped in ColumnMetaForPreAggr together with the bucket
		 * column's position. The definition itself is mutated. Example: leaf columns start at 5,
		 * bucket column at 2, SUM over column 6 is rewritten; a SUM over column 1, or one with a
		 * time function, is left as is.
		 */
		private void optimize( List<IAggregationDefinition> aggregationDefinition,
				IColumn columnInSortedDataSet ) throws LinkedDataModelException
		{
			// Formula buckets have no column in the sorted data set, so nothing can be
			// pre-aggregated.
			if( columnInSortedDataSet == null )
				return;
			
			for( IAggregationDefinition aggr: aggregationDefinition )
			{
				if(	columnInSortedDataSet.getPosition( ) < columnInSortedDataSet.getDataSet( ).leafColumnStartingPosition( ) &&
						aggr.getTargetDataSet( ) != null && 
						aggr.getTargetColumn( ) != null &&
						aggr.getTargetColumn( ).getPosition( ) >  columnInSortedDataSet.getPosition( ) && 
						(aggr.getFunction( ) == AggregationConstants.AggregationFunction.SUM || aggr.getFunction( ) == AggregationConstants.AggregationFunction.AVE) &&
						aggr.getTimeFunction( ) == null)
				{
					// Pre sum/ave over the internal node					
					aggr.setTargetColumn( new ColumnMetaForPreAggr ( aggr.getTargetColumn( ), 
							columnInSortedDataSet.getPosition( )) );
				}
			}
		}
		
		/**
		 * Three passes. The first finds, for each target that needs a fetcher, the smallest group
		 * level that uses it, covering weighted-average weights as well. The second, only for
		 * formula buckets, groups formulas by their set of referred columns and builds one shared
		 * FormulaGroupTargetValueFetcher per set. The third creates the fetcher for each target.
		 * Formula group fetchers are appended to onRowListener as a side effect, which is why that
		 * list must exist first.
		 */
		private Map<Object, IStartFinishListener> populateTarget2TargetValueMap( ISortedDataSet sds,
				List<IAggregationDefinition> aggregationDefinition,
				Map<String, List<Object>> aggrName2Value,
				int numberOfGroup )
				throws LinkedDataModelException
		{
			Map<Object, IStartFinishListener> result = new HashMap<Object,IStartFinishListener>( );
			// Keeps the smallest group level seen per target; example: a target used at levels 2
			// and 1 ends with 1, the value passed to the column and formula fetchers.
			Map<Object, Integer> target2HighestGroupMap = new HashMap<Object,Integer>( );
			for( IAggregationDefinition aggr: aggregationDefinition )
			{
				// Matches the direct path in the constructor, so these definitions get no fetcher.
				if( AggregationConstants.useDirectAggregation( aggr) && aggr.getTimeFunction() == null )
					continue;
				Object key = aggr.getTargetAggregation( );
				if( key == null )
				{
					// A target column without a data set is a formula column; the key becomes its
					// formula, so column metas sharing one formula share one fetcher.
					if( aggr.getTargetColumn( ).getDataSet( )==null)
						key =((ColumnMeta) aggr.getTargetColumn( ) ).getFormula( );
					else
						key = aggr.getTargetColumn( );
				}
				Integer t = target2HighestGroupMap.get( key );
				if( t == null || t > aggr.getGroupLevel( ) )
				{
					t = aggr.getGroupLevel( );
					target2HighestGroupMap.put( key, t );
				}
				
				// For weighted average, argument 0 is the weight and also needs a fetcher, tracked
				// with the same smallest-level rule.
				if( aggr.getArguments( ) != null &&
					aggr.getArguments( ).length > 0 &&
					aggr.getFunction( ) == AggregationConstants.AggregationFunction.WEIGHTEDAVE )
				{
					if( aggr.getArguments()[0] instanceof AggregationDefinition )
					{
						t = target2HighestGroupMap.get( aggr.getArguments()[0] );
						// This continue only skips storing the weight's level, since nothing else
						// follows in this iteration.
						if( t!=null && t <= aggr.getGroupLevel( ) )
							continue;
						t = aggr.getGroupLevel( );
						target2HighestGroupMap.put( aggr.getArguments()[0], t );
					}
					else
					{
						ColumnMeta meta = (ColumnMeta)aggr.getArguments()[0];
						Object target = meta;
						// In a formula bucket, values come from formulas, so a plain column weight
						// needs a formula key.
						if( columnInSortedDataSet==null )
						{
							target = meta.getFormula( );
							if( target==null )
							{
								// A weight column without a formula is wrapped in a single-column
								// DummyFormula and the argument is replaced by a column meta
								// backed by it, so the second pass and the constructor read a
								// formula-backed meta from arguments[0].
								DummyFormula formula = new DummyFormula( meta.getName( ), meta.getDataType( ), meta );
								target = formula;
								aggr.getArguments( )[0] = new ColumnMeta( formula.getName( ), formula.getDataType( ), formula );								
							}
						}
						t = target2HighestGroupMap.get( target );
						if( t == null || t > aggr.getGroupLevel( ) )
						{
							t = aggr.getGroupLevel( );
							target2HighestGroupMap.put( target, t );
						}
					}
				}
			}
			
			Map<IFormula, FormulaGroupTargetValueFetcher> formula2GroupTargetValueFetcher = new HashMap<IFormula, FormulaGroupTargetValueFetcher>( );
			Map<IFormula,Set<IColumnMeta>> formula2ColumnMetaMap = new HashMap<IFormula, Set<IColumnMeta>>();
			// Data-set buckets have a column in the sorted data set and need no formula grouping.
			if( columnInSortedDataSet==null)
			{
				Set<IFormula> formulas = new HashSet<IFormula>( );
				for( IAggregationDefinition aggr: aggregationDefinition )
				{
					// Collects every formula targeted here, including those of direct
					// aggregations, and records which column metas use each formula so the fetcher
					// can be registered under all of them.
					if( aggr.getTargetColumn( ) != null &&
						aggr.getTargetColumn( ).getDataSet( ) == null)
					{
						ColumnMeta columnMeta = (ColumnMeta)aggr.getTargetColumn( );
						formulas.add( columnMeta.getFormula( ) );
						if( !formula2ColumnMetaMap.containsKey( columnMeta.getFormula( ) ) )
							formula2ColumnMetaMap.put( columnMeta.getFormula( ), new HashSet<IColumnMeta>() );
						formula2ColumnMetaMap.get( columnMeta.getFormula( ) ).add( columnMeta );
						
						if( aggr.getArguments( ) != null &&
								aggr.getArguments().length > 0 &&
								aggr.getFunction( ) == AggregationConstants.AggregationFunction.WEIGHTEDAVE )
						{
							columnMeta = (ColumnMeta)aggr.getArguments()[0];
							IFormula formula = columnMeta.getFormula( );
							formulas.add( formula );
							if( !formula2ColumnMetaMap.containsKey( formula ))
								formula2ColumnMetaMap.put( formula, new HashSet< IColumnMeta>() );
							formula2ColumnMetaMap.get( formula ).add( columnMeta );
						}
					}
				}
				
				// ReferredColumn compares by set contents, so formulas referring to the same
				// columns in any order land in one bucket.
				Map<ReferredColumn, Set<IFormula>> referredColumnsToFormula = new HashMap<ReferredColumn, Set<IFormula>>();
				for( IFormula formula: formulas )
				{
					ReferredColumn candidate = new ReferredColumn( formula.getReferredColumn( ) );
					if( !referredColumnsToFormula.containsKey( candidate ))
						referredColumnsToFormula.put( candidate, new HashSet<IFormula>() );
					referredColumnsToFormula.get( candidate ).add( formula );
				}
				
				for( Map.Entry<ReferredColumn, Set<IFormula>> temp : referredColumnsToFormula.entrySet( ))
				{
					// One group fetcher per distinct referred-column set, evaluating all its
					// formulas together; its level is the lowest referred group level over the
					// whole set.
					FormulaGroupTargetValueFetcher fetcher = new FormulaGroupTargetValueFetcher( sds, 
							new ArrayList<IFormula>(temp.getValue( )).toArray( new IFormula[]{} ), 
							aggrName2Value, 
							numberOfGroup,
							getLowestReferredGroupLevel( temp.getValue(), numberOfGroup ));
					for( IFormula formula: temp.getValue( ) )
					{
						formula2GroupTargetValueFetcher.put( formula, fetcher );
					}
				}
				
			}
			
			for( Map.Entry<Object, Integer> entry : target2HighestGroupMap.entrySet( ) )
			{
				// An aggregation target reads from the value list already filled for that
				// aggregation.
				if( entry.getKey( ) instanceof AggregationDefinition )
				{
					result.put( entry.getKey( ), 
							new AggregationTargetValueFetcher( aggrName2Value.get( ((IAggregationDefinition)entry.getKey( )).getName() ), numberOfGroup )); 
				}
				else if( entry.getKey( ) instanceof IColumnMeta  )
				{
					IColumnMeta columnMeta = (IColumnMeta)entry.getKey( );
					// Column metas at position -1 get no fetcher; other positions at or beyond
					// leafColumnStartingPosition are leaf columns, earlier ones node columns.
					if( columnMeta.getPosition( ) != -1 )
					{
						boolean isLeaf = columnInSortedDataSet.getDataSet( ).leafColumnStartingPosition( ) <= columnMeta.getPosition( );
						result.put( entry.getKey( ), 
								isLeaf ? new LeafColumnTargetValueFetcher( columnInSortedDataSet, columnMeta, numberOfGroup, entry.getValue( )):
									new NodeColumnTargetValueFetcher( columnInSortedDataSet, columnMeta, numberOfGroup, entry.getValue( ))); 
					}
				}
				else
				{
					// Any other key is a formula from the first pass; the fetcher is keyed under
					// each column meta that uses the formula, not under the formula itself, since
					// the constructor looks fetchers up by column meta.
					IFormula formula = (IFormula)entry.getKey( );
					FormulaGroupTargetValueFetcher groupFetcher = formula2GroupTargetValueFetcher.get( formula );
					HashSet<IFormula> formulas = new HashSet<IFormula>( );
					formulas.add( formula );
					FormulaTargetValueFetcher fetcher = new FormulaTargetValueFetcher( numberOfGroup, 
							entry.getValue( ),
							getLowestReferredGroupLevel( formulas, numberOfGroup ),
							formula,
							groupFetcher );
					for( IColumnMeta meta : formula2ColumnMetaMap.get( formula ) )
					{
						result.put( meta, fetcher );
					}
					// Several formulas share a group fetcher, so it is added to the row listeners
					// only once.
					if( !onRowListener.contains( groupFetcher ) )
						onRowListener.add( groupFetcher );
				}
			}
			
			return result;
		}
		
		/**
		 * Returns numberOfGroup+1 when any formula refers to a column or none refers to an
		 * aggregation; otherwise the largest group level among the referred aggregations. Example:
		 * numberOfGroup 3 and formulas referring only to aggregations at levels 0 and 2 gives 2;
		 * adding any column reference gives 4.
		 */
		private int getLowestReferredGroupLevel(
				Set<IFormula> value, int numberOfGroup ) throws LinkedDataModelException
		{
			Set<IAggregationDefinition> aggrs = new HashSet<IAggregationDefinition>( );
			Set<IColumnMeta> columns = new HashSet<IColumnMeta>( );
			for( IFormula formula: value )
			{
				aggrs.addAll( formula.getReferredAggregation( ) );
				columns.addAll( formula.getReferredColumn( ) );
			}

			if( columns.size( ) > 0 || aggrs.isEmpty( ))
				return numberOfGroup+1;
			
			int lowest = 0;
			for( IAggregationDefinition aggr : aggrs )
			{
				if( lowest < aggr.getGroupLevel( ))
					lowest = aggr.getGroupLevel( );
			}
			
			return lowest;
		}
		
		/**
		 * Compares data sets by identity and returns the first matching column, or null when none
		 * matches; a null dataSet matches a column whose data set is null.
		 */
		private IColumn getCorrespondingColumnOfDataSet( IDataSet dataSet,
				IColumn[] columns ) throws LinkedDataModelException
		{
			for( IColumn column: columns )
			{
				if( column.getDataSet( ) == dataSet )
					return column;
			}
			return null;
		}

		/**
		 * Fetchers start before any aggregation. Groups are started from the innermost level,
		 * numberOfGroup-1, down to groupLevel; outer levels keep running. Example: 3 groups and
		 * groupLevel 1 starts groups 2 then 1.
		 */
		public void start( int groupLevel ) throws LinkedDataModelException
		{
			for( IStartFinishListener targetValueFetcher : startFinishListener )
			{
				targetValueFetcher.start( groupLevel );
			}
			for( int i=numberOfGroup-1; i>=groupLevel;i--)
			{
				aggregationCalculatorPerGroup[i].start( );
			}
		}

		/**
		 * Fetchers are finished before the group aggregations, over the same levels and order as
		 * start.
		 */
		public void finish( int groupLevel ) throws LinkedDataModelException
		{
			for( IStartFinishListener targetValueFetcher : startFinishListener )
			{
				targetValueFetcher.finish( groupLevel );
			}
			for( int i=numberOfGroup-1; i>=groupLevel;i-- )
			{
				aggregationCalculatorPerGroup[i].finish( );
			}
		}

		/**
		 * The factor is fetched once per row for this bucket's column and shared by all listeners.
		 */
		public void onRow( ) throws LinkedDataModelException
		{
			int factor = factorFetcher.getFactor( columnInSortedDataSet );
			// Iterates a snapshot of the copy-on-write list, so a listener appended by stop()
			// during this pass is not visited until the next row.
			for (IOnRowListener listener : onRowListener) {
                listener.onRow( factor );
            }
		}

		/**
		 * Appends a listener that throws on its first call; it runs after all earlier listeners of
		 * the next row, so that row's other listeners still see it. Each call adds another
		 * sentinel.
		 */
		public void stop( ) throws LinkedDataModelException
		{
			onRowListener.add( new IOnRowListener( ){

				public void onRow( int factor ) throws LinkedDataModelException
				{
					throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.QueryExecutionStopped );
				} 
			});
		}
	}
	
	/**
	 * Key for grouping formulas by the set of columns they refer to, ignoring order and
	 * duplicates.
	 */
	private class ReferredColumn
	{
		private Set<IColumnMeta> referred;
		
		public ReferredColumn( List<IColumnMeta> columns )
		{
			referred = new HashSet<IColumnMeta>( columns );
		}
		
		public int hashCode( )
		{
			// Set size is a weak but consistent hash: equal sets always have equal sizes. Example:
			// [a,b] and [b,a,a] both hash to 2 and are equal.
			return referred.size( );
		}
		
		public boolean equals( Object o )
		{
			if( o == null || !(o instanceof ReferredColumn ) )
				return false;
			Set<IColumnMeta> candidate = ((ReferredColumn)o).referred;
			// Mutual containment is set equality.
			return candidate.containsAll( referred ) && referred.containsAll( candidate );
		}

		public Set<IColumnMeta> getReferred( )
		{
			return referred;
		}
	}
	
	/**
	 * Formula over exactly one column meta and no aggregations, used to give a plain weight column
	 * a formula in formula buckets. For such a formula getLowestReferredGroupLevel returns
	 * numberOfGroup+1, since it refers to a column.
	 */
	private static class DummyFormula extends BaseFormula
	{
		private IColumnMeta meta;
		
		public DummyFormula( String name, int dataType, IColumnMeta meta ) throws LinkedDataModelException
		{
			// createList is static because it must run inside the super(...) argument, before
			// this.meta is set.
			super( name, dataType, createList( meta ), new ArrayList<IAggregationDefinition>( ) );
			this.meta = meta;
		}
		
		private static List<IColumnMeta> createList( IColumnMeta meta )
		{
			List<IColumnMeta> result = new ArrayList<IColumnMeta>( );
			result.add( meta );
			return result;
		}


		public Object evaluate( ) throws LinkedDataModelException
		{
			// Returns the current value of meta through the getter that BaseFormula keeps for it
			// in columnValueGetters.
			return columnValueGetters.get( meta ).get( );
		}
		
		public int hashCode( )
		{
			// Constant hash places all dummies in one bucket; this stays consistent with equals,
			// which compares only the single referred column.
			return 0;
		}
		
		public boolean equals( Object o )
		{
			if( o instanceof DummyFormula )
				return referredColumn.get( 0 ).equals( ((DummyFormula)o).referredColumn.get( 0 ));
			return false;
		}
	}
	
	/**
	 * Holds one group level's aggregations: direct ones, which consume rows, and indirect ones,
	 * which only receive start and finish here.
	 */
	private class AggregationCalculatorPerGroup implements IOnRowListener
	{
		private List<IDirectAggregation> onRowListener;
		private List<IAggregationInstance> aggregations;
		
		public AggregationCalculatorPerGroup( List<IDirectAggregation> onRowListener, 
				List<IAggregationInstance> aggregations )
		{
			this.onRowListener = onRowListener;
			this.aggregations = aggregations;
		}
		
		/**
		 * Direct aggregations start before indirect ones; finish uses the same order.
		 */
		public void start( ) throws LinkedDataModelException
		{
			for( IDirectAggregation directAggr: onRowListener )
			{
				directAggr.start( );
			}

			for( IAggregationInstance aggr: aggregations )
			{
				aggr.start( );
			}
		}
		
		public void finish( ) throws LinkedDataModelException
		{
			for( IDirectAggregation directAggr: onRowListener )
			{
				directAggr.finish( );
			}
			for( IAggregationInstance aggr: aggregations )
			{
				aggr.finish( );
			}
		}

		/**
		 * Only the direct aggregations are driven per row; indirect ones are not called here.
		 */
		public void onRow( int factor ) throws LinkedDataModelException
		{
			for( IOnRowListener aggr : onRowListener)
			{
				aggr.onRow( factor );
			}
		}
	}

	/**
	 * Forwards to every per-data-set calculator, so each one throws QueryExecutionStopped on its
	 * next onRow.
	 */
	public void stop( ) throws LinkedDataModelException
	{
		for ( IStopExecutionListener stopper : aggregationPerDataSets )
		{
			stopper.stop( );
		}
	}

}
