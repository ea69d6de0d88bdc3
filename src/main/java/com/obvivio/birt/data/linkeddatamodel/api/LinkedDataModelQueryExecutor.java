/*
 * Static entry points that run queries and report timing: each execute method hands the query to
 * MDQueryExecutor or TabularQueryExecutor, measures wall-clock milliseconds around the call and
 * logs them with the query id. It also gathers, transitively, every aggregation that aggregation
 * filters and formula filters depend on, and tells top and bottom filter functions apart from the
 * rest.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IAggregationFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IBaseLinkedDataModelQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;
import com.obvivio.birt.data.linkeddatamodel.impl.BaseQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.impl.TabularQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.FormulaWithAggregationFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.MDQueryExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class LinkedDataModelQueryExecutor
{
	/**
	 * Logs under BaseQueryExecutor's class name, so these timing messages go to that logger and
	 * follow its level.
	 */
	private static Logger logger = Logger.getLogger(BaseQueryExecutor.class
			.getName());

	public static IMultiDimensionalCursor executeMultiDimensionalQuery(
			IMultiDimensionalQuery mdQuery) throws LinkedDataModelException
	{
		long start = System.currentTimeMillis();
		// A fresh executor serves each call; the logged time covers only execute, in milliseconds
		// from System.currentTimeMillis.
		IMultiDimensionalCursor result = new MDQueryExecutor().execute(mdQuery);
		long end = System.currentTimeMillis();
		logger.info("[" + mdQuery.getQueryId()
				+ "] Execute Multi Dimensional Query uses:" + (end - start));
		return result;
	}

	public static ITabularCursor executeFlatQuery(ITabularQuery query)
			throws LinkedDataModelException
	{
		long start = System.currentTimeMillis();
		// Base data is null here, unlike executeQueryBaseOnSelectedData, which passes its iterator
		// on to the same executor.
		ITabularCursor result = new TabularQueryExecutor().execute(query, null);
		long end = System.currentTimeMillis();
		logger.info("[" + query.getQueryId() + "] Execute Tabular Query uses:"
				+ (end - start));
		return result;
	}

	public static ILinkedDataModelCursor executeQueryBaseOnSelectedData(
			IBaseLinkedDataModelQuery query, IFlatDataSetIterator baseData)
			throws LinkedDataModelException
	{
		long start = System.currentTimeMillis();
		ILinkedDataModelCursor result = null;
		// Only ITabularQuery instances are run; any other query type ends in
		// UnsupportedOperationException and nothing is logged.
		if ((query instanceof ITabularQuery))
		{
			result = new TabularQueryExecutor().execute((ITabularQuery) query,
					baseData);
			long end = System.currentTimeMillis();
			logger.info("[" + query.getQueryId() + "] Execute Sub Query uses:"
					+ (end - start));
			return result;
		}
		throw new UnsupportedOperationException("Not supported yet");
	}

	/**
	 * Returns the union, without duplicates, of each aggregation filter's own aggregation, its
	 * operands that are aggregations, and the aggregations named in each formula filter's base
	 * column formula, each expanded through getReferredAggregations. For example, a filter on
	 * aggregation A whose target aggregation is B, with operand C, yields A, B and C once each.
	 */
	public static List<IAggregationDefinition> getInvolvedAggregations(
			Collection<IAggregationFilterDefinition> aggrFilters,
			Collection<FormulaWithAggregationFilterDefinition> formulaWithAggrSelectorFilters)
			throws LinkedDataModelException
	{
		Set result = new HashSet();
		for (IAggregationFilterDefinition filter : aggrFilters)
		{
			result
					.addAll(getReferredAggregations(filter.getAggregationDefinition()));
			// A filter with null operands contributes only its own aggregation chain.
			if (filter.getOperands() == null)
				continue;
			for (Object operand : filter.getOperands())
			{
				if ((operand instanceof IAggregationDefinition))
					result
							.addAll(getReferredAggregations((IAggregationDefinition) operand));
			}
		}
		for (FormulaWithAggregationFilterDefinition filter : formulaWithAggrSelectorFilters)
		{
			// The base column must be a ColumnMeta, because the cast is what reaches its formula;
			// any other IColumnMeta type raises ClassCastException.
			for (IAggregationDefinition referredAggr : ((ColumnMeta) filter
					.getBaseColumn()).getFormula().getReferredAggregation())
			{
				result.addAll(getReferredAggregations(referredAggr));
			}
		}
		// Copied out of a HashSet, so the order of the returned list is unspecified.
		List resultList = new ArrayList();
		resultList.addAll(result);
		return resultList;
	}

	/**
	 * Collects aggr itself, then recursively its target aggregation chain and, for a
	 * FORMULA-decorated target column, every aggregation that formula refers to, each followed the
	 * same way.
	 */
	private static Set<IAggregationDefinition> getReferredAggregations(
			IAggregationDefinition aggr) throws LinkedDataModelException
	{
		Set result = new HashSet();
		result.add(aggr);
		if (aggr.getTargetAggregation() != null)
			result
					.addAll(getReferredAggregations(aggr.getTargetAggregation()));
		// Stops when there is no target column or it is not a formula, since only formula columns
		// pull in further aggregations.
		if ((aggr.getTargetColumn() == null)
				|| (aggr.getTargetColumn().getDecorateType() != IColumnMeta.ColumnDecorator.FORMULA))
			return result;
		ColumnMeta cm = (ColumnMeta) aggr.getTargetColumn();
		for (IAggregationDefinition referredAggr : cm.getFormula()
				.getReferredAggregation())
		{
			result.addAll(getReferredAggregations(referredAggr));
		}
		return result;
	}

	/**
	 * A null filter throws NullPointerException from the switch on an enum; every function other
	 * than the four listed returns false.
	 */
	public static boolean isTopBottomFilter(
			IFilterDefinition.FilterFunction filter)
	{
		switch (filter) {
			case TOP_N:
			case BOTTOM_N:
			case TOP_PERCENT:
			case BOTTOM_PERCENT:
				return true;

		}
		return false;
	}
}
