/*
 * Describes a filter on an aggregation's value: it names the column and aggregation definition the
 * filter targets, plus qualifying values keyed by axis column. These values are stored one at a
 * time with putAxisQualifier and read back as a map.
 */
package com.obvivio.birt.data.linkeddatamodel.api.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IOperationWithAxisQualifier;

import java.util.Map;

/**
 * The aggregation filter definition.
 */
public interface IAggregationFilterDefinition extends IFilterDefinition, IOperationWithAxisQualifier
{

	/**
	 * @return Returns the targetColumn.
	 */
	IColumnMeta getTargetColumn( );

	/**
	 * @return Returns the aggregation definition.
	 */
	IAggregationDefinition getAggregationDefinition( );

	/**
	 * Each call records one axis column with the value that pins the aggregation on that axis.
	 */
	void putAxisQualifier( IColumnMeta axisColumn, Object value )
			throws LinkedDataModelException;

	Map<IColumnMeta, Object> getAxisQualifier( )
			throws LinkedDataModelException;

	int getAxisQualifierEcode( IColumnMeta column )
			throws LinkedDataModelException;
}
