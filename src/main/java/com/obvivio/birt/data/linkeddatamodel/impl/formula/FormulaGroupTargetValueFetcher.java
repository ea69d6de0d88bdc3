/*
 * Drives a FormulaColumnIteratorForNormalAggr as rows arrive. When the lowest group lies below all
 * groups, formula values are taken for each row in onRow. Otherwise they are taken once, when
 * populateFormulaValues is called. A row counter stops repeated calls with no new rows in between
 * from adding values twice.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.formula;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.impl.ISortedDataSet;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IOnRowListener;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.NodeColumnTargetValue;

import java.util.List;
import java.util.Map;

public class FormulaGroupTargetValueFetcher implements IOnRowListener
{
	private FormulaColumnIteratorForNormalAggr iterator;
	private ISortedDataSet sds;
	private boolean onDetailRow;

	public FormulaGroupTargetValueFetcher(ISortedDataSet sorted,
			IFormula[] formulas,
			Map<String, List<Object>> aggrName2Value, int numberOfGroup,
			int lowestGroup) throws LinkedDataModelException
	{
		this.sds = sorted;
		this.iterator = new FormulaColumnIteratorForNormalAggr(
				sorted.getColumns(), formulas, aggrName2Value, numberOfGroup);
		// For example, numberOfGroup 2 and lowestGroup 3 gives detail-row mode.
		onDetailRow = lowestGroup > numberOfGroup;
	}

	private int count;

	public void onRow(int factor) throws LinkedDataModelException
	{
		this.count++;
		if (onDetailRow)
		{
			iterator.populateFormulaValues(this.sds.getCurrentOffsetInBuffer(),
					factor);
		}
	}

	private int lastCount;

	public void populateFormulaValues() throws LinkedDataModelException
	{
		if (onDetailRow)
			return;
		// If no row has arrived since the last population, nothing is added.
		if (this.lastCount == this.count)
			return;
		this.lastCount = this.count;
		// Passes no buffer offsets and a factor of 1 for the one population at group level.
		iterator.populateFormulaValues(new int[0], 1);
	}

	public List<NodeColumnTargetValue> getTargetValueList(IFormula formula)
	{
		return iterator.getFormulaValueList(formula);
	}
}
