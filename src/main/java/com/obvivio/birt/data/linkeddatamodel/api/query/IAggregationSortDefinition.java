/*
 * A sort tied to an aggregation definition that also carries axis qualifiers.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

public interface IAggregationSortDefinition extends ISortDefinition, IOperationWithAxisQualifier
{
	IAggregationDefinition getAggregationDefinition();
}
