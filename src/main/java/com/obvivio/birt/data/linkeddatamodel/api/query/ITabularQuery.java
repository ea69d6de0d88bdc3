/*
 * A query that yields rows, with group definitions, sorts, output columns and a summary flag.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import java.util.List;

public interface ITabularQuery extends IBaseLinkedDataModelQuery
{
	public List<IGroupDefinition> getGroupColumns( );
	
	public List<ISortDefinition> getSorts( );

	/**
	 * Redeclared without the checked exception of the base getColumns.
	 */
	public List<IColumnMeta> getColumns( );

	public boolean isSummary( );
	
}
