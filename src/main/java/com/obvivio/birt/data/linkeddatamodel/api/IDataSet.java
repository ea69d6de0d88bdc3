/*
 * Read access to a data set arranged as columns of nodes above leaf columns, addressed by column
 * position and offset. Besides column data, dictionaries and indexes, it maps offsets between
 * levels. A child node's offset maps to its parent's, and a node maps to the range of child or
 * leaf offsets under it.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.server.ISizeable;

public interface IDataSet extends ISizeable
{
	String getName() throws LinkedDataModelException;

	int getParentNodeOffset(int childNodeColumnPosition, int parentNodeColumnPosition, int childNodeColumnOffset)
			throws LinkedDataModelException;

	/**
	 * Three overloads: by position or by meta they give int arrays, while the
	 * meta-and-level-offset form gives doubles.
	 */
	int[] getColumnData(int position) throws LinkedDataModelException;

	int[] getColumnData(IColumnMeta meta) throws LinkedDataModelException;

	IIndex getIndex(IColumnMeta meta) throws LinkedDataModelException;

	int leafColumnStartingPosition() throws LinkedDataModelException;

	IDataSetDataDictionary getDictionary() throws LinkedDataModelException;
	
	int getLeafNodeStartingOffset(int nodePosition, int nodeOffset) throws LinkedDataModelException;
	
	int getLeafNodeEndingOffset(int nodePosition, int nodeOffset) throws LinkedDataModelException;
	/**
	 * @param parentNodeOffset INTERNAL Node
	 */
	int getChildNodeEndingOffset(int childNodeColumnPosition, int parentNodeColumnPosition, int parentNodeOffset);
	
	/**
	 * @param parentNodeOffset INTERNAL Node
	 */
	int getChildNodeStartingOffset(int childNodeColumnPosition, int parentNodeColumnPosition, int parentNodeOffset);
	
	double[] getColumnData(IColumnMeta meta, int levelOffset) throws LinkedDataModelException;
	
	int getLeafSize() throws LinkedDataModelException;
	
	IColumnDictionary getColumnDictionary(IColumnMeta meta) throws LinkedDataModelException;
	
	int getLeafBoundarySize(int nodePosition, int nodeOffset) throws LinkedDataModelException;
}
