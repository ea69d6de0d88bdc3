/*
 * Filter definition that adds a target column to the operator and operands kept by
 * BaseFilterDefinition; the column is set once at construction and only read afterwards.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISelectorFilterDefinition;

public class SelectorFilterDefinition extends BaseFilterDefinition implements
		ISelectorFilterDefinition
{
	private IColumnMeta targetColumn;

	public SelectorFilterDefinition( IColumnMeta targetColumn,
			IFilterDefinition.FilterFunction operator, Object... operands )
	{
		// With no operands given, the varargs pass an empty array to the base class.
		super( operator, operands );
		this.targetColumn = targetColumn;
	}

	public IColumnMeta getTargetColumn( )
	{
		return this.targetColumn;
	}
}
