/*
 * Gives indexed access to a decorated date column as integer codes, where each stored int is both
 * the code and the value. Both constructors let the superclass set up the column and then replace
 * the data reference with the decorated int array for the same column position, selected by the
 * meta's decorate type. Reads use the inherited offset; a negative code means null, and null
 * converts back to -1.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.timedimension;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.impl.RandomAccessColumn;

import it.uniroma3.mat.extendedset.intset.IntSet;

import org.eclipse.birt.core.data.DataType;

public class TimeRandomAccessColumn extends RandomAccessColumn{
	/**
	 * Set from the meta in each constructor and returned unchanged by getDecorateType.
	 */
	private ColumnDecorator timeType;
	public TimeRandomAccessColumn(IColumnMeta meta)
			throws LinkedDataModelException {
		super(meta);
		
		// Read before the lookup below, which needs it to pick the decorated data for this column.
		timeType = meta.getDecorateType();
		
		//get mapped column data
		this.columnData = dataSet.getColumnData(new ColumnMeta(dataSet,"",DataType.INTEGER_TYPE,columnPosition,timeType));	
	}

	/**
	 * Same lookup as the one-argument constructor, after the superclass has received the filter
	 * set.
	 */
	public TimeRandomAccessColumn(IColumnMeta meta, IntSet filter)
			throws LinkedDataModelException {
		super(meta, filter);
		
		timeType = meta.getDecorateType();
		
		//get mapped column data
		this.columnData = dataSet.getColumnData(new ColumnMeta(dataSet,"",DataType.INTEGER_TYPE,columnPosition,timeType));	
	}
	
	/**
	 * Delegates to getValueAtOffset so the current row follows the same negative-to-null rule as
	 * any other row.
	 */
	@Override
	public Object getCurrentValue() throws LinkedDataModelException {
		return this.getValueAtOffset(offset);
	}

	/**
	 * Returns the code without the null mapping, so a missing value comes back as a negative
	 * number.
	 */
	@Override
	public int getCurrentECode() throws LinkedDataModelException {
		return columnData[offset];
	}

	@Override
	public int getECodeAtOffset(int offset) throws LinkedDataModelException {
		return columnData[offset];
	}

	@Override
	public Object getValueAtOffset(int offset) throws LinkedDataModelException {
		// Negative codes read as null; codes of 0 or above are returned boxed.
		return columnData[offset] >= 0 ? columnData[offset] : null;
	}

	@Override
	public Object getValueAtEcode(int ecode) throws LinkedDataModelException {
		// Negative codes map to null, matching getValueAtOffset.
		return ecode >= 0 ? ecode : null;
	}

	@Override
	public int getValueEcode(Object value) throws LinkedDataModelException {
		// Null maps to -1; a non-Integer value throws on the cast.
		return value == null ? -1 : ((Integer)value).intValue();
	}

	
	/**
	 * Always integer, matching the integer type requested for the decorated data in both
	 * constructors.
	 */
	@Override
	public int getDataType() {
		return DataType.INTEGER_TYPE;
	}

	@Override
	public ColumnDecorator getDecorateType() throws LinkedDataModelException {
		return timeType;
	}	
}
