package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILink;

import java.util.List;

/**
 * Supplies column metadata and links for building a query.
 */
public interface IQueryElementProvider
{
	/**
	 * create an IColumnMeta object with given @column
	 * @param column
	 * @return
	 * @throws LinkedDataModelException
	 */
	public IColumnMeta createColumnMeta( IAliasColumnDefinition column )
			throws LinkedDataModelException;

	/**
	 * create an IColumnMeta object with given column and decorator
	 * @param column
	 * @param decorator
	 * @return
	 * @throws LinkedDataModelException
	 */
	public IColumnMeta createColumnMeta(IAliasColumnDefinition column, IColumnMeta.ColumnDecorator decorator)
			throws LinkedDataModelException;

	public List<ILink> getLinks() throws LinkedDataModelException;

	/**
	 * Call this once the provider is no longer needed.
	 */
	public void finish( ) throws LinkedDataModelException;
}
