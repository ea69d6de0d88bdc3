package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;

public class SingleColumnEcodeGetter implements IValueGetter
{
	private IColumn column;

	// Instantiates a new single column ECode getter.
	// column: the input IColumn implementation
	public SingleColumnEcodeGetter(IColumn column)
	{
		this.column = column;
	}

	// @see com.obvivio.birt.data.linkeddatamodel.api.IValueGetter#get()
	public Object get() throws LinkedDataModelException
	{
		// Returns the current row's ECode rather than its value, boxed as an Object.
		return column.getCurrentECode();
	}
}
