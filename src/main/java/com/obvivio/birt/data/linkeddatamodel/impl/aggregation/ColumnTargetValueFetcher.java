/*
 * Base for fetchers that read related target-column values for each row of a source column. It
 * holds the source column, that column's data set and a direct-access view of the target, and
 * inherits the group-level cache bookkeeping.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.IDirectAccessColumn;

public abstract class ColumnTargetValueFetcher extends BaseTargetValueFetcher 
		implements IStartFinishListener
{
    protected IColumn sourceColumn;
    protected IDataSet dataSet;
    protected IDirectAccessColumn targetColumn;
    
	public ColumnTargetValueFetcher(IColumn sourceColumn,IColumnMeta targetColumn, int totalGrouplevel,
			int highestGroupLevel) throws LinkedDataModelException
	{
		super(totalGrouplevel, highestGroupLevel);
		this.sourceColumn = sourceColumn;
		this.dataSet = sourceColumn.getDataSet();
		// Random-access view, so subclasses can moveTo any offset.
		this.targetColumn = ColumnFactory.createDirectAccessColumn(targetColumn);
	}
}
