/*
 * For each source row, caches target-column values with weights. Comparing column positions
 * decides whether one parent value is looked up or the child values are expanded. Each weight is
 * the row factor times a leaf boundary size from the data set. The inherited bookkeeping records
 * where each group's entries begin, so callers can read just the current group's values.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NodeColumnTargetValueFetcher extends ColumnTargetValueFetcher 
		implements INodeColumnTargetValueFetcher, IOnRowListener
{

	private List<NodeColumnTargetValue> cachedValue = new ArrayList<NodeColumnTargetValue>();
	
	public NodeColumnTargetValueFetcher(IColumn sourceColumn,
			IColumnMeta targetColumn, int totalGrouplevel, int highestGroupLevel) throws LinkedDataModelException
	{
		super(sourceColumn,targetColumn, totalGrouplevel, highestGroupLevel);
	}

	@Override
	public void onRow(int factor) throws LinkedDataModelException
	{
		// When the target position is no greater than the source's, a single entry takes the
		// parent node's value and the source node's leaf count; for example, 3 leaves with factor
		// 2 give weight 6.
		if(this.targetColumn.getPosition() <= this.sourceColumn.getPosition())
		{
			this.targetColumn.moveTo(this.dataSet.getParentNodeOffset(this.sourceColumn.getPosition(),
					this.targetColumn.getPosition(), sourceColumn.getCurrentOffset()));
			this.cachedValue.add(new NodeColumnTargetValue(this.targetColumn.getCurrentValue(), 
					this.dataSet.getLeafBoundarySize(this.sourceColumn.getPosition(),
					sourceColumn.getCurrentOffset()) * factor));
		}
		else
		{
			// Otherwise each inclusive child offset gets its own entry, weighted by that child's
			// leaf count times the factor.
			int end = this.dataSet.getChildNodeEndingOffset(this.targetColumn.getPosition(), 
						sourceColumn.getPosition(), sourceColumn.getCurrentOffset());
			for(int i=this.dataSet.getChildNodeStartingOffset(this.targetColumn.getPosition(), 
					sourceColumn.getPosition(), sourceColumn.getCurrentOffset());i <= end;i++)
			{
				this.targetColumn.moveTo(i);
				this.cachedValue.add(new NodeColumnTargetValue(this.targetColumn.getCurrentValue(), 
						this.dataSet.getLeafBoundarySize(targetColumn.getPosition(), i) * factor));
			}
		}
	}
	
	public List<NodeColumnTargetValue> getCachedValue(int groupLevel)
	{
		return Collections.unmodifiableList(this.cachedValue.subList(
				this.currentGroupLevel[groupLevel], cachedValue.size()));
	}
	
	@Override
	protected int getCachedValueSize()
	{
		return this.cachedValue.size();
	}
	
	@Override
	protected void clearCache()
	{
		this.cachedValue.clear();
	}
}
