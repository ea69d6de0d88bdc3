/*
 * For each source row, collects every target-column value in the child range under the source's
 * current node and caches them as one entry with the row's factor. Group starts from the base
 * class mark where each level's entries begin, so getCachedValue returns only the entries added
 * since that level opened.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LeafColumnTargetValueFetcher extends ColumnTargetValueFetcher
		implements IOnRowListener
{
	private List<LeafColumnTargetValue> cachedValue = new ArrayList<LeafColumnTargetValue>();
	
	public LeafColumnTargetValueFetcher(IColumn sourceColumn,
			IColumnMeta targetColumn, int totalGrouplevel, int highestGroupLevel) throws LinkedDataModelException
	{
		super(sourceColumn,targetColumn, totalGrouplevel, highestGroupLevel);
	}

	@Override
	public void onRow(int factor) throws LinkedDataModelException
	{
		List<Object> realValues = new ArrayList<Object>();
		// Start and end child offsets are inclusive: start 4 and end 6 read offsets 4, 5 and 6,
		// giving a three-value entry.
		int end = this.dataSet.getChildNodeEndingOffset(this.targetColumn.getPosition(), 
				sourceColumn.getPosition(), sourceColumn.getCurrentOffset());
		for(int i=this.dataSet.getChildNodeStartingOffset(this.targetColumn.getPosition(), 
				sourceColumn.getPosition(), sourceColumn.getCurrentOffset());i <= end;i++)
		{
			this.targetColumn.moveTo(i);
			realValues.add(this.targetColumn.getCurrentValue());
		}
		this.cachedValue.add(new LeafColumnTargetValue(realValues,factor));
	}
	
	/**
	 * A read-only view, not a copy, from the level's recorded start to the end; it shows later
	 * additions, but clearing the cache makes an earlier view unusable.
	 */
	public List<LeafColumnTargetValue> getCachedValue(int groupLevel)
	{
		return Collections.unmodifiableList(this.cachedValue.subList(
				this.currentGroupLevel[groupLevel], cachedValue.size()));
	}
	
	@Override
	protected void clearCache()
	{
		this.cachedValue.clear();
	}
	
	@Override
	protected int getCachedValueSize()
	{
		return this.cachedValue.size();
	}
}
