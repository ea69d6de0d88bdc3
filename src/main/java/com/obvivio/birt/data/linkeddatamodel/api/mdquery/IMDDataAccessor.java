package com.obvivio.birt.data.linkeddatamodel.api.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * Values can be read either by ordinal index in the query list or by query name. The name format
 * for nested queries is described on getValue(String).
 */
public interface IMDDataAccessor
{

	/**
	 * For a given query, return the value corresponding to that ordinal index of
	 * the query list
	 * 
	 * @param index
	 * @return
	 * @throws LinkedDataModelException
	 */
	public Object getValue( int index ) throws LinkedDataModelException;

	/**
	 * @param name
	 *            The name of the query, which is useful to represent the
	 *            hierarchical structure.A query name of a query with no Parent
	 *            is its queryId. If a query JQ has a parent PQ, then JQ's query
	 *            name has the following format:PQ_NAME@[PQ,JQ]JQ_NAME
	 * @return
	 * @throws LinkedDataModelException
	 */
	public Object getValue( String name ) throws LinkedDataModelException;
};
