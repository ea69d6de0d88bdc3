package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * Supplies the data of a column as an int array.
 */
public interface IColumnDataGetter
{
	/**
	 * JoinDataSetColumnGetter caches the getter per column and calls this method on every lookup.
	 */
	public int[] getData( ) throws LinkedDataModelException;
}
