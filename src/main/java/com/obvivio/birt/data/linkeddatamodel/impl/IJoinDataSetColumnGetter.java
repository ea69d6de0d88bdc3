package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

/**
 * Interface for JoinDataSetColumnGetter.
 */
public interface IJoinDataSetColumnGetter {
	
	/**
	 * Gets the column data.
	 *
	 * @param column the column
	 * @return the int[]
	 * @throws LinkedDataModelException the linked data model exception
	 */
	public int[] get( IColumnMeta column ) throws LinkedDataModelException;
	
	/**
	 * Project.
	 *
	 * @param projectedOffset the projected offset
	 * @return the i join data set column getter
	 * @throws LinkedDataModelException the linked data model exception
	 */
	public IJoinDataSetColumnGetter project(int[] projectedOffset) throws LinkedDataModelException;
	
	/**
	 * Cover data set.
	 *
	 * @param dataSet the data set
	 * @param position the position
	 * @return true, if successful
	 * @throws LinkedDataModelException the linked data model exception
	 */
	public boolean coverDataSet(IDataSet dataSet, int position) throws LinkedDataModelException;
}
