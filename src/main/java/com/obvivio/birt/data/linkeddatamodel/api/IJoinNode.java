/*
 * An iterator over flat data that also reports a join code, a join value and whether it is empty;
 * every accessor may throw LinkedDataModelException.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public abstract interface IJoinNode extends IFlatDataSetIterator
{

	public abstract int getJoinECode() throws LinkedDataModelException;

	public abstract Object getJoinValue() throws LinkedDataModelException;

	public abstract boolean isEmpty() throws LinkedDataModelException;
}
