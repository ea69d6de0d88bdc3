/*
 * A sort on a target column that also keeps a separate base column; the direction and axis
 * qualifiers come from SortDefinitionWithAxisQualifier, and this class adds only the base column.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public class FormulaWithAggregationSortDefinition extends SortDefinitionWithAxisQualifier
{
	private IColumnMeta baseColumn;

	public FormulaWithAggregationSortDefinition( IColumnMeta targetColumn,
			IColumnMeta baseColumn, boolean asc )
			throws LinkedDataModelException
	{
		super( targetColumn, asc );
		this.baseColumn = baseColumn;
	}

	public IColumnMeta getBaseColumn( )
	{
		return this.baseColumn;
	}
}
