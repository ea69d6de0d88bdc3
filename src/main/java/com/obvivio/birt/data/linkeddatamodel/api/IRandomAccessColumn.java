/*
 * A column whose position can be reset either to a target ECode or to a target value, each reset
 * reporting success as a boolean.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public abstract interface IRandomAccessColumn extends IColumn
{

	   public abstract boolean resetToTargetECode(int paramInt) throws LinkedDataModelException;

	boolean resetToTargetValue(Object value) throws LinkedDataModelException;
}
