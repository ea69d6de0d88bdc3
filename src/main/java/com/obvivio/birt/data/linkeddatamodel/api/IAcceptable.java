/*
 * Single yes-or-no test, implemented here by ConditionalFormula, which answers with its
 * condition's result.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public interface IAcceptable
{
	boolean accept() throws LinkedDataModelException;
}
