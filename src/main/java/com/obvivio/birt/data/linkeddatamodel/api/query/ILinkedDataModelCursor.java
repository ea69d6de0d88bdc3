/*
 * A result cursor from which the cursor of a subquery is fetched by query id.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public interface ILinkedDataModelCursor
{
	public ILinkedDataModelCursor getSubqueryCursor( String queryId ) throws LinkedDataModelException;
}
