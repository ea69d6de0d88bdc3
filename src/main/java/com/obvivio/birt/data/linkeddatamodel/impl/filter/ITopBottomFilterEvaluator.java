package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import it.uniroma3.mat.extendedset.intset.IntSet;

/**
 * Rows are fed one at a time through onRow. The result holds positions in that call order, not
 * ECodes.
 */
public interface ITopBottomFilterEvaluator
{
	/**
	 * Records the matched row
	 * @throws LinkedDataModelException
	 */
	public void onRow(int factor) throws LinkedDataModelException;
	/**
	 * Returns set with accepted rows
	 * @throws LinkedDataModelException
	 */
	public IntSet getFilteredResult() throws LinkedDataModelException;
}
