package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * Supplies one integer ecode on demand.
 */
public interface IEcodeValueGetter
{
	int getEcode() throws LinkedDataModelException;
}
