/*
 * Reads one column's value at the current key: consumeEcodes takes the ecode at a fixed position
 * and moves a direct-access column to it, and get returns that column's current value, so
 * consumeEcodes must run first for each key.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.IDirectAccessColumn;

public class ColumnKeyFilterValueGetter implements IValueGetter, IEcodeConsumer{

	private int ecodePosition;
	private IDirectAccessColumn column;
	
	public ColumnKeyFilterValueGetter(IColumnMeta columnMeta, int ecodePosition) throws LinkedDataModelException{
		this.ecodePosition = ecodePosition;
		column = ColumnFactory.createDirectAccessColumn(columnMeta);
	}
	
	public void consumeEcodes(int[] ecodes) throws LinkedDataModelException{
		// ecodePosition must be a valid index into every ecode array passed in.
		column.moveTo(ecodes[ecodePosition]);
	}
	
	public Object get() throws LinkedDataModelException {
		return column.getCurrentValue();
	}

}
