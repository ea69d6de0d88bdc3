/*
 * Joins the aggregation lifecycle with per-row callbacks that carry a factor.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

public interface IDirectAggregation extends IAggregationInstance, IOnRowListener
{

}
