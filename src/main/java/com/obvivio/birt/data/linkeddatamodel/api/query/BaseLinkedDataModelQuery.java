/*
 * Holds the state shared by queries: id, links, columns, aggregations, filters, sorts, an
 * execution context and subqueries grouped by group locator. The getters return the live lists and
 * map, so callers and the add methods change the same collections. addSubquery also makes this
 * query the child's parent, building the parent links read through getParent.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.api.IGroupLocator;
import com.obvivio.birt.data.linkeddatamodel.api.ILinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public abstract class BaseLinkedDataModelQuery
		implements
			IBaseLinkedDataModelQuery
{

	private List<IAggregationDefinition> aggregations;
	private List<IFilterDefinition> selectors;
	private List<ILink> links;
	private List<ISortDefinition> sorts;
	private String queryId;
	private ILinkedDataModelQueryContext context;
	/**
	 * Each locator maps to a hash set, so a query already stored under that locator is not added
	 * twice, though its parent is still set again.
	 */
	private Map<IGroupLocator, Collection<IBaseLinkedDataModelQuery>> subqueries;
	private IBaseLinkedDataModelQuery parent;

	// The columns of the query. It's initialized empty by default.
	protected List<IColumnMeta> columns;

	public BaseLinkedDataModelQuery( String queryId,
			List<ILink> links, List<IColumnMeta> columns)
	{
		// Links are stored as given, possibly null, while a null column list is replaced by an
		// empty one.
		this.links = links;
		this.aggregations = new ArrayList<>( );
		this.selectors = new ArrayList<>( );
		this.sorts = new ArrayList<>( );
		this.subqueries = new HashMap<>( );
		this.queryId = queryId;
		if ( columns != null )
			this.columns = columns;
		else
			this.columns = new ArrayList<>( );
	}

	@Override
	public void setParent( IBaseLinkedDataModelQuery parent )
	{
		this.parent = parent;
	}

	@Override
	public IBaseLinkedDataModelQuery getParent( )
	{
		return this.parent;
	}

	@Override
	public void setContext( ILinkedDataModelQueryContext context )
	{
		this.context = context;
	}

	@Override
	public ILinkedDataModelQueryContext getContext( )
	{
		// Created lazily on first read, so getContext never returns null, even after
		// setContext(null).
		if ( context == null )
		{
			context = new LinkedDataModelQueryContext( );
		}
		return context;
	}

	@Override
	public void setQueryId( String queryId )
	{
		this.queryId = queryId;
	}

	@Override
	public String getQueryId( )
	{
		return this.queryId;
	}

	@Override
	public List<IAggregationDefinition> getAggregations( )
	{
		return aggregations;
	}

	@Override
	public List<IFilterDefinition> getFilters( )
	{
		return selectors;
	}

	@Override
	public List<ILink> getLinks( )
	{
		return links;
	}

	@Override
	public List<ISortDefinition> getSorts( )
	{
		return sorts;
	}

	@Override
	public void addAggregation( List<IAggregationDefinition> aggr )
	{
		// Appends the given definitions in order; the argument must not be null, since addAll
		// rejects it.
		aggregations.addAll( aggr );
	}

	@Override
	public void addFilters( List<IFilterDefinition> selector )
	{
		selectors.addAll( selector );
	}

	@Override
	public void addSorts( List<ISortDefinition> sorts )
	{
		this.sorts.addAll( sorts );
	}

	@Override
	public void addSubquery( IGroupLocator groupLocator,
			IBaseLinkedDataModelQuery query )
	{
		if ( !subqueries.containsKey( groupLocator ) )
		{
			subqueries.put( groupLocator, new HashSet<IBaseLinkedDataModelQuery>( ) );
		}
		subqueries.get( groupLocator ).add( query );
		// The parent link is set after the query is stored and replaces any earlier parent.
		query.setParent( this );
	}

	@Override
	public Map<IGroupLocator, Collection<IBaseLinkedDataModelQuery>> getSubqueries( )
	{
		return subqueries;
	}

	@Override
	public List<IColumnMeta> getColumns( )
	{
		return this.columns;
	}

}
