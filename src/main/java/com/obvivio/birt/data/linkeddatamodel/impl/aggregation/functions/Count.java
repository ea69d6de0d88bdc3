/*
 * Counts the values of one group level and appends the total through addValue when finish runs.
 * The count accumulates in countResult, which start resets, so start must run before each finish
 * or earlier totals carry over. Leaf and node entries count factor times, and
 * getResultFromValueList combines stored results later.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.AggregationTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.BaseAggregationInstance;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.INodeColumnTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IStartFinishListener;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.LeafColumnTargetValue;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.LeafColumnTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.NodeColumnTargetValue;

import java.util.List;

public class Count extends BaseAggregationInstance {

	private IStartFinishListener fetcher;
	private int countResult = 0;
	private int groupLevel;
	/**
	 * Set only by the boolean constructor. It chooses whether getResultFromValueList counts list
	 * entries or sums stored integers.
	 */
	private boolean nestedAggr;

	public Count(List<Object> valueHolder, IStartFinishListener fetcher,
			int groupLevel) {
		super(valueHolder);
		this.fetcher = fetcher;
		this.groupLevel = groupLevel;
	}

	public void start() throws LinkedDataModelException {
		this.countResult = 0;
	}

	public Count(boolean nestedAggr) {
		this.nestedAggr = nestedAggr;
	}

	public void finish() throws LinkedDataModelException {
		if (fetcher instanceof LeafColumnTargetValueFetcher) {
			finish((LeafColumnTargetValueFetcher) fetcher);
		} else if (fetcher instanceof INodeColumnTargetValueFetcher) {
			finish((INodeColumnTargetValueFetcher) fetcher);
		} else {
			finish((AggregationTargetValueFetcher) fetcher);
		}
	}

	private void finish(LeafColumnTargetValueFetcher fetcher) {
		List<LeafColumnTargetValue> cachedValues = fetcher
				.getCachedValue(groupLevel);
		for (int i = 0; i < cachedValues.size(); i++) {
			// Nulls are counted too, since every list element counts; an entry of three values
			// with factor 2 adds 6.
			countResult += this.countOnList(cachedValues.get(i).getValues())
					* cachedValues.get(i).getFactor();
		}
		this.addValue(countResult);
	}

	private double countOnList(List<Object> values) {
		return values.size();
	}

	private void finish(INodeColumnTargetValueFetcher fetcher) {
		List<NodeColumnTargetValue> cachedValues = fetcher
				.getCachedValue(groupLevel);
		for (int i = 0; i < cachedValues.size(); i++) {
			// Each node entry adds its factor, whether its value is null or not.
			this.countResult += cachedValues.get(i).getFactor();
		}
		this.addValue(countResult);
	}

	private void finish(AggregationTargetValueFetcher fetcher) {
		List<Object> values = fetcher.getValueList(groupLevel);
		countResult += values.size();
		this.addValue(countResult);
	}

	@Override
	public Object getResultFromValueList(List<Object> valueList) {
		// In nested mode each element counts once. Otherwise the elements are earlier Integer
		// counts, so [2, 5] gives 7, and any other type fails the cast.
		if (nestedAggr) {
			return valueList.size();
		} else {
			int total = 0;
			for (int i = 0; i < valueList.size(); i++) {
				total += ((Integer) valueList.get(i));
			}
			return total;
		}
	}
}
