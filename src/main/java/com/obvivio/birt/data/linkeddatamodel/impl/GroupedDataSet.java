/*
 * Groups the rows of an already sorted dataset by a list of key columns, computes aggregation
 * values for every group instance, and then walks the deepest-level (leaf) instances like a flat
 * iterator. One pass over the rows records three things: for each level, where each instance's
 * children start and where its key sits in the key column buffer; for each leaf, its row range;
 * and the key-break calls that feed an aggregation calculator, so that each value list lines up
 * with the instance indices. next() advances a leaf counter and the per-level instance indices,
 * and getAggregationValue, getStartingGroupLevel, getSubIterator and the filter methods all read
 * those indices. sort() rebuilds the instance arrays and value lists in the new order. filter,
 * populateAggrValueCursor and populateAggrForViewFilter reset the walk before and after they use
 * it.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IAcceptable;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IStopExecutionListener;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.QueryExecutionStatus;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IAggregationFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationSortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.FormulaWithAggregationSortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IBaseLinkedDataModelQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.AggrCal4ComplexFormula;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.AggregationCalculator;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.AggregationTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.ColumnMetaForPreAggr;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IAggregationCalculator;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.AggregationKeyFilterValueGetter;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.FilterEvaluatorFactory;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.IEcodeConsumer;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.IFilterEvaluator;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.AggrValueCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.EcodeChain;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.EcodeChainToAggrValue;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.EdgeCursorPopulatorHelper;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.FormulaWithAggregationFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.IEcodeChainToValue;

import it.uniroma3.mat.extendedset.intset.ConciseSet;
import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Iteration visits each leaf group instance once, and the non-leaf instances that contain the
 * current leaf are tracked by currentGroupInstanceIndex.
 */
public class GroupedDataSet implements IFlatDataSetIterator,
		IGroupInstanceFetcher, IStopExecutionListener {
	private static Logger logger = Logger.getLogger(GroupedDataSet.class
			.getName());
	/**
	 * logical group start, i.e. the index of the first child group instance on
	 * the next group level, not the offset in column buffer.
	 **/
	private int[][] nodeGroupStart;
	/**
	 * logical group end.
	 */
	private int[][] nodeGroupEnd;
	/**
	 * offset of group level columns. The offset is the offset value in group
	 * level column buffer.
	 */
	private int[][] nodeGroupKeyOffset;

	/**
	 * offset of deepest group level columns. The offset is the offset value in
	 * deepest group level column buffer.
	 */
	private int[] leafGroupKeyOffset;
	/**
	 * start offset of a leaf node group on dataset. Leaf here means the deepest
	 * group level node.
	 */
	protected int[] sortedDataSetStartingOffsetOnLeaf;
	/**
	 * end offset of a leaf node group on dataset. Leaf here means the deepest
	 * group level node.
	 */
	protected int[] sortedDataSetEndingOffsetOnLeaf;
	/**
	 * reference to sorted dataset
	 */
	protected BaseSortedDataSet sorted;

	/**
	 * current leaf group instance index, starts at -1
	 */
	protected int count;
	/**
	 * group columns
	 */
	private IDirectAccessColumn[] columns;
	/**
	 * leaf group key column, == columns[columns.length-1]
	 */
	private IDirectAccessColumn leafColumn;
	/**
	 * Indicate the current logical group instance index of each non-leaf group
	 * level.
	 */
	protected int[] currentGroupInstanceIndex;

	/**
	 * Maps each aggregation name to its holder. holder.values has one entry per group instance at
	 * holder.group, and getAggregationValue picks that entry using the current instance index of
	 * the level.
	 */
	protected Map<String, AggrValueHolder> aggrValueHolder;
	/**
	 * Caches formula values computed for group sorting, one value per instance of the sorted
	 * level, so each formula is evaluated only once.
	 */
	private Map<String, List<Object>> formulaValueHolder;
	/**
	 * For each leaf instance, holds the shallowest 1-based group level whose key changed at that
	 * leaf, or 0 for the first leaf. Its length equals the number of leaves.
	 */
	private int[] breakGroupLevel;
	private IColumnMeta[] groupColumns;
	private List<IAggregationDefinition> aggrDefns;
	/**
	 * stop() forwards to these listeners. populateAggregateCalculator adds the aggregation
	 * calculator here.
	 */
	private List<IStopExecutionListener> stopExecutionListener;
	private IBaseLinkedDataModelQuery query;
	/**
	 * Fills the overall factors before every onRow call. It is created only when aggregations are
	 * present.
	 */
	private FactorFetcher factorFetcher;
	/**
	 * Receives start(level) and finish(level) at every key break and one onRow per detail row, so
	 * the value lists it fills follow the instance order.
	 */
	private IAggregationCalculator aggregationCalculator;

	public GroupedDataSet(BaseSortedDataSet sds, IColumnMeta[] groupColumns,
			List<IAggregationDefinition> aggregates, boolean keepDetails,
			LinkedDataModelQueryContext queryContext)
			throws LinkedDataModelException {
		this(null, sds, groupColumns, aggregates, keepDetails, queryContext);
	}

	/**
	 * Registers itself for stop requests, then builds the group structure, or a single overall
	 * group when there are no group columns. finishInit runs afterwards, so aggregations that
	 * depend on other aggregation values see the normal ones already computed. The elapsed time is
	 * logged and, when a query is given, reported as GroupAndAggregation status.
	 */
	public GroupedDataSet(IBaseLinkedDataModelQuery query,
			BaseSortedDataSet sds, IColumnMeta[] groupColumns,
			List<IAggregationDefinition> aggregates, boolean keepDetails,
			LinkedDataModelQueryContext queryContext)
			throws LinkedDataModelException {
		long start = System.currentTimeMillis();
		if (queryContext != null) {
			queryContext.registerStopExecutionListener(this);

		}
		this.stopExecutionListener = new ArrayList<IStopExecutionListener>();
		this.query = query;
		this.aggrDefns = aggregates;
		this.sorted = sds;
		this.groupColumns = groupColumns;
		this.aggrValueHolder = new HashMap<String, AggrValueHolder>();
		this.formulaValueHolder = new HashMap<String, List<Object>>();
		if (this.groupColumns.length == 0) {
			initOverallGroup(sds);
		} else {
			initGroup(sds, groupColumns, keepDetails);
		}
		finishInit();
		logger.fine("Group and Aggregate uses: "
				+ (System.currentTimeMillis() - start));
		if (query != null) {
			((LinkedDataModelQueryContext) query.getContext()).getStatus()
					.enqueue(query.getQueryId(),
							QueryExecutionStatus.ExecutionStatus.GroupAndAggregation,
							System.currentTimeMillis() - start);
		}

	}

	/**
	 * Detects key breaks level by level in a single pass over the sorted rows and grows
	 * ArrayFeeder buffers. Because a key that reappears later opens a new instance, equal keys
	 * must be contiguous in the sorted order. Example with keys (A,B) and rows
	 * (a1,b1),(a1,b1),(a1,b2),(a2,b1): breakGroupLevel becomes [0,2,1], nodeGroupStart[0]=[0,2]
	 * and nodeGroupEnd[0]=[2,3]. The leaves start at row positions 0, 2 and 3, and with
	 * keepDetails they end at 2, 3 and 4.
	 */
	protected void initGroup(BaseSortedDataSet sds, IColumnMeta[] groupColumns,
			boolean keepDetails) throws LinkedDataModelException {
		int[] groupSourceColumn = new int[groupColumns.length];
		IColumn[] groupTargetColumn = new IColumn[groupColumns.length];
		IDataSet[] groupColumnDataSets = new IDataSet[groupColumns.length];
		this.columns = new DirectAccessColumn[groupColumns.length];
		this.count = -1;
		populateGroupedColumns(groupColumns);
		// leafColumn is the same object as the last entry of columns, so moving it also changes
		// what getValue returns for the deepest level.
		this.leafColumn = columns[columns.length - 1];
		// This local array shadows the field and holds the sorted dataset's columns. The loop
		// matches each one to a group column by data set identity to find the source position.
		IColumn[] columns = sds.getColumns();
		IColumn[] usedColumns = new IColumn[groupColumns.length];
		for (int i = 0; i < groupColumns.length; i++) {
			groupColumnDataSets[i] = groupColumns[i].getDataSet();
			groupTargetColumn[i] = ColumnFactory
					.createRandomAccessColumn(groupColumns[i]);
			for (int j = 0; j < columns.length; j++) {
				if (columns[j].getDataSet() == groupColumnDataSets[i]) {
					groupSourceColumn[i] = columns[j].getPosition();
					usedColumns[i] = columns[j];
					break;
				}
			}
		}
		// There is one feeder per non-leaf level. The deepest level is tracked by leafKeyOffset
		// and sortedDataSetOffset instead.
		ArrayFeeder[] groupStart = new ArrayFeeder[groupSourceColumn.length - 1];
		ArrayFeeder[] groupKeyOffset = new ArrayFeeder[groupSourceColumn.length - 1];
		for (int i = 0; i < groupStart.length; i++) {
			groupStart[i] = new ArrayFeeder();
			groupKeyOffset[i] = new ArrayFeeder();
		}
		ArrayFeeder leafKeyOffset = new ArrayFeeder();
		ArrayFeeder breakGroupLevel = new ArrayFeeder();
		ArrayFeeder sortedDataSetOffset = new ArrayFeeder();
		// Starting at -1 makes the first row differ at every level.
		int[] lastValues = new int[groupSourceColumn.length];
		Arrays.fill(lastValues, -1);
		if (sds.size() > 0) {
			boolean isFirstRecord = true;
			ISortedDataSet detail = null;
			while (sds.next()) {
				if (isFirstRecord) {
					// The calculator is set up only at the first row because the detail iterator
					// wraps the current row. Only the normal aggregations go to the calculator;
					// the others are left for finishInit.
					detail = populateAggregateCalculator(sds, groupColumns,
							getNormalAggregations(aggrDefns), query);
				}
				// The value stays -1 until some level breaks. The first row opens every level at
				// level 0.
				int groupStartLevel = isFirstRecord ? 0 : -1;
				for (int i = 0; i < groupSourceColumn.length; i++) {
					// Resolves the key offset of this row's value for level i through the group
					// column's data set. Its ecode is then compared with the previous row's ecode
					// at the same level.
					int currentGroupKeyOffset = groupColumnDataSets[i]
							.getParentNodeOffset(groupSourceColumn[i],
									groupTargetColumn[i].getPosition(),
									usedColumns[i].getCurrentOffset());
					int currentGroupKeyValue = groupTargetColumn[i]
							.getECodeAtOffset(currentGroupKeyOffset);
					if (currentGroupKeyValue != lastValues[i]) {
						lastValues[i] = currentGroupKeyValue;
						// Only the shallowest break is kept. Once level i breaks, every deeper
						// level in this row also opens a new instance, even if its own key is
						// unchanged.
						groupStartLevel = groupStartLevel == -1 ? i + 1
								: groupStartLevel;
					}
					if (groupStartLevel != -1) {
						if (i < groupSourceColumn.length - 2) {
							// Levels are visited shallow to deep, so groupStart[i+1] has not been
							// fed for this row yet. Its current length is therefore exactly the
							// index the new child instance will receive.
							groupStart[i].add(groupStart[i + 1]
									.getCurrentLength());
							groupKeyOffset[i].add(currentGroupKeyOffset);
						} else if (i == groupSourceColumn.length - 2) {
							// The last non-leaf level points into the leaf arrays instead of
							// another node level.
							groupStart[i].add(leafKeyOffset.getCurrentLength());
							groupKeyOffset[i].add(currentGroupKeyOffset);
						} else {
							// A new leaf instance records its key offset and the sorted-dataset
							// row where it starts.
							leafKeyOffset.add(currentGroupKeyOffset);
							sortedDataSetOffset.add(sds.getCurrentOffset());
						}
					}
				}
				// Previous instances from the break level down are closed before new ones open.
				// The first row has nothing to close.
				if (groupStartLevel != -1) {
					if (!isFirstRecord)
						this.aggregationCalculator.finish(groupStartLevel);
				}
				if (groupStartLevel != -1) {
					this.aggregationCalculator.start(groupStartLevel);
					breakGroupLevel.add(groupStartLevel);
				}
				// Without a detail iterator, each sorted row is one aggregation row. With one,
				// every joined row produced for the current sorted row is fed. The one-row wrapper
				// re-arms itself after returning false, so the next sorted row yields rows again.
				if (detail == null) {
					if (factorFetcher != null)
						factorFetcher.populateOverallFactor();
					aggregationCalculator.onRow();
				} else {
					while (detail.next()) {
						if (factorFetcher != null)
							factorFetcher.populateOverallFactor();
						aggregationCalculator.onRow();
					}
				}
				isFirstRecord = false;
			}
		} else {
			// An empty input still gets a calculator that is started and finished at level 0. Here
			// the full aggregation list is passed, not the normal subset.
			populateAggregateCalculator(sds, groupColumns, aggrDefns, query);
			aggregationCalculator.start(0);
		}
		// finish(0) closes whatever is still open, from the overall level down.
		if (aggregationCalculator != null)
			aggregationCalculator.finish(0);
		this.breakGroupLevel = breakGroupLevel.get();
		// An instance's end is the next instance's start. The last instance ends at the child
		// level's total count, which for the last non-leaf level is the leaf count
		// breakGroupLevel.length.
		nodeGroupStart = new int[groupSourceColumn.length - 1][];
		nodeGroupKeyOffset = new int[groupSourceColumn.length - 1][];
		nodeGroupEnd = new int[groupSourceColumn.length - 1][];
		for (int i = 0; i < nodeGroupStart.length; i++) {
			nodeGroupStart[i] = groupStart[i].get();
			nodeGroupKeyOffset[i] = groupKeyOffset[i].get();
		}
		for (int i = 0; i < nodeGroupStart.length; i++) {
			nodeGroupEnd[i] = new int[nodeGroupStart[i].length];
			for (int j = 1; j < nodeGroupStart[i].length; j++) {
				nodeGroupEnd[i][j - 1] = nodeGroupStart[i][j];
			}
			if (nodeGroupStart[i].length > 0) {
				if (i == groupStart.length - 1) {
					nodeGroupEnd[i][nodeGroupStart[i].length - 1] = this.breakGroupLevel.length;
				} else {
					nodeGroupEnd[i][nodeGroupStart[i].length - 1] = nodeGroupStart[i + 1].length;
				}
			}
		}
		this.leafGroupKeyOffset = leafKeyOffset.get();
		this.sortedDataSetStartingOffsetOnLeaf = sortedDataSetOffset.get();
		// Ending offsets are stored only with keepDetails. findLeafEndIndex reads them, and sort()
		// rebuilds them in every case.
		if (keepDetails) {
			this.sortedDataSetEndingOffsetOnLeaf = new int[sortedDataSetStartingOffsetOnLeaf.length];
			for (int i = 1; i < sortedDataSetStartingOffsetOnLeaf.length; i++) {
				this.sortedDataSetEndingOffsetOnLeaf[i - 1] = sortedDataSetStartingOffsetOnLeaf[i];
			}
			if (sortedDataSetStartingOffsetOnLeaf.length > 0)
				this.sortedDataSetEndingOffsetOnLeaf[this.sortedDataSetEndingOffsetOnLeaf.length - 1] = sds
						.size();
		}
		// Every level starts at its first instance, and next() only moves these indices forward.
		this.currentGroupInstanceIndex = new int[nodeGroupStart.length];
		Arrays.fill(currentGroupInstanceIndex, 0);
	}

	/**
	 * Runs after grouping. Aggregations excluded from the row calculator are computed here from
	 * the grouped values.
	 */
	protected void finishInit() throws LinkedDataModelException {
		populateAggrToComplexExpr();
	}

	/**
	 * Hands the aggregations left out of getNormalAggregations to AggrCal4ComplexFormula, together
	 * with this dataset and the shared holder map. Nothing happens when that list is null or
	 * empty.
	 */
	protected void populateAggrToComplexExpr()
			throws LinkedDataModelException {
		List<IAggregationDefinition> aggrToComplexExpr = getAggregationOnFormulaRefer2AggregationOnly(aggrDefns);
		if (aggrToComplexExpr != null && !aggrToComplexExpr.isEmpty()) {
			AggrCal4ComplexFormula aggrCal4FormulaRefAggr = new AggrCal4ComplexFormula(
					this, aggrValueHolder);
			aggrCal4FormulaRefAggr.calculate(aggrToComplexExpr);
		}
	}

	/**
	 * With no group columns there is a single instance covering every row, or no instance when the
	 * data is empty. There are no node levels, and leafColumn is built from the first sorted
	 * column and only ever moved to offset 0.
	 */
	protected void initOverallGroup(BaseSortedDataSet sds)
			throws LinkedDataModelException {
		nodeGroupStart = new int[0][];
		nodeGroupEnd = new int[0][];
		this.leafColumn = ColumnFactory.createDirectAccessColumn(sds
				.getColumns()[0]);
		this.currentGroupInstanceIndex = new int[0];
		this.columns = new DirectAccessColumn[0];
		this.breakGroupLevel = sds.size() == 0 ? new int[0] : new int[] { 0 };
		this.sortedDataSetStartingOffsetOnLeaf = sds.size() == 0 ? new int[0]
				: new int[] { 0 };
		// This array has exactly one entry, sds.size(), even when there are no leaves.
		this.sortedDataSetEndingOffsetOnLeaf = new int[] { sds.size() };
		this.leafGroupKeyOffset = sds.size() == 0 ? new int[0] : new int[] { 0 };
		this.count = -1;
		if (sds.size() > 0) {
			boolean isFirstRecord = true;
			ISortedDataSet detail = null;
			while (sds.next()) {
				if (isFirstRecord) {
					detail = populateAggregateCalculator(sds, groupColumns,
							getNormalAggregations(aggrDefns), query);
					// start(0) is called once the calculator exists. No key breaks occur, so every
					// row feeds the same overall group.
					aggregationCalculator.start(0);
				}
				if (detail == null) {
					if (factorFetcher != null)
						factorFetcher.populateOverallFactor();
					aggregationCalculator.onRow();
				} else {
					while (detail.next()) {
						if (factorFetcher != null)
							factorFetcher.populateOverallFactor();
						aggregationCalculator.onRow();
					}
				}
				isFirstRecord = false;
			}
		} else {
			populateAggregateCalculator(sds, groupColumns, aggrDefns, query);
			aggregationCalculator.start(0);
		}
		if (aggregationCalculator != null)
			aggregationCalculator.finish(0);
	}

	/**
	 * Returns the number of group columns, which is 0 for the overall group.
	 */
	public int getNumberOfgroup() {
		return columns.length;
	}

	/**
	 * return dataset for detail row. Notice that the detail row here means the
	 * data rows for aggregation calculation. Returns null if it is the sorted
	 * dataset itself.
	 * 
	 * @throws LinkedDataModelException
	 */
	public ISortedDataSet getDetailedIterator() throws LinkedDataModelException {
		ISortedDataSet ds = getDetailIterator(this.sorted, this.query);
		if (ds == sorted)
			return null;
		return ds;
	}

	/**
	 * Builds the aggregation calculator and returns the detail iterator when a join wrapped the
	 * rows, or null otherwise. A null or empty list installs a calculator that does nothing.
	 * Otherwise each aggregation gets an AggrValueHolder whose list is the same list handed to
	 * AggregationCalculator through aggr2ValuesMap, so values computed there appear directly in
	 * aggrValueHolder. The level count passed includes the overall level.
	 */
	private ISortedDataSet populateAggregateCalculator(ISortedDataSet sorted,
			IColumnMeta[] groupColumns, List<IAggregationDefinition> aggregates,
			IBaseLinkedDataModelQuery query) throws LinkedDataModelException {
		ISortedDataSet original = sorted;
		sorted = getDetailIterator(sorted, query);
		if (aggregates == null || aggregates.size() == 0) {
			aggregationCalculator = new IAggregationCalculator() {
				public void finish(int groupLevel)
						throws LinkedDataModelException {
				}

				public void onRow() throws LinkedDataModelException {
				}

				public void start(int groupLevel)
						throws LinkedDataModelException {
				}
			};
		} else {
			// Factors are read from the detail columns, which include any joined columns.
			factorFetcher = new FactorFetcher(sorted.getColumns());
			Map<String, List<Object>> aggr2ValuesMap = new HashMap<String, List<Object>>();
			List<Object> valueHolder;
			for (IAggregationDefinition aggr : aggregates) {
				valueHolder = new ArrayList<Object>();
				// The holder's level comes from getAggregationValueTargetGroupLevel. For running
				// aggregations with no fixed level, it is one past the number of group columns.
				aggrValueHolder.put(aggr.getName(), new AggrValueHolder(aggr,
						valueHolder, getAggregationValueTargetGroupLevel(aggr,
								getNumberOfgroup())));
				aggr2ValuesMap.put(aggr.getName(), valueHolder);
			}

			aggregationCalculator = new AggregationCalculator(sorted,
					aggregates, factorFetcher, aggr2ValuesMap,
					groupColumns.length + 1);
			this.stopExecutionListener
					.add((IStopExecutionListener) aggregationCalculator);
		}
		return original == sorted ? null : sorted;
	}

	/**
	 * Without a query, the sorted dataset is returned as is. Otherwise the current sorted row,
	 * wrapped so it is yielded once, goes through the join populator with the query's links and
	 * used columns. If that returns a different iterator, it is wrapped as an ISortedDataSet.
	 * Callers compare the result with the input to learn whether a join took place.
	 */
	private ISortedDataSet getDetailIterator(ISortedDataSet sorted,
			IBaseLinkedDataModelQuery query) throws LinkedDataModelException {
		if (query != null) {
			// An empty dataset is passed through unwrapped.
			IFlatDataSetIterator oneRowIt = ((BaseSortedDataSet) sorted).size() > 0 ? new OneRowOnlyFlatDataSetIterator(
					sorted) : sorted;
			IFlatDataSetIterator it = JoinNodePopulator.populateJoinNode(
					oneRowIt, query.getLinks(), BaseQueryExecutor
							.getColumnsUsedInQuery(query));
			if (it != oneRowIt) {
				sorted = new WrappedSortedDataSet(it);
			}
		}
		return sorted;
	}

	
	/**
	 * Returns the level a value list is indexed on: the aggregation's own group level or, for
	 * running functions, the level from getRunningGroupLevel. A result of -1 is mapped to
	 * overallLevel + 1, so getAggregationValue indexes those values by leaf. Example: with two
	 * group columns, a running aggregation over a plain column maps to 3.
	 */
	public static int getAggregationValueTargetGroupLevel(
			IAggregationDefinition aggr, int overallLevel)
			throws LinkedDataModelException {
		int groupLevel = aggr.getGroupLevel();
		if (AggregationConstants.isRunning(aggr.getFunction())) {
			groupLevel = getRunningGroupLevel(aggr);
			if(groupLevel == -1)
				return overallLevel+1;
		}
		return groupLevel;
	}

	/**
	 * Follows target-aggregation chains through running functions down to the first non-running
	 * one and returns its level. For a formula target that refers only to aggregations, it returns
	 * the largest referred level, or 0 if there are none. A formula that refers to any column, or
	 * a plain column, gives -1. Example: referred levels 1 and 2 give 2.
	 */
	private static int getRunningGroupLevel(IAggregationDefinition aggr)
			throws LinkedDataModelException {
		if (aggr.getTargetAggregation() != null) {
			if (AggregationConstants.isRunning(aggr.getTargetAggregation()
					.getFunction())) {
				return getRunningGroupLevel(aggr.getTargetAggregation());
			} else {
				return aggr.getTargetAggregation().getGroupLevel();
			}
		} else {
			ColumnMeta meta = (ColumnMeta) aggr.getTargetColumn();
			if (meta.getFormula() != null) {
				IFormula formula = meta.getFormula();
				if (!formula.getReferredColumn().isEmpty())
					return -1;
				int result = 0;
				for (IAggregationDefinition aggr1 : formula
						.getReferredAggregation()) {
					if (aggr1.getGroupLevel() - result > 0)
						result = aggr1.getGroupLevel();
				}
				return result;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Groups only: no aggregations, no kept details and no query context.
	 */
	public GroupedDataSet(SortedDataSet sds, IColumnMeta[] groupColumns)
			throws LinkedDataModelException {
		this(null, sds, groupColumns);
	}

	public GroupedDataSet(IBaseLinkedDataModelQuery query, SortedDataSet sds,
			IColumnMeta[] groupColumns) throws LinkedDataModelException {
		this(query, sds, groupColumns, null, false, null);
	}

	/**
	 * Details are not kept, so the ending offsets stay unset until sort() runs.
	 */
	public GroupedDataSet(BaseSortedDataSet sds, IColumnMeta[] groupColumns,
			List<IAggregationDefinition> aggregates,
			LinkedDataModelQueryContext context)
			throws LinkedDataModelException {
		this(null, sds, groupColumns, aggregates, context);
	}

	public GroupedDataSet(IBaseLinkedDataModelQuery query,
			BaseSortedDataSet sds, IColumnMeta[] groupColumns,
			List<IAggregationDefinition> aggregates,
			LinkedDataModelQueryContext context)
			throws LinkedDataModelException {
		this(query, sds, groupColumns, aggregates, false, context);
	}

	/**
	 * Creates a direct-access column per group column and positions it at offset 0. The columns
	 * field must already have its final length.
	 */
	private void populateGroupedColumns(IColumnMeta[] groupColumns)
			throws LinkedDataModelException {
		for (int i = 0; i < columns.length; i++) {
			columns[i] = ColumnFactory
					.createDirectAccessColumn(groupColumns[i]);
			columns[i].moveTo(0);
		}
	}

	/**
	 * Rewinds the leaf walk. next() must be called before values are read again.
	 */
	public void reset() {
		currentGroupInstanceIndex = new int[nodeGroupStart.length];
		Arrays.fill(currentGroupInstanceIndex, 0);
		count = -1;
	}

	public boolean next() throws LinkedDataModelException {
		return doNext();
	}

	/**
	 * Advances to the next leaf and keeps each non-leaf level on the instance that contains it.
	 * Levels are visited deepest first because a parent's end is compared with its child's index,
	 * which must already be updated for this leaf. One step per call suffices, since every
	 * instance has at least one leaf. Example from the initGroup sample: at count 2,
	 * nodeGroupEnd[0][0]=2 <= 2, so level 0 moves to instance 1.
	 */
	private boolean doNext() throws LinkedDataModelException {
		count++;
		if (count >= leafGroupKeyOffset.length)
			return false;
		leafColumn.moveTo(leafGroupKeyOffset[count]);
		for (int i = currentGroupInstanceIndex.length - 1; i >= 0; i--) {
			// Each level's column is placed on its current instance key before the check for
			// crossing into the next instance.
			columns[i]
					.moveTo(nodeGroupKeyOffset[i][currentGroupInstanceIndex[i]]);
			if (currentGroupInstanceIndex[i] < nodeGroupStart[i].length - 1
					&& nodeGroupEnd[i][currentGroupInstanceIndex[i]] <= (i == currentGroupInstanceIndex.length - 1 ? count
							: currentGroupInstanceIndex[i + 1])) {
				columns[i]
						.moveTo(nodeGroupKeyOffset[i][++currentGroupInstanceIndex[i]]);
			}
		}
		return true;
	}

	/**
	 * Chooses the index into the holder's value list by the holder's level. Level 0 reads the
	 * single overall value, a level within the non-leaf levels reads that level's current instance
	 * index, and deeper levels read the leaf counter. Example with two group columns: level 1 uses
	 * currentGroupInstanceIndex[0] and level 2 uses count. An unknown name becomes
	 * InexistAggregationDefinition; any other null pointer failure is rethrown.
	 */
	public Object getAggregationValue(String name)
			throws LinkedDataModelException {
		try {
			AggrValueHolder avh = aggrValueHolder.get(name);
			return avh.values
					.get(avh.group == 0 ? 0
							: (avh.group > currentGroupInstanceIndex.length ? count
									: currentGroupInstanceIndex[avh.group - 1]));
		} catch (NullPointerException e) {
			if (aggrValueHolder.get(name) == null)
				throw new LinkedDataModelException(
						LinkedDataModelException.ErrorCode.InexistAggregationDefinition,
						name);
			else
				throw e;
		}
	}

	/**
	 * Valid only after next() has returned true. Returns the level whose instance begins at this
	 * leaf, or 0 for the first leaf.
	 */
	public int getStartingGroupLevel() {
		return this.breakGroupLevel[count];
	}

	/**
	 * Returns the break level of the following leaf, i.e. this level and deeper ones end with the
	 * current leaf. After the last leaf it returns 0, meaning every level ends. In the initGroup
	 * sample, leaf 1 starts at level 2 and ends at level 1.
	 */
	public int getEndingGroupLevel() {
		return count + 1 >= breakGroupLevel.length ? 0
				: breakGroupLevel[count + 1];
	}

	public IColumn[] getColumns() throws LinkedDataModelException {
		return this.columns;
	}

	public IColumnMeta[] getColumnMeta() throws LinkedDataModelException {
		return this.groupColumns;
	}

	public List<IAggregationDefinition> getAggregationMeta()
			throws LinkedDataModelException {
		return this.aggrDefns;
	}

	/**
	 * Selects the aggregations that the row calculator handles directly. These are aggregations
	 * over another aggregation or a pre-aggregated column, non-running aggregations over a plain
	 * column, and formula targets accepted by formulaRefer2SameAggrLevel, except running ones
	 * whose formula also refers to columns. Conditional formulas and all remaining cases are left
	 * to getAggregationOnFormulaRefer2AggregationOnly. A null input gives null.
	 */
	protected List<IAggregationDefinition> getNormalAggregations(
			List<IAggregationDefinition> aggrs)
			throws LinkedDataModelException {
		if (aggrs == null)
			return null;
		List<IAggregationDefinition> result = new ArrayList<IAggregationDefinition>();
		for (IAggregationDefinition aggr : aggrs) {
			if (isAggrOnFormulaWithCondition(aggr))// process later
				continue;
			if (isAggregationOnAggregationOrPreCalValue(aggr)) {
				result.add(aggr);
				continue;
			}
			ColumnMeta meta = (ColumnMeta) aggr.getTargetColumn();
			if (isAggrOnDirectColumn(meta)
					&& !AggregationConstants.isRunning(aggr.getFunction())) {
				result.add(aggr);
				continue;
			}
			if (formulaRefer2SameAggrLevel(aggr, meta)) {
				// formula referring to no column
				if (meta.getFormula().getReferredColumn().isEmpty()) {
					result.add(aggr);
					continue;
				} else {
					if (AggregationConstants.isRunning(aggr.getFunction()))
						continue;
					result.add(aggr);
				}
			}
		}
		return result;
	}

	/**
	 * Returns true when the target is a formula column whose formula implements IAcceptable. These
	 * aggregations are checked first and are never in the normal set.
	 */
	private boolean isAggrOnFormulaWithCondition(IAggregationDefinition aggr)
			throws LinkedDataModelException {
		boolean isFormulaWithCondition = false;
		if ((aggr.getTargetColumn() != null)
				&& (aggr.getTargetColumn().getDecorateType() == IColumnMeta.ColumnDecorator.FORMULA)
				&& ((((ColumnMeta) (aggr.getTargetColumn())).getFormula()) instanceof IAcceptable)) {
			isFormulaWithCondition = true;
		}
		return isFormulaWithCondition;
	}

	/**
	 * Returns true when the formula refers to no aggregation, or when all referred aggregations
	 * share one group level that is numerically greater than this aggregation's level. Example: an
	 * aggregation at level 1 over a formula using two level-2 aggregations returns true. Mixing
	 * referred levels 1 and 2 returns false.
	 */
	private boolean formulaRefer2SameAggrLevel(IAggregationDefinition aggr,
			ColumnMeta meta) throws LinkedDataModelException {
		if (meta.getFormula() == null)
			return false;
		if (meta.getFormula().getReferredAggregation().isEmpty())
			return true;
		Set<Integer> aggrLevels = new HashSet<Integer>();
		for (IAggregationDefinition temp : meta.getFormula()
				.getReferredAggregation())
			aggrLevels.add(temp.getGroupLevel());
		if (aggrLevels.size() != 1)
			return false;
		if (aggrLevels.iterator().next() > aggr.getGroupLevel()) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isAggrOnDirectColumn(ColumnMeta meta) {
		return meta.getFormula() == null;
	}

	/**
	 * Returns the smallest group level number, i.e. the outermost level. An empty list gives
	 * Integer.MAX_VALUE.
	 */
	protected int getHighestGroupLevel(List<IAggregationDefinition> aggrs) {
		int i = Integer.MAX_VALUE;
		for (IAggregationDefinition aggr : aggrs) {
			if (aggr.getGroupLevel() < i)
				i = aggr.getGroupLevel();
		}
		return i;
	}

	/**
	 * Returns the complement of getNormalAggregations. It uses removeAll, so it depends on the
	 * definitions' equality. A null input gives null.
	 */
	protected List<IAggregationDefinition> getAggregationOnFormulaRefer2AggregationOnly(
			List<IAggregationDefinition> aggrs)
			throws LinkedDataModelException {
		if (aggrs == null)
			return null;
		List<IAggregationDefinition> result = new ArrayList<IAggregationDefinition>(
				aggrs);
		result.removeAll(getNormalAggregations(aggrs));
		return result;
	}

	/**
	 * Aggregations over another aggregation or over a ColumnMetaForPreAggr column join the normal
	 * set right after the conditional-formula check.
	 */
	private boolean isAggregationOnAggregationOrPreCalValue(
			IAggregationDefinition aggr) {
		return (aggr.getTargetAggregation() != null || (aggr.getTargetColumn() instanceof ColumnMetaForPreAggr));
	}

	/**
	 * get the actual group level in target group
	 * 
	 * @throws LinkedDataModelException
	 */
	private int getAggrActualGroupLevel(IAggregationDefinition aggr,
			boolean xAxis) throws LinkedDataModelException {
		int groupLevel = xAxis ? aggr.getXGroupLevel() : aggr.getYGroupLevel();
		if (AggregationConstants.isRunning(aggr.getFunction())) {
			if (aggr.getTargetAggregation() == null) {
				IColumnMeta column = aggr.getTargetColumn();
				if (column != null && column instanceof ColumnMeta
						&& column.getDecorateType() == IColumnMeta.ColumnDecorator.FORMULA) {
					IFormula formula = ((ColumnMeta) column).getFormula();
					if (formula != null
							&& formula.getReferredColumn().isEmpty()
							&& !formula.getReferredAggregation().isEmpty()) {
						int result = 0;
						for (IAggregationDefinition temp : formula
								.getReferredAggregation()) {
							int gl = getAggrActualGroupLevel(temp, xAxis);
							if (gl > result)
								result = gl;
						}
						return result;
					}
				}
				throw new LinkedDataModelException(
						LinkedDataModelException.ErrorCode.RunningAggrOnColumn, aggr.getName(),
						aggr.getFunction().toString(), aggr.getTargetColumn()
								.getName());
			} else
				return getAggrActualGroupLevel(aggr.getTargetAggregation(),
						xAxis);
		}
		return groupLevel;
	}

	/**
	 * Reorders instances within each parent by the sort keys of their level while keeping the
	 * nesting intact. It returns unchanged when there are no definitions, no rows, or no level
	 * with sorts. First it builds a GroupInstance per instance with its child range and collects
	 * the keys per level. It then sorts children recursively and regroups each level to follow its
	 * parent. Finally it rebuilds the offset arrays, value lists and breakGroupLevel from each
	 * instance's pre-sort id.
	 */
	public void sort(List<IGroupDefinition> groupDefns)
			throws LinkedDataModelException {
		long start = System.currentTimeMillis();
		if (groupDefns == null || groupDefns.isEmpty())
			return;
		if (sorted.size() == 0)
			return;
		boolean haveGroupSort = false;
		for (IGroupDefinition group : groupDefns) {
			if (!group.getSorts().isEmpty()) {
				haveGroupSort = true;
				break;
			}
		}
		if (!haveGroupSort)
			return;
		// The first nodeGroupStart.length lists hold the non-leaf levels and the last holds the
		// leaves, so one definition per group column is expected.
		List<GroupInstance>[] groups = new List[groupDefns.size()];
		for (int i = 0; i < groups.length; i++)
			groups[i] = new ArrayList<GroupInstance>();
		for (int i = 0; i < nodeGroupStart.length; i++)
			populateGroupInstanceList(groups[i], nodeGroupStart[i],
					i < nodeGroupStart.length - 1 ? nodeGroupStart[i + 1].length
							: leafGroupKeyOffset.length);
		// Leaves have no children. Giving leaf i the range [i, i+1) lets the same builder be
		// reused.
		int[] leafGroupStart = new int[leafGroupKeyOffset.length];
		for (int i = 0; i < leafGroupStart.length; i++)
			leafGroupStart[i] = i;
		populateGroupInstanceList(groups[groups.length - 1], leafGroupStart,
				leafGroupStart.length);
		// The root spans every top-level instance. It is never compared itself; only its children
		// are sorted.
		GroupInstance root = new GroupInstance(0);
		root.childStart = 0;
		root.childEnd = groups[0].size();
		ValueHolderAndSortOrder[][] valueHolders = new ValueHolderAndSortOrder[groupDefns
				.size()][];
		for (int index = 0; index < groupDefns.size(); index++) {
			List<ISortDefinition> sortDefns = groupDefns.get(index).getSorts();
			ValueHolderAndSortOrder[] aggrValueHolder = new ValueHolderAndSortOrder[sortDefns
					.size()];
			for (int j = 0; j < aggrValueHolder.length; j++) {
				ISortDefinition sort = sortDefns.get(j);
				// An aggregation sort key reads the aggregation's value list directly, indexed by
				// instance id at that level.
				if (sort instanceof AggregationSortDefinition) {
					aggrValueHolder[j] = new ValueHolderAndSortOrder(
							this.aggrValueHolder
									.get(
											((AggregationSortDefinition) sort)
													.getAggregationDefinition()
													.getName()).values,
							sortDefns.get(j).isAsc());
				} else if (sort instanceof FormulaWithAggregationSortDefinition) {
					// A formula key is evaluated once per instance of level index+1. While walking
					// the leaves, a leaf whose starting level is at most that level opens a new
					// instance there, so exactly one value is added per instance. The walk is
					// reset before and after.
					if (!formulaValueHolder
							.containsKey(((FormulaWithAggregationSortDefinition) sort)
									.getBaseColumn().getName())) {
						IFormula formula = ((ColumnMeta) ((FormulaWithAggregationSortDefinition) sort)
								.getBaseColumn()).getFormula();
						List<Object> value = new ArrayList<Object>();
						this.reset();
						int groupLevel = index + 1;
						while (this.next()) {
							if (this.getStartingGroupLevel() <= groupLevel) {
								value.add(formula.evaluate());
							}
						}
						formulaValueHolder.put(formula.getName(), value);
						this.reset();
					}
					aggrValueHolder[j] = new ValueHolderAndSortOrder(
							formulaValueHolder
									.get(((FormulaWithAggregationSortDefinition) sort)
											.getBaseColumn().getName()),
							sortDefns.get(j).isAsc());
				}

			}
			valueHolders[index] = aggrValueHolder;
		}
		// Sorts below the root, then organizes levels top-down so each level follows its parent's
		// new order before the next level is organized.
		this.sort(root, groups, valueHolders, 0);
		for (int index = 1; index < groups.length; index++) {
			List<GroupInstance> parent = groups[index - 1];
			List<GroupInstance> self = groups[index];
			this.organize(parent, self);
		}
		// Groups the holders by the level their values are indexed on. Level-0 holders have a
		// single value and need no reordering.
		List<AggrValueHolder>[] group2ValueHolder = new List[this.groupColumns.length];
		for (int index = 0; index < this.groupColumns.length; index++) {
			group2ValueHolder[index] = new ArrayList<AggrValueHolder>();
			for (AggrValueHolder holder : this.aggrValueHolder.values()) {
				if (index == holder.group - 1)
					group2ValueHolder[index].add(holder);
			}
		}
		int[][] tempNodeGroupStart = new int[this.nodeGroupStart.length][];
		int[][] tempNodeGroupEnd = new int[this.nodeGroupStart.length][];
		int[][] tempNodeGroupKeyOffset = new int[this.nodeGroupKeyOffset.length][];
		for (int index = 0; index < this.nodeGroupStart.length; index++) {
			List<GroupInstance> groupInstance = groups[index];
			tempNodeGroupKeyOffset[index] = new int[groupInstance.size()];
			tempNodeGroupStart[index] = new int[groupInstance.size()];
			tempNodeGroupEnd[index] = new int[groupInstance.size()];
			List<Object>[] tempValuesForAggr = new List[group2ValueHolder[index]
					.size()];
			for (int j = 0; j < tempValuesForAggr.length; j++)
				tempValuesForAggr[j] = new ArrayList<Object>();
			// Slot j takes the instance that sorted into position j. Its id, the pre-sort index,
			// selects the key offset and aggregation values from the old arrays.
			for (int j = 0; j < this.nodeGroupStart[index].length; j++) {
				int id = groupInstance.get(j).id;
				tempNodeGroupStart[index][j] = groupInstance.get(j).childStart;
				tempNodeGroupEnd[index][j] = groupInstance.get(j).childEnd;
				tempNodeGroupKeyOffset[index][j] = this.nodeGroupKeyOffset[index][id];
				for (int k = 0; k < tempValuesForAggr.length; k++) {
					tempValuesForAggr[k].add(group2ValueHolder[index].get(k).values
							.get(id));
				}
			}
			for (int j = 0; j < tempValuesForAggr.length; j++)
				group2ValueHolder[index].get(j).values = tempValuesForAggr[j];
		}
		// The new node arrays are installed before breakGroupLevel is rebuilt, because
		// getLeafStart reads nodeGroupStart.
		this.nodeGroupKeyOffset = tempNodeGroupKeyOffset;
		this.nodeGroupStart = tempNodeGroupStart;
		this.nodeGroupEnd = tempNodeGroupEnd;
		int[] tempLeafGroupKeyOffset = new int[this.leafGroupKeyOffset.length];
		int[] tempSortedDataSetStartingOffsetOnLeaf = new int[this.sortedDataSetStartingOffsetOnLeaf.length];
		int[] tempSortedDataSetEndingOffsetOnLeaf = new int[this.sortedDataSetStartingOffsetOnLeaf.length];
		List<GroupInstance> leafGroupInstance = groups[groups.length - 1];
		List<AggrValueHolder> lastGroup2ValueHolder = group2ValueHolder[group2ValueHolder.length - 1];
		List<Object>[] tempValuesForAggr = new List[lastGroup2ValueHolder
				.size()];
		for (int j = 0; j < tempValuesForAggr.length; j++)
			tempValuesForAggr[j] = new ArrayList<Object>();
		for (int leafIndex = 0; leafIndex < leafGroupInstance.size(); leafIndex++) {
			int id = leafGroupInstance.get(leafIndex).id;
			tempLeafGroupKeyOffset[leafIndex] = this.leafGroupKeyOffset[id];
			tempSortedDataSetStartingOffsetOnLeaf[leafIndex] = this.sortedDataSetStartingOffsetOnLeaf[id];
			// Each end comes from the old start of the next original leaf, so it is available even
			// when keepDetails was false.
			tempSortedDataSetEndingOffsetOnLeaf[leafIndex] = (id == this.sortedDataSetStartingOffsetOnLeaf.length - 1) ? sorted
					.size()
					: this.sortedDataSetStartingOffsetOnLeaf[id + 1];
			for (int j = 0; j < lastGroup2ValueHolder.size(); j++) {
				tempValuesForAggr[j].add(lastGroup2ValueHolder.get(j).values
						.get(id));
			}
		}
		for (int index = 0; index < tempValuesForAggr.length; index++) {
			lastGroup2ValueHolder.get(index).values = tempValuesForAggr[index];
		}

		// Rebuilds breakGroupLevel. Every leaf first gets the deepest level, then the first leaf
		// of each instance gets that instance's level, deepest levels first so shallower marks
		// win. Example: with leaves [a2b1, a1b1, a1b2] after sorting, the array goes from [2,2,2]
		// to [1,1,2] and then to [0,1,2].
		Arrays.fill(breakGroupLevel, groups.length);
		for (int index = nodeGroupStart.length - 1; index >= 0; index--) {
			int[] nodeStart = this.nodeGroupStart[index];
			for (int j = 0; j < nodeStart.length; j++) {
				this.breakGroupLevel[getLeafStart(index, j)] = index + 1;
			}
		}
		if (breakGroupLevel.length > 0)
			breakGroupLevel[0] = 0;
		this.leafGroupKeyOffset = tempLeafGroupKeyOffset;
		this.sortedDataSetStartingOffsetOnLeaf = tempSortedDataSetStartingOffsetOnLeaf;
		this.sortedDataSetEndingOffsetOnLeaf = tempSortedDataSetEndingOffsetOnLeaf;
		this.reset();
		if (query != null) {
			((LinkedDataModelQueryContext) query.getContext()).getStatus()
					.enqueue(query.getQueryId(),
							QueryExecutionStatus.ExecutionStatus.SortGroups,
							System.currentTimeMillis() - start);
		}
		logger.fine(" Sort group uses : "
				+ (System.currentTimeMillis() - start));
	}

	/**
	 * Follows first-child links from an instance at a non-leaf level down to the index of its
	 * first leaf.
	 */
	private int getLeafStart(int nodeGroupLevel, int nodeGroupInstanceIndex) {
		int result = nodeGroupInstanceIndex;
		for (int i = nodeGroupLevel; i < nodeGroupStart.length; i++)
			result = nodeGroupStart[i][result];
		return result;
	}

	/**
	 * adjust group key instance order on self according to the childStart and
	 * childEnd index order in parent
	 */
	private void organize(List<GroupInstance> parent, List<GroupInstance> self) {
		List<GroupInstance> result = new ArrayList<GroupInstance>();
		for (GroupInstance parentInstance : parent) {
			// Children are appended in parent order and each parent's range is rewritten to its
			// new contiguous position. self is then refilled in place, so the list held in groups
			// stays the same object.
			int start = result.size();
			for (int i = parentInstance.childStart; i < parentInstance.childEnd; i++) {
				result.add(self.get(i));
			}
			int end = result.size();
			parentInstance.childStart = start;
			parentInstance.childEnd = end;
		}
		self.clear();
		self.addAll(result);
	}

	/**
	 * Returns the column-buffer offsets of every sorted row under a leaf instance that passes all
	 * filters. Each filter is paired with an ecode consumer, which receives the current leaf's
	 * group-key ecodes before the evaluator runs, so value getters resolve values for that
	 * instance. Filters are checked in list order, and evaluation stops at the first rejection.
	 */
	public IntSet filter(AggrValueCursor valueCursor,
			List<IAggregationFilterDefinition> filters,
			List<FormulaWithAggregationFilterDefinition> selectorFilters,
			boolean xPriority) throws LinkedDataModelException {
		this.reset();
		IFilterEvaluator[] filterEvaluators = new IFilterEvaluator[filters
				.size()
				+ selectorFilters.size()];
		IEcodeConsumer[] ecodeConsumer = new IEcodeConsumer[filters.size()
				+ selectorFilters.size()];
		for (int i = 0; i < filters.size(); i++) {
			IAggregationFilterDefinition filter = filters.get(i);
			// The consumer feeds the filter's own aggregation getter first, then one getter per
			// aggregation operand, so all operands see the same ecodes. get(0) returns the
			// filter's own getter.
			CompositeEcodeConsumer consumer = new CompositeEcodeConsumer();
			consumer
					.add(new AggregationKeyFilterValueGetter(filter
							.getAggregationDefinition().getName(), valueCursor,
							filter, Arrays.asList(this.groupColumns)));
			List operands = new ArrayList();
			for (Object operand : filter.getOperands()) {
				if (operand instanceof IAggregationDefinition) {
					IValueGetter getter = new AggregationKeyFilterValueGetter(
							((IAggregationDefinition) operand).getName(),
							valueCursor, filter, Arrays
									.asList(this.groupColumns));
					consumer.add((AggregationKeyFilterValueGetter) getter);
					operands.add(getter);
				} else {
					operands.add(operand);
				}
			}
			ecodeConsumer[i] = consumer;
			filterEvaluators[i] = FilterEvaluatorFactory
					.getEvaluator(
							filter,
							(AggregationKeyFilterValueGetter) ((CompositeEcodeConsumer) ecodeConsumer[i])
									.get(0), operands.toArray());
		}
		for (int i = 0; i < selectorFilters.size(); i++) {
			FormulaWithAggregationFilterDefinition filter = selectorFilters
					.get(i);
			ColumnMeta cm = (ColumnMeta) filter.getBaseColumn();
			// A selector formula that has a value mapping in the cursor is read through it.
			// Otherwise the formula is evaluated directly and its consumer does nothing.
			IEcodeChainToValue ecodeChainToValue = valueCursor
					.getEcodeChainToValue(cm.getFormula().getName());
			IValueGetter vg = null;
			if (ecodeChainToValue != null) {
				vg = new AggregationKeyFilterValueGetter(filter.getBaseColumn()
						.getName(), valueCursor, filter, Arrays
						.asList(this.groupColumns));
				ecodeConsumer[i + filters.size()] = (IEcodeConsumer) vg;
			} else {
				vg = new FormulaValueGetter(cm.getFormula());
				ecodeConsumer[i + filters.size()] = new IEcodeConsumer() {
					public void consumeEcodes(int[] ecodes)
							throws LinkedDataModelException {
					}
				};
			}
			filterEvaluators[i + filters.size()] = FilterEvaluatorFactory
					.getEvaluator(filter, vg);
		}
		ArrayFeeder af = new ArrayFeeder();
		while (this.next()) {
			boolean accept = true;
			for (int i = 0; i < ecodeConsumer.length; i++) {
				ecodeConsumer[i].consumeEcodes(getCurrentEcode());
				if (!filterEvaluators[i].accept()) {
					accept = false;
					break;
				}
			}
			if (accept)
				af.add(count);
		}
		this.reset();
		int[] acceptedIndex = af.get();
		ConciseSet cs = new ConciseSet();
		List<Integer> index = new ArrayList<Integer>();
		int[] map = this.sorted.getActualOffsetInColumnBuffer();
		// Each accepted leaf contributes rows from its start up to the next leaf's start, with the
		// last leaf running to sorted.size(). These row positions are translated through
		// getActualOffsetInColumnBuffer.
		for (int i = 0; i < acceptedIndex.length; i++) {
			int max = acceptedIndex[i] == sortedDataSetStartingOffsetOnLeaf.length - 1 ? this.sorted
					.size()
					: sortedDataSetStartingOffsetOnLeaf[acceptedIndex[i] + 1];
			for (int j = sortedDataSetStartingOffsetOnLeaf[acceptedIndex[i]]; j < max; j++) {
				cs.add(map[j]);
			}
		}
		Collections.sort(index);
		for (Integer value : index)
			cs.add(value.intValue());
		return cs;
	}

	/**
	 * Registers an EcodeChainToAggrValue in the cursor for every aggregation and fills the
	 * key-to-instance maps those entries hold. All aggregations of the same level share one
	 * EcodeChainHolder, and its map object is handed over before the walk below fills it. When
	 * edgePopulator is given, it receives every leaf's ecodes and then finishPut.
	 */
	public void populateAggrValueCursor(AggrValueCursor getter,
			boolean xPriority, EdgeCursorPopulatorHelper edgePopulator)
			throws LinkedDataModelException {
		this.reset();
		List<AggrValueHolder> valueHolder = new ArrayList<AggrValueHolder>(
				this.aggrValueHolder.values());
		Map<Integer, EcodeChainHolder> groupToEcodeChainHolder = new HashMap<Integer, EcodeChainHolder>();
		for (AggrValueHolder aggr : valueHolder) {
			if (!groupToEcodeChainHolder.containsKey(aggr.group)) {
				groupToEcodeChainHolder.put(aggr.group, new EcodeChainHolder(
						aggr.group));
			}
			getter
					.put(aggr.aggrDefn.getName(), new EcodeChainToAggrValue(
							aggr.aggrDefn, groupToEcodeChainHolder.get(
									aggr.group)
									.getEcodeChainToGroupInstanceMap(),
							aggr.values,
							getAggrActualGroupLevel(aggr.aggrDefn, true),
							getAggrActualGroupLevel(aggr.aggrDefn, false),
							xPriority, this.groupColumns));
		}
		// ecodeChainHolders[s] lists the holders whose level is at least s. A leaf starting at
		// level s opens instances at exactly those levels, so those holders record it.
		List<EcodeChainHolder>[] ecodeChainHolders = new List[this.columns.length + 1];
		for (int i = this.columns.length; i >= 0; i--) {
			List<EcodeChainHolder> chainHolder = new ArrayList<EcodeChainHolder>();
			for (int j = i; j <= this.columns.length; j++) {
				EcodeChainHolder temp = groupToEcodeChainHolder.get(j);
				if (temp != null)
					chainHolder.add(temp);
			}
			ecodeChainHolders[i] = chainHolder;
		}
		while (nextGroupInstance()) {
			int[] ecodes = this.getCurrentEcode();
			int startingGroupLevel = this.getStartingGroupLevel();
			for (EcodeChainHolder temp : ecodeChainHolders[this
					.getStartingGroupLevel()]) {
				temp.put(startingGroupLevel, ecodes);
			}
			if (edgePopulator != null)
				edgePopulator.put(ecodes);
		}
		if (edgePopulator != null)
			edgePopulator.finishPut();
		this.reset();
	}

	public boolean nextGroupInstance() throws LinkedDataModelException {
		return this.next();
	}

	/**
	 * Returns the current ecode of every group column, including the leaf column. For the overall
	 * group the array is empty.
	 */
	private int[] getCurrentEcode() throws LinkedDataModelException {
		int[] ecodes = new int[this.columns.length];
		for (int i = 0; i < this.columns.length; i++) {
			ecodes[i] = this.columns[i].getCurrentECode();
		}
		return ecodes;
	}

	/**
	 * holder bridge an ecode chain and the corresponding group instance id.
	 */
	private class EcodeChainHolder {
		private int groupLevel;
		private Map<EcodeChain, Integer> ecodeChainToGroupInstanceMap;
		/**
		 * put is called once per new instance in walk order, so this counter equals the instance's
		 * index in the level's value lists.
		 */
		private int count = 0;

		public EcodeChainHolder(int groupLevel) {
			this.groupLevel = groupLevel;
			this.ecodeChainToGroupInstanceMap = new HashMap<EcodeChain, Integer>();
		}

		/**
		 * Ignores leaves that open no instance at this level, and keys the map on the first
		 * groupLevel ecodes. Example: a level-1 holder fed the breaks [0,2,1] records (a1)->0 and
		 * (a2)->1.
		 */
		public void put(int breakGroupLevel, int[] ecodes) {
			if (breakGroupLevel > this.groupLevel)
				return;
			this.ecodeChainToGroupInstanceMap.put(new EcodeChain(Arrays
					.copyOf(ecodes, groupLevel)), count++);
		}

		public Map<EcodeChain, Integer> getEcodeChainToGroupInstanceMap() {
			return this.ecodeChainToGroupInstanceMap;
		}

	}

	/**
	 * Reads the current value of the group column at the given position.
	 */
	public Object getValue(int columnPosition) throws LinkedDataModelException {
		return columns[columnPosition].getCurrentValue();
	}

	/**
	 * Returns the number of leaf instances.
	 */
	public int getSize() {
		return leafGroupKeyOffset.length;
	}

	public void close() {
	}

	/**
	 * id keeps the pre-sort index, and sort() uses it to read sort keys and to copy entries from
	 * the old arrays.
	 */
	private class GroupInstance {
		/** group offset in counter group key column */
		private int id;
		/** start offset of its sub group key offset set */
		private int childStart; // inclusive
		/** end offset of its sub group key offset set */
		private int childEnd; // not inclusive

		public GroupInstance(int id) {
			this.id = id;
		}

		/**
		 * Compares sort keys in order, and the first nonzero result decides. A descending key
		 * flips the sign.
		 */
		public int compare(GroupInstance other,
				ValueHolderAndSortOrder[] aggrValueHolder) {
			for (ValueHolderAndSortOrder holder : aggrValueHolder) {
				int result = CompareUtil.compareObject(holder.values.get(id),
						holder.values.get(other.id));
				if (result != 0) {
					return result * (holder.sortOrder ? 1 : -1);
				}
			}
			return 0;
		}
	}

	/**
	 * Holds the sort key values for one level, indexed by instance id; true means ascending.
	 */
	private class ValueHolderAndSortOrder {
		private List<Object> values;
		private boolean sortOrder;

		public ValueHolderAndSortOrder(List<Object> values, boolean sortOrder) {
			this.values = values;
			this.sortOrder = sortOrder;
		}
	}

	/*
	 * sort group according to aggregation value. Algorithm: 1, recursive sort
	 * sub-group. 2, sort this group according to each aggregation value.
	 */
	private void sort(GroupInstance gi, final List<GroupInstance>[] child,
			ValueHolderAndSortOrder[][] valueHolders, final int current) {
		// Recursion stops past the leaf list.
		if (current >= child.length)
			return;
		for (int i = gi.childStart; i < gi.childEnd; i++)
			sort(child[current].get(i), child, valueHolders, current + 1);
		// Sorting the subList view reorders only this parent's range of the shared list. Levels
		// without keys keep their order.
		if (valueHolders[current].length > 0) {
			List<GroupInstance> view = child[current].subList(gi.childStart,
					gi.childEnd);
			Collections.sort(view, new Comparator<GroupInstance>() {
				public int compare(GroupInstance arg0, GroupInstance arg1) {
					return arg0.compare(arg1, valueHolders[current]);
				}
			});
		}
	}

	/**
	 * for a given array, populate its GroupInstance list
	 */
	private void populateGroupInstanceList(List<GroupInstance> selfList,
			int[] self, int childLength) {
		// Instance i gets childStart self[i] and childEnd self[i+1]. The last instance ends at
		// childLength.
		for (int i = 0; i < self.length; i++) {
			GroupInstance gi = new GroupInstance(i);
			selfList.add(gi);
			gi.childStart = self[i];
			gi.childEnd = (i == self.length - 1) ? childLength : self[i + 1];
		}
	}

	/**
	 * for a given array, populate its GroupInstance list
	 */
	private void populateGroupInstanceList(List<GroupInstance> selfList,
			int[] self, List<GroupInstance> parentList, int[] parent) {
		// When parent is null, only childStart is set. Otherwise each parent's range is closed
		// where a value in self equals the next parent entry, and the last parent ends at
		// self.length.
		if (parent == null) {
			for (int i = 0; i < self.length; i++) {
				GroupInstance gi = new GroupInstance(i);
				selfList.add(gi);
				gi.childStart = self[i];
			}
		} else {
			int currentParent = 0;
			for (int i = 0; i < self.length; i++) {
				if (self[i] == parent[currentParent])
					parentList.get(currentParent).childStart = i;
				if (self[i] == (currentParent == parent.length - 1 ? Integer.MAX_VALUE
						: parent[currentParent + 1])) {
					parentList.get(currentParent++).childEnd = i;
					parentList.get(currentParent).childStart = i;
				}
				selfList.add(new GroupInstance(i));
			}
			parentList.get(currentParent).childEnd = self.length;
		}
	}

	/**
	 * Iterates the buffer offsets of the rows under the current instance at groupLevel. Level 0
	 * covers all rows, an empty dataset gives none, and any other level uses
	 * getSubColumnBufferValues. Level 0 resets and walks the sorted dataset, while other levels
	 * move it with moveTo, so its position changes either way.
	 */
	public IFlatDataSetIterator getSubIterator(int groupLevel)
			throws LinkedDataModelException {
		IDirectAccessColumn[] columns = new IDirectAccessColumn[sorted
				.getColumns().length];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = ColumnFactory.createDirectAccessColumn(sorted
					.getColumns()[i]);
		}
		int[][] buffers;
		if (sorted.size() == 0) {
			buffers = new int[columns.length][];
			for (int i = 0; i < buffers.length; i++)
				buffers[i] = new int[0];
		} else {
			if (groupLevel == 0) {
				buffers = new int[columns.length][];
				int size = sorted.size();
				for (int i = 0; i < buffers.length; i++) {
					buffers[i] = new int[size];
				}
				sorted.reset();
				for (int count = 0; count < size; count++) {
					sorted.next();
					int[] temp = sorted.getCurrentOffsetInBuffer();
					for (int i = 0; i < buffers.length; i++) {
						buffers[i][count] = temp[i];
					}
				}
			} else {
				buffers = getSubColumnBufferValues(groupLevel);
			}
		}
		return new ColumnBufferDataSetIterator(buffers, columns);
	}

	/**
	 * Collects, for each sorted column, the buffer offset of every row in the current instance's
	 * row range.
	 */
	private int[][] getSubColumnBufferValues(int groupLevel)
			throws LinkedDataModelException {
		ArrayFeeder[] temp = new ArrayFeeder[sorted.getColumns().length];
		for (int i = 0; i < temp.length; i++) {
			temp[i] = new ArrayFeeder();
		}
		int[][] columnBuffers = new int[sorted.getColumns().length][];
		for (int i = this.findLeafStartIndex(groupLevel); i < this
				.findLeafEndIndex(groupLevel); i++) {
			sorted.moveTo(i);
			int[] off = sorted.getCurrentOffsetInBuffer();
			for (int j = 0; j < temp.length; j++) {
				temp[j].add(off[j]);
			}
		}
		for (int i = 0; i < columnBuffers.length; i++) {
			columnBuffers[i] = temp[i].get();
		}
		return columnBuffers;
	}

	/**
	 * Returns the first row of the current instance at groupLevel. For non-leaf levels it follows
	 * first-child links down to a leaf and takes that leaf's starting row; deeper levels use the
	 * current leaf.
	 */
	private int findLeafStartIndex(int groupLevel)
			throws LinkedDataModelException {
		if (groupLevel <= this.nodeGroupStart.length) {
			int result = nodeGroupStart[groupLevel - 1][currentGroupInstanceIndex[groupLevel - 1]];
			for (int i = groupLevel; i < nodeGroupStart.length; i++)
				result = nodeGroupStart[i][result];
			return sortedDataSetStartingOffsetOnLeaf[result];
		} else {
			return sortedDataSetStartingOffsetOnLeaf[count];
		}
	}

	/**
	 * Returns the exclusive end row by following last-child links (end - 1) down to a leaf. It
	 * reads sortedDataSetEndingOffsetOnLeaf, which is set only with keepDetails, for the overall
	 * group, or after sort().
	 */
	private int findLeafEndIndex(int groupLevel)
			throws LinkedDataModelException {
		if (groupLevel <= this.nodeGroupEnd.length) {
			int result = nodeGroupEnd[groupLevel - 1][currentGroupInstanceIndex[groupLevel - 1]] - 1;
			for (int i = groupLevel; i < nodeGroupEnd.length; i++)
				result = nodeGroupEnd[i][result] - 1;
			return sortedDataSetEndingOffsetOnLeaf[result];
		} else {
			return sortedDataSetEndingOffsetOnLeaf[count];
		}
	}

	/**
	 * Uses the same index choice as getAggregationValue: 0 for the overall level, and the leaf
	 * counter for levels deeper than the non-leaf ones.
	 */
	public int getGroupInstanceId(int groupLevel) {
		if (groupLevel == 0)
			return 0;
		if (groupLevel > this.currentGroupInstanceIndex.length)
			return count;
		return this.currentGroupInstanceIndex[groupLevel - 1];
	}

	public BaseSortedDataSet getSortedDataSet() {
		return this.sorted;
	}

	/**
	 * Returns the first sorted row of the current leaf.
	 */
	public int getSortedDataSetStartingOffsetOnLeaf() {
		return this.sortedDataSetStartingOffsetOnLeaf[count];
	}

	/**
	 * Forwards a stop request to the aggregation calculator and any other registered listeners.
	 */
	public void stop() throws LinkedDataModelException {
		for (IStopExecutionListener stopper : this.stopExecutionListener) {
			stopper.stop();
		}
	}

	/**
	 * populate aggr for view port query into another grouped dataset. For each
	 * group instance of another, if there exists a group instance with the same
	 * group column values, its aggregation values will be added to the newly
	 * created aggr store of another.
	 * 
	 * @param another
	 * @throws LinkedDataModelException 
	 */
	public void populateAggrForViewFilter(GroupedDataSet another) throws LinkedDataModelException {
		this.reset();
		another.reset();
		Map<String, AggrValueHolder> anotherAggrHolder = new HashMap<String, AggrValueHolder>();
		// group2Aggr[l] lists the new holders whose level is l or deeper, since a break at level l
		// renews instances at l and below.
		List<AggrValueHolder>[] group2Aggr = new List[this.groupColumns.length + 1];
		for (int i = 0; i < group2Aggr.length; i++) {
			group2Aggr[i] = new ArrayList<AggrValueHolder>();
		}
		for (Map.Entry<String, AggrValueHolder> entry : this.aggrValueHolder.entrySet()) {
			AggrValueHolder temp = new AggrValueHolder(entry.getValue().aggrDefn, new ArrayList<Object>(), entry.getValue().group);
			anotherAggrHolder.put(entry.getKey(), temp);
			for(int i=0;i<=temp.group;i++)
				group2Aggr[i].add(temp);
		}
		IColumn[] anotherColumn =  another instanceof GroupedSortedDataSet ? ((GroupedSortedDataSet)another).getColumn4Grouping() : another.getColumns();
		IColumn[] sourceColumn = this instanceof GroupedSortedDataSet ? ((GroupedSortedDataSet)this).getColumn4Grouping() : this.getColumns();
		while (another.nextGroupInstance()) {
			boolean match = false;
			// Tracks the smallest starting level among all leaves of this dataset passed while
			// searching, the match included. This dataset is only advanced, never rewound, so
			// matching keys must appear in the same order in both datasets.
			int highestPassedStartingGroupLevel = Integer.MAX_VALUE;
			while (!match && this.nextGroupInstance()) {
				match = true;
				for (int i = 0; i < sourceColumn.length; i++) {
					if (anotherColumn[i].getCurrentECode() != sourceColumn[i].getCurrentECode()) {
						match = false;
						break;
					}
				}
				if (highestPassedStartingGroupLevel > this.getStartingGroupLevel()) {
					highestPassedStartingGroupLevel = this.getStartingGroupLevel();
				}
			}
			// The appended values come from this dataset's current instance.
			if (match && highestPassedStartingGroupLevel < group2Aggr.length) {
				List<AggrValueHolder> holder = group2Aggr[highestPassedStartingGroupLevel];
				for (AggrValueHolder o : holder) {
					o.values.add(this.getAggregationValue(o.aggrDefn.getName()));
				}
			}
		}
		// When another has no leaves, each aggregation gets this dataset's first value.
		if(another.leafGroupKeyOffset.length == 0){
			for (AggrValueHolder o : this.aggrValueHolder.values()) {
				anotherAggrHolder.get(o.aggrDefn.getName()).values.add(
						this.aggrValueHolder.get(o.aggrDefn.getName()).values.get(0));
			}
		}
		// Replaces another's holders, so another.getAggregationValue reads the copied values
		// afterwards.
		another.aggrValueHolder = anotherAggrHolder;
		this.reset();
		another.reset();
	}

	/**
	 * Yields the wrapped iterator's current row exactly once: next() returns true, then false, and
	 * after false it is ready to return true again. The join populator can exhaust it for each
	 * sorted row while the outer loop moves the underlying dataset.
	 */
	private class OneRowOnlyFlatDataSetIterator implements IFlatDataSetIterator {
		private boolean used;
		private IFlatDataSetIterator base;

		public OneRowOnlyFlatDataSetIterator(IFlatDataSetIterator base) {
			this.base = base;
			used = false;
		}

		public boolean next() throws LinkedDataModelException {
			if (!used) {
				used = true;
				return used;
			}
			used = false;
			return used;
		}

		public IColumn[] getColumns() throws LinkedDataModelException {
			return base.getColumns();
		}

		public void reset() {
			used = false;
		}
	}

	/**
	 * Presents a joined iterator as an ISortedDataSet. Buffer offsets are read from the columns
	 * captured at construction.
	 */
	private class WrappedSortedDataSet implements ISortedDataSet {
		private IFlatDataSetIterator it;
		private IColumn[] columns;

		public WrappedSortedDataSet(IFlatDataSetIterator it)
				throws LinkedDataModelException {
			this.it = it;
			this.columns = it.getColumns();
		}

		public boolean next() throws LinkedDataModelException {
			return it.next();
		}

		public IColumn[] getColumns() throws LinkedDataModelException {
			return it.getColumns();
		}

		public int[] getCurrentOffsetInBuffer() throws LinkedDataModelException {
			int[] result = new int[columns.length];
			for (int i = 0; i < columns.length; i++) {
				result[i] = columns[i].getCurrentOffset();
			}
			return result;
		}
	}

	/**
	 * A calculator whose row callbacks do nothing. calculate binds each aggregation referred to by
	 * a running aggregation's formula to a getter that reads that value from the given grouped
	 * dataset.
	 */
	private class RunningAggrCal4FormulaRefAggr implements
			IAggregationCalculator {
		private GroupedDataSet gds;

		public RunningAggrCal4FormulaRefAggr(GroupedDataSet gds) {
			this.gds = gds;
		}

		public void calculate(List<IAggregationDefinition> aggr)
				throws LinkedDataModelException {
			Map<String, Object> formula2Value = new HashMap<String, Object>();
			Map<String, AggregationTargetValueFetcher> fetchers = new HashMap<String, AggregationTargetValueFetcher>();
			for (IAggregationDefinition defn : aggr) {
				if ((AggregationConstants.isRunning(defn.getFunction()))
						&& (defn.getTargetColumn() != null)
						&& !fetchers.containsKey(defn.getTargetColumn()
								.getName())) {
					ColumnMeta cm = (ColumnMeta) defn.getTargetColumn();
					IFormula formula = cm.getFormula();
					for (IAggregationDefinition used : formula
							.getReferredAggregation()) {
						formula
								.setValueGetter(
										used,
										new AggregationValueGetterFromGroupedDataSet(
												gds, used.getName()));
					}
				}
			}
		}

		public void start(int groupLevel) throws LinkedDataModelException {
		}

		public void finish(int groupLevel) throws LinkedDataModelException {
		}

		public void onRow() throws LinkedDataModelException {
		}
	}
}
