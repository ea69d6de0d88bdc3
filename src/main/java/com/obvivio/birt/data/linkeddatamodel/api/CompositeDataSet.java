/*
 * Presents a join node as a flat iterator whose visible columns are limited to those belonging to
 * the given data sets; advancing simply delegates to the join node.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.ArrayList;
import java.util.List;

public class CompositeDataSet implements IFlatDataSetIterator
{
	private IJoinNode source;
	private IColumn[] wrappedColumns;
	
	public CompositeDataSet(List<IDataSet> involvedDataSet, IJoinNode finalJoinNode) throws LinkedDataModelException
	{
		List<IColumn> candidateColumns = new ArrayList<IColumn>();
		IColumn[] columns = finalJoinNode.getColumns();
		// Membership uses List.contains, so data sets match by equals, and the join node's column
		// order is kept.
		for(int i=0;i<columns.length;i++)
			if(involvedDataSet.contains(columns[i].getDataSet()))
				candidateColumns.add(columns[i]);
		
		this.source = finalJoinNode;
		this.wrappedColumns = candidateColumns.toArray(new IColumn[0]);
	}
	
	public boolean next() throws LinkedDataModelException
	{
		return source.next();
	}

	public IColumn[] getColumns()
	{
		return wrappedColumns;
	}
}
