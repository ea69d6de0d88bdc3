/*
 * Bundles a set of filters into one evaluator, registering each with a FilterEvaluatorComposite
 * that answers accept. It also forwards each ECode array it receives to every consumer in the
 * set's iteration order.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.Set;

public class ViewingTimeFilterComposite implements IFilterEvaluator, IEcodeConsumer
{
	private Set<IEcodeConsumer> consumers;
	private FilterEvaluatorComposite filters;
	
	public ViewingTimeFilterComposite(Set<IFilterEvaluator> filters, Set<IEcodeConsumer> consumers)
	{
		this.consumers = consumers;
		this.filters = new FilterEvaluatorComposite();
		
		for(IFilterEvaluator filter:filters)
			this.filters.register(filter);
	}
	
	public void consumeEcodes(int[] ecodes) throws LinkedDataModelException
	{
		for(IEcodeConsumer consumer:consumers)
			consumer.consumeEcodes(ecodes);
	}

	public boolean accept() throws LinkedDataModelException
	{
		return filters.accept();
	}
}
