/*
 * Gives row-by-row access to a decorated date column as integer codes, where each stored int is
 * both the code and the value. Each constructor runs the superclass setup, then fetches the
 * decorated int array for the same column position using the meta's decorate type. Accessors index
 * that array by the inherited offset; negative codes read as null and null converts back to -1.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.timedimension;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.impl.SequencialAccessColumn;

import it.uniroma3.mat.extendedset.intset.IntSet;

import org.eclipse.birt.core.data.DataType;

public class TimeSequencialAccessColumn extends SequencialAccessColumn {
	private ColumnDecorator timeType;
	public TimeSequencialAccessColumn(IColumnMeta meta)
			throws LinkedDataModelException {
		// Passes null as the prefiltered set, unlike the two-argument constructor, which forwards
		// its own.
		super(meta, null);
		
		timeType = meta.getDecorateType();
		
		//get mapped column data
		this.columnData = dataSet.getColumnData(new ColumnMeta(dataSet,"",DataType.INTEGER_TYPE,columnPosition,timeType));
	}

	/**
	 * Same lookup as the one-argument constructor, after the superclass has taken the prefiltered
	 * set.
	 */
	public TimeSequencialAccessColumn(IColumnMeta meta, IntSet prefiltered)
			throws LinkedDataModelException {
		super(meta, prefiltered);		
		
		timeType = meta.getDecorateType();
		
		//get mapped column data
		this.columnData = dataSet.getColumnData(new ColumnMeta(dataSet,"",DataType.INTEGER_TYPE,columnPosition,timeType));
	}
	
	/**
	 * Reuses getValueAtOffset so the current row gets the same negative-to-null mapping.
	 */
	@Override
	public Object getCurrentValue() throws LinkedDataModelException {
		return this.getValueAtOffset(offset);
	}
	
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
		// Negative codes read as null; codes of 0 or above are returned boxed as the value.
		return columnData[offset] >= 0 ? columnData[offset] : null;
	}

	/**
	 * A code is its own value: 12 maps to Integer 12, and any negative code maps to null.
	 */
	@Override
	public Object getValueAtEcode(int ecode) throws LinkedDataModelException {
		return ecode < 0 ? null : ecode;		
	}

	/**
	 * Null becomes -1, the code getValueAtEcode turns back into null; a non-Integer value throws
	 * ClassCastException.
	 */
	@Override
	public int getValueEcode(Object value) throws LinkedDataModelException {
		return value == null ? -1 : ((Integer)value).intValue();		
	}

	
	@Override
	public int getDataType() {
		return DataType.INTEGER_TYPE;
	}

	@Override
	public ColumnDecorator getDecorateType() throws LinkedDataModelException {
		return timeType;
	}	
}
