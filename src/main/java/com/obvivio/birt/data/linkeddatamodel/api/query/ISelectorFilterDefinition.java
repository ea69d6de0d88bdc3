/*
 * A filter that names the column it applies to.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

public interface ISelectorFilterDefinition extends IFilterDefinition
{
	public IColumnMeta getTargetColumn( );

}
