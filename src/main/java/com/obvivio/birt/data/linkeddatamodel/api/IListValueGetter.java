/*
 * Indexed read access to a list of values, where getCount() gives the size and get(int) returns
 * one entry.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public abstract interface IListValueGetter
{

	   public abstract Object get(int paramInt) throws LinkedDataModelException;
	   public abstract int getCount() throws LinkedDataModelException;
}
