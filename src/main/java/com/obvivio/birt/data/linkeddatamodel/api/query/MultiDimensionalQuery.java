/*
 * A query with two axes: the x and y group column lists each become an EdgeDefinition, while
 * links, output columns and aggregations go to the shared base query. The edges are read back
 * through getXEdge and getYEdge, for example to set drill filters or mirror start groups.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;

import java.util.List;

/**
 * For aggregation, filter, this class just reference to container class
 *  <code>com.obvivio.birt.data.linkeddatamodel.api.query.BaseLinkedDataModelQuery</code>
 */
public class MultiDimensionalQuery extends BaseLinkedDataModelQuery implements IMultiDimensionalQuery
{
	private IEdgeDefinition x;
	private IEdgeDefinition y;
	
	public MultiDimensionalQuery( String queryId, List<ILink> links, List<IColumnMeta> XGroupColumns, List<IColumnMeta> YGroupColumns, List<IAggregationDefinition> aggregations, List<IColumnMeta> outputColumns )
	{
		super( queryId, links, outputColumns );

		this.addAggregation( aggregations );
		// Each edge copies its column list, and a null list gives an edge with no group columns.
		this.x = new EdgeDefinition( XGroupColumns );
		this.y = new EdgeDefinition( YGroupColumns );
	}
	
	public MultiDimensionalQuery( List<ILink> links, List<IColumnMeta> XGroupColumns, List<IColumnMeta> YGroupColumns, List<IAggregationDefinition> aggregations )
	{
		// Passes no query id and no output columns.
		this( null, links, XGroupColumns, YGroupColumns, aggregations, null );
	}
	
	@Override
	public IEdgeDefinition getXEdge( )
	{
		return this.x;
	}

	@Override
	public IEdgeDefinition getYEdge( )
	{
		return this.y;
	}
	
}
