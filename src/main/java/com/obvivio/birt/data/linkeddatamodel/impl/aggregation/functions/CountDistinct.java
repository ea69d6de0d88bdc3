/*
 * Counts distinct values of one group level by sorting them with CompareUtil and counting the
 * positions where neighbours differ. finish picks an overload by the fetcher's runtime type. It
 * appends either the count or, with saveDetail, the gathered raw list, so getResultFromValueList
 * can count distinct values over it later. Factors on leaf and node entries are ignored, since
 * repeating a value adds no distinct values.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.AggregationTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.BaseAggregationInstance;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.INodeColumnTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IStartFinishListener;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.LeafColumnTargetValue;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.LeafColumnTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.NodeColumnTargetValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CountDistinct extends BaseAggregationInstance {

	private IStartFinishListener fetcher;
	private boolean saveDetail;
	private int groupLevel;

	public CountDistinct(List<Object> valueHolder,
			IStartFinishListener fetcher, int groupLevel, boolean saveDetail) {
		super(valueHolder);
		this.fetcher = fetcher;
		this.groupLevel = groupLevel;
		this.saveDetail = saveDetail;
	}

	public void start() throws LinkedDataModelException {
	}

	public CountDistinct() {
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
		List<Object> result = new ArrayList<Object>();

		for (int i = 0; i < cachedValues.size(); i++) {
			result.addAll(cachedValues.get(i).getValues());
		}
		if (saveDetail) {
			this.addValue(result);
		} else {
			this.addValue(countDistinctOnList(result));
		}
	}

	private int countDistinctOnList(List<Object> values) {
		// Empty and single-element lists need no sort, because their size is already the answer.
		if (values.size() <= 1) {
			return values.size();
		}
		// Sorting reorders the passed list in place, so equal values become adjacent.
		Collections.sort(values, new Comparator() {
			public int compare(Object arg0, Object arg1) {
				return CompareUtil.compareObject(arg0, arg1);
			}

		});
		// After sorting [3, 1, 3] into [1, 3, 3], only the step from 1 to 3 differs, so the count
		// is 2.
		int count = 1;
		for (int i = 1; i < values.size(); i++) {
			if (CompareUtil.compareObject(values.get(i - 1), values.get(i)) != 0)
				count++;
		}
		return count;
	}

	private void finish(INodeColumnTargetValueFetcher fetcher) {
		List<NodeColumnTargetValue> cachedValues = fetcher
				.getCachedValue(groupLevel);
		List<Object> result = new ArrayList<Object>();
		for (int i = 0; i < cachedValues.size(); i++) {
			result.add(cachedValues.get(i).getValue());
		}
		if (saveDetail) {
			this.addValue(result);
		} else {
			this.addValue(countDistinctOnList(result));
		}
	}

	private void finish(AggregationTargetValueFetcher fetcher) {
		List<Object> values = fetcher.getValueList(groupLevel);
		// Copied so the sort leaves the fetcher's own list untouched.
		List<Object> result = new ArrayList<Object>(values);
		this.addValue(countDistinctOnList(result));
	}

	@Override
	public Object getResultFromValueList(List<Object> valueList) {
		// Reorders valueList in place as a side effect of the sort.
		return countDistinctOnList(valueList);
	}

}
