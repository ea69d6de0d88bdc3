package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.api.IGroupLocator;
import com.obvivio.birt.data.linkeddatamodel.api.query.BaseLinkedDataModelQuery;

/**
 * A subquery of a cursor together with the group level it runs at.
 */
public class Subquery
{
	private IGroupLocator groupLocator;
	private BaseLinkedDataModelQuery query;

	public Subquery( IGroupLocator groupLocator, BaseLinkedDataModelQuery query )
	{
		this.groupLocator = groupLocator;
		this.query = query;
	}

	public IGroupLocator getGroupLocator( )
	{
		return groupLocator;
	}

	public BaseLinkedDataModelQuery getQuery( )
	{
		return query;
	}
}
