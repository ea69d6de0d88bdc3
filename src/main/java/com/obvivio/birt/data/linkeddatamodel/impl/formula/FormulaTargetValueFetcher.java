/*
 * Serves the values of one formula for the group-level aggregation machinery in
 * BaseTargetValueFetcher. The value list comes from a FormulaGroupTargetValueFetcher. The entries
 * returned for a group level run from the start index that the base class records in
 * currentGroupLevel to the end of that list. finish asks the group fetcher to compute values when
 * the level reaches the formula's lowest group level.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.formula;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.BaseTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.INodeColumnTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IStartFinishListener;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.NodeColumnTargetValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FormulaTargetValueFetcher extends BaseTargetValueFetcher
		implements INodeColumnTargetValueFetcher, IStartFinishListener
{
	private FormulaGroupTargetValueFetcher fetcher;
	private List<NodeColumnTargetValue> cachedValue;
	private int lowestGroupLevelInFormula;

	/**
	 * Returns a read-only subList view, not a copy, so later changes to the cached list show
	 * through it.
	 */
	public List<NodeColumnTargetValue> getCachedValue(int groupLevel)
	{
		return Collections.unmodifiableList(this.cachedValue.subList(
				this.currentGroupLevel[groupLevel], this.cachedValue.size()));
	}

	@Override
	protected int getCachedValueSize()
	{
		return this.cachedValue.size();
	}

	@Override
	protected void clearCache()
	{
		this.cachedValue.clear();
	}

	public void finish(int groupLevel) throws LinkedDataModelException
	{
		// For example, with lowestGroupLevelInFormula 2, finish(1) and finish(2) populate values
		// but finish(3) does not.
		if (this.lowestGroupLevelInFormula >= groupLevel)
			fetcher.populateFormulaValues();
	}

	public FormulaTargetValueFetcher(int totalGroupLevel,
			int highestGroupLevel, int lowestGroupLevelInFormula,
			IFormula formula, FormulaGroupTargetValueFetcher fetcher)
			throws LinkedDataModelException
	{
		super(totalGroupLevel, highestGroupLevel);
		this.fetcher = fetcher;
		this.cachedValue = this.fetcher.getTargetValueList(formula);
		this.lowestGroupLevelInFormula = lowestGroupLevelInFormula;
	}

	/**
	 * Unlike getCachedValue, this copies the raw values into a new list, which later cache changes
	 * leave untouched.
	 */
	public List<Object> getRealValueList(int groupLevel)
	{
		List<Object> result = new ArrayList<Object>();
		for (int i = this.currentGroupLevel[groupLevel]; i < this.cachedValue
				.size(); i++)
		{
			result.add(this.cachedValue.get(i).getValue());
		}
		return result;
	}
}
