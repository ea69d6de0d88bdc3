/*
 * Collects timing lines per query id and a map from query to group id. enqueue appends a
 * "description uses: time" line under an id, and streamExecutionStatus removes those lines and
 * formats them, so each batch is reported once.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.api.query.IBaseLinkedDataModelQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryExecutionStatus
{
	/**
	 * Keyed by query object, so lookup depends on the query's equals and hashCode; an unregistered
	 * query maps to null, and registering a query again replaces its group id.
	 */
	private Map<IBaseLinkedDataModelQuery, Integer> query2GroupId = new HashMap();
	private Map<String, List<String>> queryExecutionStatus = new HashMap();

	public static enum ExecutionStatus
	{
		PreProcessFilter("Pre-Process Filter"), PreProcessFilterStage1(
				"Pre-process Filter stage1"), PreProcessFilterStage2(
				"Pre-process Filter stage2"), PreProcessFilterStage3(
				"Pre-process Filter stage3"), PreProcessFilterStage4(
				"Pre-process Filter stage4"), CalculateFilterOnFormula(
				"Pre-process Filter stage4: Calculate filter on formula"), PopulateBufferForSortAndGroup(
				"Populate buffer for sort and group:"), ExecuteTabularQuery(
				"Execute Tabular Query"), FinishFirstPriorityOperation(
				"Finish first priority operation"), FinishLastPriorityOperation(
				"Finish last priority operation"), GroupAndAggregation(
				"Group and Aggregation operation"), SortGroups(
				"Sort groups operation"), CreateSortedDataSet(
				"Create Sorted Data Set operation"), ProcessNormalAggregationFilter(
				"Process Normal Aggregation Filter");

		private final String desc;

		private ExecutionStatus(String desc)
		{
			this.desc = desc;
		}

		public String desc()
		{
			return this.desc;
		}
	}

	public void registerQueryGroupId(IBaseLinkedDataModelQuery query, int groupId)
	{
		this.query2GroupId.put(query, Integer.valueOf(groupId));
	}

	public Integer getCurrentQueryGroupId(IBaseLinkedDataModelQuery query)
	{
		return this.query2GroupId.get(query);
	}

	public void enqueue(String queryId, ExecutionStatus status, long time)
	{
		// The first entry for an id creates its list and later ones append in call order; for
		// example, enqueue("q1", SortGroups, 12) adds "Sort groups operation uses: 12".
		if (this.queryExecutionStatus.get(queryId) == null)
		{
			this.queryExecutionStatus.put(queryId, new ArrayList());
		}
		((List) this.queryExecutionStatus.get(queryId)).add(status.desc()
				+ " uses: " + time);
	}

	public String streamExecutionStatus(String queryID)
	{
		// The entry is removed, so a second call for the same id returns the not-found message.
		// For q1 with one line, the result is "[q1]" plus a newline, then six spaces, that line
		// and a newline.
		List<String> entry = this.queryExecutionStatus.remove(queryID);
		if (entry == null)
		{
			return "Cannot find query in execution status: " + queryID;
		}
		String result = "";
		result = result + "[" + queryID + "]\n";
		for (String value : entry)
		{
			result = result + "      " + value + "\n";
		}
		return result;
	}
}
