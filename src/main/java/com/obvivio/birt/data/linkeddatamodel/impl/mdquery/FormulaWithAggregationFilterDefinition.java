/*
 * Filter with axis qualifiers that also records the base column alongside its target column. The
 * base column is fixed at construction and only read back through getBaseColumn.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;

public class FormulaWithAggregationFilterDefinition extends
		FilterDefinitionWithAxisQualifier 
{
	private IColumnMeta baseColumn;

	public FormulaWithAggregationFilterDefinition( IColumnMeta targetColumn,
			IColumnMeta baseColumn, IFilterDefinition.FilterFunction operator, Object... operands ) throws LinkedDataModelException
	{
		super( targetColumn, operator, operands );
		this.baseColumn = baseColumn;
	}

	public IColumnMeta getBaseColumn( )
	{
		return this.baseColumn;
	}

}
