/*
 * Filter definition with an axis qualifier that also carries the aggregation whose result it
 * filters. The target column, operator and operands go to the superclass, and the aggregation
 * definition is returned unchanged.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IAggregationFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;

public class AggregationFilterDefinition extends FilterDefinitionWithAxisQualifier implements
		IAggregationFilterDefinition
{
	private IAggregationDefinition aggrDefn;

	public AggregationFilterDefinition( IColumnMeta targetColumn, IAggregationDefinition aggrDefn,
			IFilterDefinition.FilterFunction operator, Object... operands )
	{
		super( targetColumn, operator, operands );
		this.aggrDefn = aggrDefn;
	}

	public IAggregationDefinition getAggregationDefinition()
	{
		return aggrDefn;
	}
}
