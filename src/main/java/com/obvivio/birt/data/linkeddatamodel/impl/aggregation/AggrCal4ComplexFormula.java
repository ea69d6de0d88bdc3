/*
 * Computes grouped aggregations whose inputs are formula values by walking the grouped data set
 * once. For each target column, calculate first builds one FormulaInfo whose formula gets value
 * getters for the aggregations and columns it refers to. It also registers an output list per
 * aggregation in the shared values map and buckets the aggregation instances by group level. Each
 * formula's value list is then shared by two listeners: an AggregationTargetValueFetcher that
 * marks where each group's values begin, and a FormulaGroupLevel that appends evaluated values at
 * group starts or on every row. For each row, the walk runs listener starts, instance starts, row
 * listeners, listener finishes and instance finishes, in that order.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.BaseFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IAcceptable;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.AggrValueHolder;
import com.obvivio.birt.data.linkeddatamodel.impl.AggregationValueGetterFromGroupedDataSet;
import com.obvivio.birt.data.linkeddatamodel.impl.GroupedDataSet;
import com.obvivio.birt.data.linkeddatamodel.impl.UpperColumnValueGetter;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Ave;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Concatenate;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.Count;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.CountDistinct;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AggrCal4ComplexFormula implements IAggregationCalculator
{
	/**
	 * Grouped data set walked by calculate. Its group count sizes the per-level arrays, and its
	 * sorted data set supplies the source columns for referred columns.
	 */
	private GroupedDataSet gds;
	/**
	 * Caller's map, into which calculate puts one AggrValueHolder per aggregation name. A later
	 * definition with the same name replaces the earlier holder.
	 */
	private Map<String, AggrValueHolder> values;

	public AggrCal4ComplexFormula(final GroupedDataSet gds,
			final Map<String, AggrValueHolder> aggrValues)
	{
		this.gds = gds;
		this.values = aggrValues;
	}

	/**
	 * Definitions with the same target column name share one formula, one value list and one
	 * fetcher, so all their instances read the same evaluated values.
	 */
	public void calculate(List<IAggregationDefinition> aggr)
			throws LinkedDataModelException
	{
		// contain formula and target column name key
		Map<String, FormulaInfo> formulaInfos = new HashMap<String, FormulaInfo>( );

		// list to store aggregation with same level
		List<IAggregationInstance>[] group2Aggr = new List[gds.getNumberOfgroup( ) + 1];

		for (IAggregationDefinition defn : aggr)
		{
			// Only the first definition for a target column builds its FormulaInfo; later ones
			// reuse it and only widen its levels.
			if (!formulaInfos.containsKey( defn.getTargetColumn( ).getName( ) ))
			{
				// The cast requires the target meta to be a ColumnMeta; any other IColumnMeta
				// fails here with ClassCastException.
				ColumnMeta cm = (ColumnMeta) defn.getTargetColumn( );
				IFormula formula = cm.getFormula( );

				// With no formula, the target column's own values are aggregated, because
				// DummyFormula refers to that one column only.
				if (formula == null)
				{
					formula = new DummyFormula( cm );
				}

				for (IAggregationDefinition used : formula.getReferredAggregation( ))
				{
					formula.setValueGetter( used,
							new AggregationValueGetterFromGroupedDataSet( gds,
									used.getName( ) ) );
				}

				for (IColumnMeta used : formula.getReferredColumn( ))
				{
					// The getter reads the referred column relative to a column of the sorted data
					// set, so the value tracks that column's current offset as the walk moves.
					IColumn original = findColumnInOriginalDataSet( used );
					formula.setValueGetter( used,
							new UpperColumnValueGetter( original, used ) );
				}

				FormulaInfo formulaInfo = new FormulaInfo( formula );
				// Both levels start at this definition's level. They are widened below to the
				// smallest and largest level among the definitions for this column.
				formulaInfo.highGroupLevel = defn.getGroupLevel( );
				formulaInfo.lowGroupLevel = defn.getGroupLevel( );
				formulaInfos.put( defn.getTargetColumn( ).getName( ),
						formulaInfo );

				// The fetcher reads the same values list that the formula's listener fills, with
				// one start index for each level from 0 through the group count.
				formulaInfo.fetcher = new AggregationTargetValueFetcher( formulaInfo.values,
						gds.getNumberOfgroup( ) + 1 );
			}

			FormulaInfo formulaInfo = formulaInfos.get( defn.getTargetColumn( )
					.getName( ) );

			if (formulaInfo.highGroupLevel > defn.getGroupLevel( ))
			{
				formulaInfo.highGroupLevel = defn.getGroupLevel( );
			}

			if (formulaInfo.lowGroupLevel < defn.getGroupLevel( ))
			{
				formulaInfo.lowGroupLevel = defn.getGroupLevel( );
			}

			// The array has group count plus one slots, so a definition's level must lie from 0 to
			// that count, or indexing throws.
			if (group2Aggr[defn.getGroupLevel( )] == null)
			{
				group2Aggr[defn.getGroupLevel( )] = new ArrayList<IAggregationInstance>( );
			}

			// A fresh output list for each definition, handed both to the values map under the
			// aggregation name and to its instance.
			List<Object> valueHolder = new ArrayList<Object>( );

			values.put( defn.getName( ), new AggrValueHolder( defn,
					valueHolder,
					GroupedDataSet.getAggregationValueTargetGroupLevel( defn,
							gds.getNumberOfgroup( ) ) ) );

			// getAggregation returns null for WEIGHTEDAVE and for any function it does not match.
			// Such a definition still gets its holder in values, but no instance is started or
			// finished for it.
			IAggregationInstance instance = getAggregation( defn,
					valueHolder,
					formulaInfo.fetcher );
			if (instance != null)
			{
				group2Aggr[defn.getGroupLevel( )].add( instance );
			}
		}

		// Start/finish listeners run at every group boundary; row listeners run once per row.
		List<IStartFinishListener> startFinishListener = new ArrayList<IStartFinishListener>( );
		List<IOnRowListener> orl = new ArrayList<IOnRowListener>( );

		// original data set group level
		Map<Integer, Map<IFormula, List<Object>>> groupLevel2FormulaValue = new HashMap<Integer, Map<IFormula, List<Object>>>( );
		Map<IFormula, AggregationTargetValueFetcher> formula2TargetValueFetcher = new HashMap<IFormula, AggregationTargetValueFetcher>( );

		for (FormulaInfo info : formulaInfos.values( ))
		{
			int groupLevel = 0;
			// Example with 2 groups: a formula that refers to any column gets level 3 and is
			// evaluated per row. One that refers only to aggregations at levels 0 and 2 gets level
			// 2, and one that refers to nothing gets 0.
			groupLevel = getReferredGroupLevel( info, groupLevel );

			if (groupLevel2FormulaValue.get( groupLevel ) == null)
			{
				groupLevel2FormulaValue.put( groupLevel,
						new HashMap<IFormula, List<Object>>( ) );
			}

			// Formulas of the same level share one listener, which maps each formula to its value
			// list.
			groupLevel2FormulaValue.get( groupLevel ).put( info.formula,
					info.values );
			formula2TargetValueFetcher.put( info.formula, info.fetcher );
		}

		for (FormulaInfo info : formulaInfos.values( ))
		{

			// Fetchers go into the list before any FormulaGroupLevel, so on each start a fetcher
			// records the list size before the new group's value is appended. In the reverse
			// order, the group's sub-list would begin after that value and miss it.
			startFinishListener.add( info.fetcher );
		}

		for (Map.Entry<Integer, Map<IFormula, List<Object>>> entry : groupLevel2FormulaValue.entrySet( ))
		{
			// A level above the group count means the formula refers to a column, so its values
			// are taken per row. Otherwise a value is taken whenever a group at that level or an
			// outer one starts.
			if (entry.getKey( ) > gds.getNumberOfgroup( ))
			{
				orl.add( new FormulaGroupLevel( entry.getKey( ),
						entry.getValue( ) ) );
			}
			else
			{
				startFinishListener.add( new FormulaGroupLevel( entry.getKey( ),
						entry.getValue( ) ) );
			}
		}

		// Rewinds before the walk; the closing reset leaves the data set rewound for whoever reads
		// it next.
		gds.reset( );

		if (gds.getSize( ) != 0)
		{
			while (gds.next( ))
			{
				for (IStartFinishListener sfl : startFinishListener)
				{
					sfl.start( gds.getStartingGroupLevel( ) );
				}

				// A start at level k opens every level from k to the innermost, so instances at
				// each of those levels start.
				for (int i = gds.getStartingGroupLevel( ); i <= gds.getNumberOfgroup( ); i++)
				{
					if (group2Aggr[i] != null)
					{
						for (IAggregationInstance instance : group2Aggr[i])
						{
							instance.start( );
						}
					}
				}

				for (IOnRowListener l : orl)
				{
					// Row-level formula values are appended after the instances start and before
					// they finish, so they fall inside the current group's sub-list.
					l.onRow( 1 );
				}

				for (IStartFinishListener sfl : startFinishListener)
				{
					sfl.finish( gds.getEndingGroupLevel( ) );
				}

				// Likewise, every level from the ending level inward closes on this row, outer
				// levels after the listeners have finished.
				for (int i = gds.getEndingGroupLevel( ); i <= gds.getNumberOfgroup( ); i++)
				{
					if (group2Aggr[i] != null)
					{
						for (IAggregationInstance instance : group2Aggr[i])
						{
							instance.finish();
						}
					}
				}

			}
		}
		else
		{
			// An empty data set still gets one finish call, with no start, for every instance at
			// each level from 0 through the group count.
			for (int i = 0; i < group2Aggr.length; i++)
			{
				if (group2Aggr[i] != null)
				{
					for (IAggregationInstance instance : group2Aggr[i])
					{
						instance.finish( );
					}
				}
			}
		}

		gds.reset( );
	}

	private IColumn findColumnInOriginalDataSet(IColumnMeta used)
			throws LinkedDataModelException
	{
		// Matches on the owning data set alone: it returns the first sorted-data-set column whose
		// data set equals the referred column's, or null if none does.
		IColumn[] columns = gds.getSortedDataSet( ).getColumns( );
		IColumn original = null;

		for (IColumn column : columns)
		{
			if ((column.getDataSet( ) != null)
					&& column.getDataSet( ).equals( used.getDataSet( ) ))
			{
				original = column;
				break;
			}
		}
		return original;
	}

	/**
	 * 
	 * @param info formula info
	 * @param groupLevel initial 0
	 * @return
	 * @throws LinkedDataModelException
	 */
	private int getReferredGroupLevel(FormulaInfo info, int groupLevel)
			throws LinkedDataModelException
	{
		// Any referred column forces the row level, one past the innermost group, whatever
		// aggregations are also referred to.
		if (!info.formula.getReferredColumn( ).isEmpty( ))
		{
			return gds.getNumberOfgroup( ) + 1;
		}

		// Otherwise the result is the deepest referred aggregation's level, never below the value
		// passed in; no referrals at all leave that value.
		for (IAggregationDefinition temp : info.formula.getReferredAggregation( ))
		{
			if (temp.getGroupLevel( ) > groupLevel)
			{
				groupLevel = temp.getGroupLevel( );
			}
		}
		return groupLevel;
	}

	private IAggregationInstance getAggregation(final IAggregationDefinition aggr,
			final List<Object> aggrValue, AggregationTargetValueFetcher fetcher)
			throws LinkedDataModelException
	{
		// Every function gets the output list, the shared fetcher and this level. Some also get a
		// flag for whether a time function is set, or the definition's arguments.
		int i = aggr.getGroupLevel( );
		if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.SUM)
		{
			return new Sum( aggrValue,
					fetcher,
					i,
					aggr.getTimeFunction( ) != null );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.COUNT)
		{
			return new Count( aggrValue, fetcher, i );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.MAX)
		{
			return new Max( aggrValue, fetcher, i );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.MIN)
		{
			return new Min( aggrValue, fetcher, i );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.AVE)
		{
			return new Ave( aggrValue,
					fetcher,
					i,
					aggr.getTimeFunction( ) != null );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.FIRST)
		{
			return new First( aggrValue, fetcher, i );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.LAST)
		{
			return new Last( aggrValue, fetcher, i );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.MEDIAN)
		{
			return new Median( aggrValue,
					fetcher,
					i,
					aggr.getTimeFunction( ) != null );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.MODE)
		{
			return new Mode( aggrValue,
					fetcher,
					i,
					aggr.getTimeFunction( ) != null );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.CONCATENATE)
		{
			return new Concatenate( aggrValue,
					fetcher,
					i,
					aggr.getArguments( ) );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.VARIANCE)
		{
			return new Variance( aggrValue,
					fetcher,
					i,
					aggr.getTimeFunction( ) != null );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.STDDEV)
		{
			return new StdDev( aggrValue,
					fetcher,
					i,
					aggr.getTimeFunction( ) != null );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.IRR)
		{
			return new Irr( aggrValue, fetcher, i, aggr.getArguments( ) );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.MIRR)
		{
			return new Mirr( aggrValue, fetcher, i, aggr.getArguments( ) );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.NPV)
		{
			return new Npv( aggrValue, fetcher, i, aggr.getArguments( ) );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.PERCENTILE)
		{
			return new Percentile( aggrValue, fetcher, i, aggr.getArguments( ) );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.QUARTILE)
		{
			return new Quartile( aggrValue, fetcher, i, aggr.getArguments( ) );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.WEIGHTEDAVE)
		{
			return null;
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.COUNTDISTINCT)
		{
			return new CountDistinct( aggrValue,
					fetcher,
					i,
					aggr.getTimeFunction( ) != null );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.RUNNINGCOUNT)
		{
			return new RunningCount( aggrValue, fetcher, i );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.RANK)
		{
			return new Rank( aggrValue, fetcher, i, aggr.getArguments( ) );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.RUNNINGSUM)
		{
			return new RunningSum( aggrValue, fetcher, i );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.PERCENTSUM)
		{
			return new PercentSum( aggrValue, fetcher, i );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.PERCENTRANK)
		{
			return new PercentRank( aggrValue, fetcher, i );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.RUNNINGNPV)
		{
			return new RunningNpv( aggrValue, fetcher, i, aggr.getArguments( ) );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.MOVINGAVE)
		{
			return new MovingAve( aggrValue, fetcher, i, aggr.getArguments( ) );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.ISTOPN)
		{
			return new IsTopN( aggrValue, fetcher, i, aggr.getArguments( ) );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.ISTOPNPERCENT)
		{
			return new IsTopNPercent( aggrValue,
					fetcher,
					i,
					aggr.getArguments( ) );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.ISBOTTOMN)
		{
			return new IsBottomN( aggrValue, fetcher, i, aggr.getArguments( ) );
		}
		else if (aggr.getFunction( ) == AggregationConstants.AggregationFunction.ISBOTTOMNPERCENT)
		{
			return new IsBottomNPercent( aggrValue,
					fetcher,
					i,
					aggr.getArguments( ) );
		}
		else
			return null;
	}

	/**
	 * useless
	 */
	@Override
	public void start(int groupLevel) throws LinkedDataModelException
	{

	}

	/**
	 * Like start, these calculator callbacks have empty bodies; calculate drives all of its
	 * listeners itself.
	 */
	@Override
	public void finish(int groupLevel) throws LinkedDataModelException
	{

	}

	@Override
	public void onRow() throws LinkedDataModelException
	{

	}

	/**
	 * formula descriptive class
	 *
	 */
	private class FormulaInfo
	{

		/**
		 * Smallest group level among the definitions that share this formula.
		 */
		int highGroupLevel;
		/**
		 * Largest group level among the definitions that share this formula.
		 */
		int lowGroupLevel;
		/**
		 * Evaluated formula values in walk order. The same list is read by the fetcher and
		 * appended to by FormulaGroupLevel.
		 */
		List<Object> values;
		IFormula formula;
		AggregationTargetValueFetcher fetcher;

		public FormulaInfo(IFormula formula)
		{
			this.values = new ArrayList<Object>( );
			this.formula = formula;
		}

	}

	/**
	 * dummy formula which will be used when target column has no formula
	 * associated.
	 * 
	 */
	private static class DummyFormula extends BaseFormula implements IFormula
	{

		/**
		 * setValueGetter ignores which column it is called for and keeps only the latest getter.
		 * In calculate, that is an UpperColumnValueGetter for the target column itself.
		 */
		private IValueGetter getter;

		public DummyFormula(IColumnMeta meta) throws LinkedDataModelException
		{
			// Takes its name and type from the column; it refers to that one column and to no
			// aggregations.
			super( meta.getName( ),
					meta.getDataType( ),
					createReferred( meta ),
					new ArrayList<IAggregationDefinition>( ) );
		}

		private static List<IColumnMeta> createReferred(IColumnMeta meta)
		{
			List<IColumnMeta> result = new ArrayList<IColumnMeta>( );
			result.add( meta );
			return result;
		}

		@Override
		public void setValueGetter(IColumnMeta meta, IValueGetter getter)
				throws LinkedDataModelException
		{
			this.getter = getter;
		}

		@Override
		public Object evaluate() throws LinkedDataModelException
		{
			return this.getter.get( );
		}

	}

	/**
	 * IStartFinishListener and IonRowListener for top column items(referred
	 * column) to copy top column values
	 * 
	 */
	private class FormulaGroupLevel
			implements
				IStartFinishListener,
				IOnRowListener
	{

		/**
		 * Deepest group level whose start triggers evaluation. Above the group count, the listener
		 * is used per row instead.
		 */
		private int groupLevel;
		private Map<IFormula, List<Object>> formula2Values;

		public FormulaGroupLevel(int groupLevel,
				Map<IFormula, List<Object>> formula2Values)
		{
			this.groupLevel = groupLevel;
			this.formula2Values = formula2Values;
		}

		@Override
		public void start(int groupLevel) throws LinkedDataModelException
		{
			// Lower numbers are outer levels. With this level at 1, a start at 0 or 1 evaluates
			// and a start at 2 does not, so one value is appended per level-1 group.
			if (groupLevel <= this.groupLevel)
			{
				populateValue( );
			}
		}

		private void populateValue() throws LinkedDataModelException
		{
			for (Map.Entry<IFormula, List<Object>> entry : formula2Values.entrySet( ))
			{
				IFormula formula = entry.getKey( );
				// An IAcceptable formula that rejects the current position appends nothing, so its
				// list grows only on accepted rows or groups.
				if (!( formula instanceof IAcceptable ))
				{
					entry.getValue( ).add( formula.evaluate( ) );
				}
				else
				{
					if (( (IAcceptable) formula ).accept( ))
					{
						entry.getValue( ).add( formula.evaluate( ) );
					}
				}
			}
		}

		@Override
		public void finish(int groupLevel) throws LinkedDataModelException
		{

		}

		/**
		 * The factor is ignored; each call appends at most one value per formula.
		 */
		@Override
		public void onRow(int factor) throws LinkedDataModelException
		{
			populateValue( );
		}
	}
}
