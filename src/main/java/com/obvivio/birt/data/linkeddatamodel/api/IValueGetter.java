/*
 * Supplies one value on demand through get(), which may throw LinkedDataModelException.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public abstract interface IValueGetter
{
	public abstract Object get() throws LinkedDataModelException;
}
