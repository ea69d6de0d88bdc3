/*
 * Group-aware fetcher that returns the node values cached since a given level opened.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import java.util.List;

public interface INodeColumnTargetValueFetcher extends IStartFinishListener
{
	List<NodeColumnTargetValue> getCachedValue(int totalGroupLevel);
}
