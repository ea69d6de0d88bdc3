/*
 * Static save and load pairs for tabular and multi-dimensional cursors, keyed by a query result id
 * together with a document archive writer or reader. Both save overloads return without reading
 * the cursor or writing anything, and both loaders return null, so callers must be ready for a
 * null cursor.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;

public class LinkedDataModelQueryResultsPersistentUtil
{
	public static void save(String queryResultId, ITabularCursor cursor,
			IDocArchiveWriter writer) throws LinkedDataModelException
	{
	}

	public static void save(String queryResultId,
			IMultiDimensionalCursor cursor, IDocArchiveWriter writer)
			throws LinkedDataModelException
	{
	}

	public static ITabularCursor loadTabularCursor(String queryResultId,
			IDocArchiveReader reader) throws LinkedDataModelException
	{
		return null;
	}

	public static IMultiDimensionalCursor loadMultiDimensionalCursor(
			String queryResultId, IDocArchiveReader reader)
			throws LinkedDataModelException
	{
		return null;
	}
}
