package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * Iterator over a fixed set of columns: next moves to the following row and getColumns gives the
 * columns to read; CompositeDataSet and the projection utility both produce it.
 */
public interface IFlatDataSetIterator
{
	boolean next() throws LinkedDataModelException;

	IColumn[] getColumns()throws LinkedDataModelException;
}
