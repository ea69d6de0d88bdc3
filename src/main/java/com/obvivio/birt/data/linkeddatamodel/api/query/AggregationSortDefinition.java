/*
 * Sorts by the value of an aggregation, adding the aggregation definition to the column, direction
 * and axis qualifiers inherited from the base class.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.HashMap;

/**
 * 
 * A sort on the value of an aggregation
 * 
 */
public class AggregationSortDefinition extends SortDefinitionWithAxisQualifier
		implements
			ISortDefinition,
			IAggregationSortDefinition
{

	private IAggregationDefinition aggr;

	public AggregationSortDefinition( IAggregationDefinition aggr, IColumnMeta column, boolean ascending )
			throws LinkedDataModelException
	{
		super( column, ascending );

		this.aggr = aggr;
		// Each sort gets its own empty qualifier map, replacing whatever the parent constructor
		// left.
		this.axisQualifer = new HashMap<>( );
	}
	
	/**
	 * @return Returns the aggr.
	 */
	public IAggregationDefinition getAggregationDefinition( )
	{
		return aggr;
	}
}
