/*
 * Common contract for queries over linked data sets, where links join columns and each query holds
 * aggregations, filters, sorts and output columns, plus an id and a context. Queries nest: a query
 * has a parent and maps group locators to subqueries, so one group position can own several
 * subqueries.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IGroupLocator;
import com.obvivio.birt.data.linkeddatamodel.api.ILinkedDataModelQueryContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IBaseLinkedDataModelQuery
{
	public IBaseLinkedDataModelQuery getParent( );
	
	public void setParent( IBaseLinkedDataModelQuery parent );

	public List<IAggregationDefinition> getAggregations( );
	
	public List<IFilterDefinition> getFilters( );

	public List<ILink> getLinks( );
	
	public String getQueryId( );

	public ILinkedDataModelQueryContext getContext( );
	
	public List<ISortDefinition> getSorts( );
		
	public Map<IGroupLocator, Collection<IBaseLinkedDataModelQuery>> getSubqueries( );

	public void setQueryId( String queryId );

	public void setContext( ILinkedDataModelQueryContext context );

	public void addAggregation( List<IAggregationDefinition> aggr );

	public void addFilters( List<IFilterDefinition> selector );

	public void addSorts( List<ISortDefinition> sorts );

	public void addSubquery( IGroupLocator groupLocator,
			IBaseLinkedDataModelQuery query );
	
	public List<IColumnMeta> getColumns( ) throws LinkedDataModelException;
}
