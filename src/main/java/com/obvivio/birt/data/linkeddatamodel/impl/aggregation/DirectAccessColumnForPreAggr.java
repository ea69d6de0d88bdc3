/*
 * Exposes a plain double array as a leaf column that is read by offset. Callers position it with
 * moveTo and read with getCurrentValue. size is the array length, the type is always double, and
 * position, data set and metadata come from the supplied meta. Row stepping, encoding and offset
 * lookups, filtering, getName and the decorator type all throw IncorrectStatus.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.IDirectAccessColumn;

import org.eclipse.birt.core.data.DataType;

public class DirectAccessColumnForPreAggr implements
		IDirectAccessColumn 
{
	/**
	 * Read position set by moveTo; it starts at 0, so getCurrentValue reads data[0] before any
	 * move.
	 */
	private int offset;
	private IDataSet dataSet;
	private double[] data;
	private int targetPosition;
	private String name;
	private IColumnMeta meta;
	
	/**
	 * Position, data set and name are copied from meta once; the array is kept by reference, not
	 * copied.
	 */
	public DirectAccessColumnForPreAggr(IColumnMeta meta,double[] data) throws LinkedDataModelException
	{
		this.targetPosition = meta.getPosition();
		this.dataSet = meta.getDataSet();
		this.name = meta.getName();
		this.data = data;
		this.meta = meta;
	}

	@Override
	public boolean isLeaf()
	{
		return true;
	}

	@Override
	public boolean next() throws LinkedDataModelException
	{
		// Only offset-based access is supported, so stepping through rows is rejected.
		throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.IncorrectStatus);
	}

	@Override
	public int getCurrentECode() throws LinkedDataModelException
	{
		throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.IncorrectStatus);
	}

	@Override
	public Object getCurrentValue() throws LinkedDataModelException
	{
		// Boxes the double at the current offset; an offset outside 0..size()-1 throws
		// ArrayIndexOutOfBoundsException here.
		return this.data[this.offset];
	}

	@Override
	public int getCurrentOffset() throws LinkedDataModelException
	{
		return this.offset;
	}

	@Override
	public boolean containsOffset(int index) throws LinkedDataModelException
	{
		throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.IncorrectStatus);
	}

	@Override
	public int getECodeAtOffset(int offset) throws LinkedDataModelException
	{
		throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.IncorrectStatus);
	}

	@Override
	public Object getValueAtEcode(int ecode) throws LinkedDataModelException
	{
		throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.IncorrectStatus);
	}

	@Override
	public Object getValueAtOffset(int offset) throws LinkedDataModelException
	{
		throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.IncorrectStatus);
	}

	@Override
	public int getValueEcode(Object value) throws LinkedDataModelException
	{
		throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.IncorrectStatus);
	}

	@Override
	public boolean filtered() throws LinkedDataModelException
	{
		throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.IncorrectStatus);
	}

	@Override
	public int size() throws LinkedDataModelException
	{
		return this.data.length;
	}

	@Override
	public IDataSet getDataSet() throws LinkedDataModelException
	{
		return this.dataSet;
	}

	@Override
	public String getName() throws LinkedDataModelException
	{
		throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.IncorrectStatus);
	}

	@Override
	public int getDataType() throws LinkedDataModelException
	{
		return DataType.DOUBLE_TYPE;
	}

	@Override
	public int getPosition() throws LinkedDataModelException
	{
		return this.targetPosition;
	}

	@Override
	public IColumnMeta.ColumnDecorator getDecorateType() throws LinkedDataModelException
	{
		throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.IncorrectStatus);
	}

	@Override
	public void moveTo(int offset) throws LinkedDataModelException
	{
		// No range check; an invalid offset only fails at the next getCurrentValue.
		this.offset = offset;
	}

	@Override
	public String getQualifiedName() throws LinkedDataModelException {
		// Uses the stored name even though getName throws; data set "Sales" and column "Amount"
		// give "Sales::Amount".
		return this.dataSet.getName() + "::" + this.name;
	}

	@Override
	public IColumnMeta getMeta() throws LinkedDataModelException {
		return this.meta;
	}

}
