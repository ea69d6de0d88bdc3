package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * Source of data for a data set: each next call returns an int array, alongside the shared data
 * dictionary and the column count.
 */
public interface IDataSetDataFeeder
{
	int[] next() throws LinkedDataModelException;
	
	IDataSetDataDictionary getDataDictionary() throws LinkedDataModelException;

	int getNumberOfColumn() throws LinkedDataModelException;
}
