package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILink;

import java.util.List;

/**
 * Result of preparing a linked model. It gives column metadata, data sets looked up by alias, and
 * the links between those data sets.
 */
public interface IPreparedLinkedDataSet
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

	/**
	 * Get an data set with given @alias
	 * @param alias
	 * @return
	 * @throws LinkedDataModelException
	 */
	public IDataSet getDataSet( String alias )
			throws LinkedDataModelException;

	/**
	 * The links of the prepared model, given as query links.
	 */
	public List<ILink> getLinks() throws LinkedDataModelException;
}
