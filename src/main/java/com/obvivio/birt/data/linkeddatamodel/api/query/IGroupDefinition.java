/*
 * A group column with its direction, extended with its own sorts and filters that are added one at
 * a time.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.List;

public interface IGroupDefinition extends IOrderDefinition
{
	public List<ISortDefinition> getSorts( );
	
	public List<IFilterDefinition> getFilters( );
	
	public void addSort( ISortDefinition sort ) throws LinkedDataModelException;
	
	public void addFilter( IFilterDefinition filter ) throws LinkedDataModelException;
}
