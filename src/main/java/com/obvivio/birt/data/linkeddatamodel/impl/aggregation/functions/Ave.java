/*
 * Computes an average for one group level once all values are available. finish reads cached or
 * plain values from the fetcher given at construction and appends one result through addValue. The
 * fetcher's runtime type picks one of three finish overloads. Leaf and node entries carry a factor
 * that multiplies their weight. With cacheValues set, the expanded raw values are stored instead
 * of a number, so getResultFromValueList can take the average later.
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

import java.util.ArrayList;
import java.util.List;

public class Ave extends BaseAggregationInstance {

	private IStartFinishListener fetcher;
	private int groupLevel;
	/**
	 * When true, finish stores the expanded value list rather than the computed average.
	 */
	private boolean cacheValues;

	public Ave(List<Object> valueHolder, IStartFinishListener fetcher,
			int groupLevel, boolean cacheValues) {
		super(valueHolder);
		this.fetcher = fetcher;
		this.groupLevel = groupLevel;
		this.cacheValues = cacheValues;
	}

	public Ave() {
	}

	public void start() throws LinkedDataModelException {
	}

	/**
	 * A fetcher that is neither a leaf nor a node fetcher is cast to
	 * AggregationTargetValueFetcher, so any other type raises ClassCastException here.
	 */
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
		if (this.cacheValues) {
			List valueList = new ArrayList();
			for (int i = 0; i < cachedValues.size(); i++) {
				// Each entry's values are added factor times, so an entry with values [2, 4] and
				// factor 3 contributes six values.
				for (int j = 0; j < cachedValues.get(i).getFactor(); j++) {
					valueList.addAll(cachedValues.get(i).getValues());
				}
			}
			this.addValue(valueList);
		} else {
			double sum = 0;
			int count = 0;
			for (int i = 0; i < cachedValues.size(); i++) {
				// For the same entry, the sum is 6 * 3 = 18 and the count is 2 * 3 = 6, giving 3.0
				// if it is the only entry. With no non-null values the count stays 0 and the
				// double division yields NaN.
				sum += this
						.sumOnList(cachedValues.get(i).getValues())
						* cachedValues.get(i).getFactor();
				count += this.countOnList(cachedValues.get(i).getValues())
						* cachedValues.get(i).getFactor();
			}
			this.addValue(sum / count);
		}
	}

	private double sumOnList(List<Object> values) {
		double result = 0;
		for (Object o : values) {
			if (o == null)
				continue;
			result += ((Number) o).doubleValue();
		}
		return result;
	}

	private int countOnList(List<Object> values) {
		int result = 0;
		for (Object o : values) {
			if (o != null)
				result++;
		}
		return result;
	}

	private void finish(INodeColumnTargetValueFetcher fetcher) {
		List<NodeColumnTargetValue> cachedValues = fetcher
				.getCachedValue(groupLevel);
		if (this.cacheValues) {
			List valueList = new ArrayList();
			for (int i = 0; i < cachedValues.size(); i++) {
				for (int j = 0; j < cachedValues.get(i).getFactor(); j++) {
					valueList.add(cachedValues.get(i).getValue());
				}
			}
			this.addValue(valueList);
		} else {
			double sum = 0;
			int count = 0;
			for (int i = 0; i < cachedValues.size(); i++) {
				// A null node value drops its whole factor from both sum and count.
				if (cachedValues.get(i).getValue() != null) {
					sum += ((Number) cachedValues.get(i).getValue())
							.doubleValue() * cachedValues.get(i).getFactor();
					count += cachedValues.get(i).getFactor();
				}
			}
			this.addValue(sum / count);
		}
	}

	private void finish(AggregationTargetValueFetcher fetcher) {
		List<Object> values = fetcher.getValueList(groupLevel);
		double sum = sumOnList(values);
		int count = countOnList(values);
		this.addValue(sum / count);
	}

	@Override
	public Object getResultFromValueList(List<Object> valueList) {
		double sum = 0;
		int count = 0;
		for (int i = 0; i < valueList.size(); i++) {
			if (valueList.get(i) != null) {
				sum += ((Number) valueList.get(i)).doubleValue();
				count += 1;
			}
		}
		return sum / count;
	}

}
