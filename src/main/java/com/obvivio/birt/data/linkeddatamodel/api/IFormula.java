/*
 * Expression contract: a formula names the columns and aggregations it reads, receives an
 * IValueGetter for each through setValueGetter, and computes its value in evaluate. It also
 * carries a data set and an int position.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.List;

public interface IFormula
{
	String getName() throws LinkedDataModelException;
	
	int getDataType() throws LinkedDataModelException;

	List<IColumnMeta> getReferredColumn() throws LinkedDataModelException;

	List<IAggregationDefinition> getReferredAggregation()
			throws LinkedDataModelException;

	IValueGetter getValueGetter(IColumnMeta meta)
			throws LinkedDataModelException;

	IValueGetter getValueGetter(IAggregationDefinition aggr)
			throws LinkedDataModelException;
	
	/**
	 * ConditionalFormula forwards each getter set on it to the sub-formulas that refer to the same
	 * column or aggregation.
	 */
	void setValueGetter(IColumnMeta meta, IValueGetter getter) throws LinkedDataModelException;

	void setValueGetter(IAggregationDefinition meta, IValueGetter getter) throws LinkedDataModelException;
	
	Object evaluate() throws LinkedDataModelException;
	
	void setDataSet(IDataSet dataSet) throws LinkedDataModelException;
	
	IDataSet getDataSet() throws LinkedDataModelException;
	
	void setPosition(int position) throws LinkedDataModelException;
	
	int getPosition() throws LinkedDataModelException;
	
}
