/*
 * Wraps a source column's metadata to describe a pre-aggregated result column. Name, data set and
 * qualified name come from the source, while the type is fixed to double and the position is the
 * one given at construction.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import org.eclipse.birt.core.data.DataType;

public class ColumnMetaForPreAggr implements IColumnMeta
{
	private IColumnMeta source;
	private int position;
	
	public ColumnMetaForPreAggr(IColumnMeta source,int position)
	{
		this.source = source;
		this.position = position;
	}

	@Override
	public IDataSet getDataSet() throws LinkedDataModelException {
		return source.getDataSet();
	}

	@Override
	public String getName() throws LinkedDataModelException {
		return source.getName();
	}

	@Override
	public int getDataType() throws LinkedDataModelException {
		return DataType.DOUBLE_TYPE;
	}

	@Override
	public int getPosition() throws LinkedDataModelException {
		return this.position;
	}

	/**
	 * Position of the wrapped column, unlike getPosition, which returns the constructor's value.
	 */
	public int getOriginalPosition() throws LinkedDataModelException {
		return source.getPosition();
	}

	public IColumnMeta getSource() throws LinkedDataModelException {
		return this.source;
	}

	@Override
	public ColumnDecorator getDecorateType() throws LinkedDataModelException {
		// No decorator is reported for the aggregated column.
		return null;
	}

	@Override
	public String getQualifiedName() throws LinkedDataModelException {
		return source.getQualifiedName();
	}
	
	
}
