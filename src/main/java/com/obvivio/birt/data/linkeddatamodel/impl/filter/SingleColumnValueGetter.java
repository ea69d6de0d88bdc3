/*
 * Exposes a column's current row to filters: get returns the current value and getEcode the
 * current ECode. Both read the column when called, so each call reflects whichever row the column
 * is positioned on.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IEcodeValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;

public class SingleColumnValueGetter implements IValueGetter, IEcodeValueGetter
{
	private IColumn column;

	// Instantiates a new single column value getter.
	// @param column: the input IColumn implementation
	public SingleColumnValueGetter(IColumn column)
	{
		this.column = column;
	}

	// @see com.obvivio.birt.data.linkeddatamodel.api.IValueGetter#get()
	public Object get() throws LinkedDataModelException
	{
		return column.getCurrentValue();
	}

	public int getEcode() throws LinkedDataModelException
	{
		return column.getCurrentECode();
	}
}
